/*
 * Runs the media controls for recitation: a media session, the playback notification and a partial
 * wake lock, all tied to this service's lifetime. onCreate builds the session, whose callbacks
 * forward lock-screen and headset commands to AyatNativePlugin.emitMedia, and publishes the
 * instance in running. onStartCommand either forwards a notification button press or puts the
 * service in the foreground with a notification built from the title, sub and playing extras.
 * Later refreshes go through update on the running instance, and each call to build also
 * republishes the session metadata and state, so the lock screen and the shade stay in step.
 */
package live.ayatquran.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.ServiceCompat;
import androidx.media.app.NotificationCompat;

/**
 * Lock-screen and notification media controls, the notification shade transport
 * (prev / play-pause / next), the persistent "playing" notification, and the CPU wake
 * lock that keeps reciting with the screen off.
 *
 * Button presses are reported back to JS through AyatNativePlugin.emitMedia.
 */
public class MediaService extends Service {

    static final String CHANNEL = "playback";
    /**
     * Differs from DownloadWorker's 1001, so the playback and download notifications never replace
     * each other.
     */
    static final int NOTIFY_ID = 1002;
    static final String ACTION_BUTTON = "live.ayatquran.app.media.BUTTON";
    static final String ACTION_UPDATE = "live.ayatquran.app.media.UPDATE";

    /** Live instance, so the plugin can update the notification without rebinding. */
    static volatile MediaService running;

    /**
     * Created in onCreate and released in onDestroy; build calls it unguarded, so build and update
     * only work after onCreate.
     */
    private MediaSessionCompat session;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSessionCompat(this, "ayat");
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPlay() { AyatNativePlugin.emitMedia("play"); }
            @Override public void onPause() { AyatNativePlugin.emitMedia("pause"); }
            @Override public void onSkipToNext() { AyatNativePlugin.emitMedia("next"); }
            @Override public void onSkipToPrevious() { AyatNativePlugin.emitMedia("prev"); }
            @Override public void onStop() { AyatNativePlugin.emitMedia("stop"); }
        });
        session.setActive(true);
        // Held only while playing, so recitation keeps going with the screen off.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ayat:recitation");
        // Not reference counted, so the repeated acquire calls from each update or start do not
        // stack, and one release frees the lock.
        wakeLock.setReferenceCounted(false);
        // Set last, after session and wakeLock exist, so a caller reaching the service through
        // running never sees them null.
        running = this;
    }

    /**
     * Posts under the foreground notification's id, so it replaces that notification in place.
     * While playing, the lock is taken with a timeout of 3 * 60 * 60 * 1000 = 10,800,000 ms, so it
     * lapses after three hours even if no pause arrives.
     */
    void update(String title, String artist, boolean playing) {
        Notification n = build(title, artist, playing);
        getSystemService(NotificationManager.class).notify(NOTIFY_ID, n);
        if (playing) wakeLock.acquire(3 * 60 * 60 * 1000L);
        else if (wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * Each button passes its own request code (1 to 4). PendingIntent matching ignores extras, so
     * with one shared code FLAG_UPDATE_CURRENT would give every button the last "button" extra.
     */
    private PendingIntent button(String action, int code) {
        Intent i = new Intent(this, MediaService.class)
            .setAction(ACTION_BUTTON).putExtra("button", action);
        return PendingIntent.getService(this, code, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification build(String title, String artist, boolean playing) {
        // Runs on every build; creating a channel with an existing id does not make a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                getString(R.string.channel_playback), NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        Intent open = new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        session.setMetadata(new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
            .build());
        // All six transport actions are always advertised; only the state flips between playing
        // and paused. The position is unknown and the speed is 1.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP)
            .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
            .build());

        // Fully qualified because the imported NotificationCompat is the media one. The compact
        // view indices 0, 1 and 2 follow the addAction order: prev, toggle, next.
        return new androidx.core.app.NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(title).setContentText(artist)
            .setContentIntent(tap)
            .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(playing)
            // Swiping the notification away is reported as "stop".
            .setDeleteIntent(button("stop", 4))
            .addAction(android.R.drawable.ic_media_previous, getString(R.string.media_prev), button("prev", 1))
            .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                getString(playing ? R.string.media_pause : R.string.media_play), button("toggle", 2))
            .addAction(android.R.drawable.ic_media_next, getString(R.string.media_next), button("next", 3))
            .setStyle(new NotificationCompat.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2))
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Button intents are only forwarded; this path skips startForeground and the wake-lock
        // update.
        if (intent != null && ACTION_BUTTON.equals(intent.getAction())) {
            AyatNativePlugin.emitMedia(intent.getStringExtra("button"));
            return START_NOT_STICKY;
        }
        String title = intent != null ? intent.getStringExtra("title") : null;
        String sub = intent != null ? intent.getStringExtra("sub") : null;
        // A null intent, as in a system restart, is treated as paused, with the app name as title
        // and an empty subtitle.
        boolean playing = intent != null && intent.getBooleanExtra("playing", false);
        // The media-playback foreground type exists only from Android Q; older versions pass 0.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0;
        ServiceCompat.startForeground(this, NOTIFY_ID,
            build(title == null ? getString(R.string.app_name) : title,
                  sub == null ? "" : sub, playing), type);
        if (playing) wakeLock.acquire(3 * 60 * 60 * 1000L);
        else if (wakeLock.isHeld()) wakeLock.release();
        return START_NOT_STICKY; // a killed service must not auto-restart without an intent
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Cleared first so the plugin stops reaching a dying instance through running.
        running = null;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (session != null) { session.setActive(false); session.release(); }
        super.onDestroy();
    }
}
