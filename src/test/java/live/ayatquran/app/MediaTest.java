/*
 * Exercises MediaService from the page's media calls. Each media call makes Page start or update
 * the service, which the tests inspect for its foreground notification, its session and its wake
 * lock. Notification buttons and session commands are checked to come back as media events in
 * order. mediaStop is checked to tear everything down, and the permission test relies on Page
 * granting whatever is asked.
 */
package live.ayatquran.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.media.session.MediaSession;
import android.os.PowerManager;
import android.media.session.MediaSessionManager;
import android.support.v4.media.session.MediaSessionCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private Page page;
    private String events;

    @Before
    public void start() throws Exception {
        page = new Page();
        // Every test listens to media events first, so the n-th reply on this callback id is the
        // n-th event.
        events = page.listen("media");
    }

    private void media(String title, boolean playing) throws Exception {
        page.call("media", "{\"title\":\"" + title + "\",\"sub\":\"Alafasy\",\"playing\":" + playing + "}");
        // The call only asks for the service; running the main loop lets Page deliver that start
        // to MediaService.
        page.run();
    }

    private boolean wakeLockHeld() {
        // Looks only at the last wake lock created, so this reports whether the newest lock is
        // held.
        PowerManager.WakeLock w = ShadowPowerManager.getLatestWakeLock();
        return w != null && w.isHeld();
    }

    private String titles(Notification n) {
        StringBuilder s = new StringBuilder();
        for (Notification.Action a : n.actions) s.append(a.title).append(' ');
        return s.toString().trim();
    }

    @Test
    public void mediaRunsTheServiceInTheForeground() throws Exception {
        media("Al-Fatiha", true);
        MediaService service = page.media.get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(MediaService.NOTIFY_ID, shadowOf(service).getLastForegroundNotificationId());
        // The service is expected to run in the foreground as media playback, with the page's
        // title and sub as the notification text.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.getForegroundServiceType());
        assertEquals("Al-Fatiha", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alafasy", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("playback", n.getChannelId());
        // While playing, the middle button reads Pause; when paused it reads Play, as the next
        // test checks.
        assertEquals("Previous Pause Next", titles(n));
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class));
        assertNotNull(n.deleteIntent);
        assertTrue(wakeLockHeld());
    }

    @Test
    public void aSecondCallUpdatesTheRunningService() throws Exception {
        media("Al-Fatiha", true);
        MediaService service = page.media.get();
        media("Al-Baqarah", false);
        // Identity, not equality: the second media call reaches the same service instead of
        // creating a new one.
        assertTrue(service == page.media.get());
        Notification n = page.notification(MediaService.NOTIFY_ID);
        assertEquals("Al-Baqarah", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Previous Play Next", titles(n));
        // Paused playback gives up the wake lock, and playing again takes it back.
        assertFalse(wakeLockHeld());
        media("Al-Baqarah", true);
        assertTrue(wakeLockHeld());
    }

    @Test
    public void mediaStopStopsTheService() throws Exception {
        media("Al-Fatiha", true);
        // session is a private field of MediaService, read by reflection.
        MediaSessionCompat session = ReflectionHelpers.getField(page.media.get(), "session");
        assertTrue(page.call("mediaStop", "{}").getBoolean("success"));
        page.run();
        // Page nulls its controller only when it sees a stop request, so this shows the service
        // was asked to stop.
        assertNull(page.media);
        assertFalse(session.isActive());
        assertNull(MediaService.running);
        assertFalse(wakeLockHeld());
        assertFalse(AyatNativePlugin.mediaActive);
    }

    @Test
    public void notificationButtonsReachThePage() throws Exception {
        media("Al-Fatiha", true);
        String[] buttons = {"Previous", "Pause", "Next", "dismiss"};
        String[] actions = {"prev", "toggle", "next", "stop"};
        for (int i = 0; i < buttons.length; i++) {
            // press runs Page's loop, so the intent from each button is delivered before waiting
            // for the i-th event.
            page.press(buttons[i]);
            assertEquals(actions[i], page.await(events, i).getJSONObject("data").getString("action"));
        }
    }

    @Test
    public void sessionControlsReachThePage() throws Exception {
        media("Al-Fatiha", true);
        // The system's media session service hands lock-screen and headset commands to the session.
        MediaSessionCompat session = ReflectionHelpers.getField(page.media.get(), "session");
        String[] commands = {"Play", "Pause", "Next", "Previous", "Stop"};
        String[] actions = {"play", "pause", "next", "prev", "stop"};
        for (int i = 0; i < commands.length; i++) {
            // Reflection reaches the platform session's dispatch methods, naming the system UI
            // package as the caller.
            ReflectionHelpers.callInstanceMethod(session.getMediaSession(), "dispatch" + commands[i],
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                    new MediaSessionManager.RemoteUserInfo("com.android.systemui", 0, 0)));
            assertEquals(actions[i], page.await(events, i).getJSONObject("data").getString("action"));
        }
    }

    @Test
    public void permissionAsksOnceAndResolvesWhenAnswered() throws Exception {
        // post, not call: the reply comes only after Page's loop has answered the permission
        // request.
        String id = page.post("permission", null);
        assertTrue(page.reply(id).getBoolean("success"));
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // Allowed now: no second request.
        assertTrue(page.call("permission", "{}").getBoolean("success"));
        // getLastRequestedPermission would return a new object had another request been made.
        assertTrue(asked == shadowOf(page.activity).getLastRequestedPermission());
    }
}
