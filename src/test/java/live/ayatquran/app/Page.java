/*
 * Wraps a MainActivity launched by Robolectric so tests can talk to AyatNativePlugin the way the
 * web page does. post sends JSON through the androidBridge handler, and run collects each
 * fromNative script the WebView evaluated into received. await and reply search received by
 * callback id while calling run. run also delivers queued service starts and stops to one
 * MediaService controller and grants requested permissions. Tests must keep calling run, directly
 * or through these waits, for anything asynchronous to show up.
 */
package live.ayatquran.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android would and plays the parts around it: the web page, which posts
 * calls to Capacitor's androidBridge and reads what comes back through
 * window.Capacitor.fromNative, and the system, which delivers service starts and stops,
 * answers permission requests and presses notification buttons. AppRun and the tests use it.
 */
final class Page {

    final Application app = RuntimeEnvironment.getApplication();
    final MainActivity activity;
    final WebView webView;
    /** Every reply and event that reached the page, in order. */
    final List<JSONObject> received = new ArrayList<>();
    /** Where replies and events are printed as they arrive, if anywhere. */
    PrintStream echo;
    /**
     * The running MediaService, built on the first start Page sees and dropped on a stop; null
     * when none runs.
     */
    ServiceController<MediaService> media;

    private final MessageHandler bridge;
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    /**
     * How many recorded scripts run has already read, so each reply is added to received once.
     */
    private int seen;
    /**
     * Callback ids count up from 1, so each post is unique within this Page.
     */
    private int nextId = 1;
    /**
     * Grows with every delivered start, handing each startCommand a new start id.
     */
    private int startId;
    /**
     * The last permission request answered, so run grants each request only once.
     */
    private ShadowActivity.PermissionsRequest answered;

    Page() throws Exception {
        // Each test is a new process: drop the singletons that an earlier one left behind.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        MediaService.running = null;
        // The device has a WebView and a working network.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.0";
        // ShadowWebView reports this package as the installed WebView when the app asks for it.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Android creates the manifest's providers before the launcher activity.
        Robolectric.setupContentProvider(InitializationProvider.class, "live.ayatquran.app.androidx-startup");
        // Built from the resolved provider info with its meta-data, so the FileProvider knows the
        // paths that share URIs map to.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
            .resolveContentProvider("live.ayatquran.app.fileprovider", PackageManager.GET_META_DATA));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // Capacitor's message handler is the object added as androidBridge; posting to it directly
        // takes the place of the page's JavaScript.
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Posts a call as native-bridge.js does and answers its callback id. */
    String post(String method, JSONObject options) throws Exception {
        String id = String.valueOf(nextId++);
        JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", "AyatNative").put("methodName", method)
            .put("options", options == null ? new JSONObject() : options);
        bridge.postMessage(msg.toString());
        return id;
    }

    /** Calls a method and waits for its reply. */
    JSONObject call(String method, JSONObject options) throws Exception {
        return reply(post(method, options));
    }

    JSONObject call(String method, String options) throws Exception {
        return call(method, new JSONObject(options));
    }

    /** Subscribes the page to an event; it arrives as replies to the answered callback id. */
    String listen(String event) throws Exception {
        return post("addListener", new JSONObject().put("eventName", event));
    }

    JSONObject reply(String id) throws Exception {
        return await(id, 0);
    }

    /** Waits for the n-th (from 0) message to the callback id, running the system meanwhile. */
    JSONObject await(String id, int n) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            run();
            int count = 0;
            // count++ == n returns the n-th match: with n equal to 1, the first match is skipped
            // and the second is returned.
            for (JSONObject r : received) if (id.equals(r.optString("callbackId")) && count++ == n) return r;
            // The short sleep gives background threads, such as the download work or the HTTP
            // server, time to progress before the next look.
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + id);
    }

    /** Waits until the download work is over, with time running for its retries. */
    void settle() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            run();
            boolean busy = false;
            for (WorkInfo w : WorkManager.getInstance(app).getWorkInfosForUniqueWork(DownloadWorker.WORK_NAME).get())
                busy |= !w.getState().isFinished();
            if (!busy) return;
            // Moving the clock 200 ms each turn lets delays in the work, such as a retry backoff,
            // run out in test time.
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        throw new AssertionError("the download did not end");
    }

    /** Runs what is due on the main thread and does the system's part. */
    void run() throws Exception {
        // Idling the main looper first runs posted work, such as plugin replies, before the
        // scripts are read.
        main.idle();
        List<String> scripts = ((PageWebView) Shadow.extract(webView)).scripts;
        while (seen < scripts.size()) {
            String js = scripts.get(seen++);
            if (!js.startsWith("window.Capacitor.fromNative(")) continue;
            // The prefix "window.Capacitor.fromNative(" is 28 characters long, so this keeps the
            // JSON between it and the closing parenthesis.
            JSONObject r = new JSONObject(js.substring(28, js.length() - 1));
            received.add(r);
            if (echo != null) echo.println(r);
        }
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // The first start builds and creates the service; later starts reuse it, so a running
            // service only gets onStartCommand.
            if (media == null) media = Robolectric.buildService(MediaService.class, i).create();
            media.withIntent(i).startCommand(0, ++startId);
        }
        while (shadowOf(app).getNextStoppedService() != null) {
            // Any stop request destroys the service and clears the controller, so the next start
            // builds a fresh one.
            if (media != null) media.destroy();
            media = null;
        }
        // The user allows what is asked.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED for each
            // permission.
            int[] granted = new int[asked.requestedPermissions.length];
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
    }

    /** The rejection message of a call. */
    String error(String method, String options) throws Exception {
        return call(method, options).getJSONObject("error").getString("message");
    }

    /** The posted notification with that id, or null. */
    Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** Presses a button of the playback notification by its title, or swipes it away ("dismiss"). */
    void press(String button) throws Exception {
        Notification n = notification(MediaService.NOTIFY_ID);
        if ("dismiss".equals(button)) n.deleteIntent.send();
        else for (Notification.Action a : n.actions) if (button.contentEquals(a.title)) a.actionIntent.send();
        // run delivers whatever the pressed intent started, such as a service command.
        run();
    }
}
