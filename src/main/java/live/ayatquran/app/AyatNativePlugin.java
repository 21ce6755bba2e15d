package live.ayatquran.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ayat® native bridge. Owns:
 *  - the background audio downloader, and
 *  - a small app-scoped file bridge so the WebView can read/write files.
 *
 * Paths are always relative to the app's private files dir.
 */
@CapacitorPlugin(
    name = "AyatNative",
    permissions = { @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" }) }
)
public class AyatNativePlugin extends Plugin {

    // Download progress and media actions are streamed to the WebView as events.
    private static AyatNativePlugin instance;

    @Override
    public void load() { instance = this; }

    static void emitMedia(String action) {
        AyatNativePlugin p = instance;
        if (p == null || action == null) return;
        JSObject ev = new JSObject();
        ev.put("action", action);
        p.notifyListeners("media", ev, true);
    }

    static void emitChange() {
        AyatNativePlugin p = instance;
        if (p != null) p.notifyListeners("downloads", new JSObject(), true);
    }

    // Whether the native media transport is active.
    static volatile boolean mediaActive = false;

    // ───────── shared file helpers ─────────

    static String readFile(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    static void writeFile(File f, String text) throws IOException {
        File parent = f.getParentFile();
        if (parent != null) parent.mkdirs();
        File tmp = new File(f.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(f)) {
            tmp.delete();
            throw new IOException("rename failed");
        }
    }

    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    static long size(File f) {
        if (f.isFile()) return f.length();
        long s = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) s += size(k);
        return s;
    }

    private File safe(String rel) {
        if (rel == null || rel.contains("..") || !rel.matches("[A-Za-z0-9._/-]+")) return null;
        return new File(getContext().getFilesDir(), rel);
    }

    private static boolean safeName(String s) {
        return s != null && s.matches("[A-Za-z0-9._-]+") && !s.contains("..");
    }

    // ───────── downloader ─────────

    @PluginMethod
    public void status(PluginCall call) {
        Context ctx = getContext();
        File audio = DownloadWorker.audioDir(ctx);
        JSObject reciters = new JSObject();
        File[] dirs = audio.listFiles();
        if (dirs != null) {
            for (File d : dirs) {
                if (!d.isDirectory()) continue;
                JSArray files = new JSArray();
                long bytes = 0;
                File[] fs = d.listFiles();
                if (fs != null) {
                    Arrays.sort(fs);
                    for (File f : fs) {
                        String n = f.getName();
                        if (!n.endsWith(".mp3") || f.length() <= 0) continue;
                        files.put(n.substring(0, n.length() - 4));
                        bytes += f.length();
                    }
                }
                JSObject r = new JSObject();
                r.put("files", files);
                r.put("bytes", bytes);
                reciters.put(d.getName(), r);
            }
        }
        JSObject out = new JSObject();
        out.put("dir", audio.getAbsolutePath());
        out.put("reciters", reciters);

        // An in-flight (or interrupted) job.
        SharedPreferences sp = DownloadWorker.prefs(ctx);
        String reciter = sp.getString("reciter", null);
        String state = sp.getString("state", null);
        if (reciter != null && state != null && !"done".equals(state) && !"cancelled".equals(state)) {
            JSObject job = new JSObject();
            job.put("reciter", reciter);
            job.put("state", state);
            job.put("done", sp.getInt("done", 0));
            job.put("total", sp.getInt("total", 0));
            out.put("job", job);
        }
        call.resolve(out);
    }

    // Add surahs to the download list without disturbing the rest. An
    // already-queued surah is left as is.
    @PluginMethod
    public void download(PluginCall call) {
        String reciter = call.getString("reciter");
        if (!safeName(reciter)) { call.reject("bad reciter"); return; }
        int total = 0;
        try {
            // Extend whatever is already queued rather than replacing it.
            JSONArray have = new JSONArray();
            File jf = DownloadWorker.jobFile(getContext());
            HashSet<Integer> haveNs = new HashSet<>();
            if (jf.exists()) try {
                JSONObject ex = new JSONObject(readFile(jf));
                if (reciter.equals(ex.optString("reciter"))) {
                    JSONArray p = ex.optJSONArray("surahs");
                    for (int i = 0; p != null && i < p.length(); i++) { have.put(p.getJSONObject(i)); haveNs.add(p.getJSONObject(i).optInt("n")); }
                }
            } catch (Exception ignored) {}
            JSONArray add = call.getArray("surahs");
            for (int k = 0; k < add.length(); k++) {
                JSONObject s = add.getJSONObject(k);
                if (haveNs.add(s.optInt("n"))) have.put(s);
            }
            for (int i = 0; i < have.length(); i++) total += have.getJSONObject(i).getJSONArray("files").length();
            JSONObject job = new JSONObject();
            job.put("reciter", reciter);
            job.put("title", call.getString("title", reciter));
            job.put("surahs", have);
            writeFile(jf, job.toString());
        } catch (Exception e) {
            // Reject rather than fail silently.
            call.reject("could not save the download list", e);
            return;
        }
        DownloadWorker.prefs(getContext()).edit()
            .putString("reciter", reciter).putString("state", "queued")
            .putInt("done", 0).putInt("total", total).apply();
        enqueue(ExistingWorkPolicy.REPLACE);
        call.resolve();
    }

    @PluginMethod
    public void resume(PluginCall call) {
        // Resume continues the saved job.
        if (!DownloadWorker.jobFile(getContext()).exists()) { call.reject("no download to resume"); return; }
        DownloadWorker.prefs(getContext()).edit().putString("state", "queued").apply();
        enqueue(ExistingWorkPolicy.REPLACE);
        call.resolve();
    }

    private void enqueue(ExistingWorkPolicy policy) {
        Constraints c = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(DownloadWorker.class)
            .setConstraints(c)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
            .build();
        WorkManager.getInstance(getContext()).enqueueUniqueWork(DownloadWorker.WORK_NAME, policy, req);
    }

    @PluginMethod
    public void pause(PluginCall call) {
        WorkManager.getInstance(getContext()).cancelUniqueWork(DownloadWorker.WORK_NAME);
        DownloadWorker.prefs(getContext()).edit().putString("state", "paused").apply();
        cancelNotice();
        call.resolve();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Stop and FORGET: cancel worker, drop the job, mark cancelled.
        WorkManager.getInstance(getContext()).cancelUniqueWork(DownloadWorker.WORK_NAME);
        DownloadWorker.jobFile(getContext()).delete();
        DownloadWorker.prefs(getContext()).edit().putString("state", "cancelled").apply();
        cancelNotice();
        call.resolve();
    }

    private void cancelNotice() {
        NotificationManagerCompat.from(getContext()).cancel(DownloadWorker.NOTIFY_ID);
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String reciter = call.getString("reciter");
        if (!safeName(reciter)) { call.reject("bad reciter"); return; }
        File dir = new File(DownloadWorker.audioDir(getContext()), reciter);
        Integer n = call.getInt("surah");
        if (n == null) {
            deleteTree(dir);
        } else {
            String prefix = String.format(Locale.US, "%03d", n);
            File[] fs = dir.listFiles();
            if (fs != null) for (File f : fs) if (f.getName().startsWith(prefix)) f.delete();
        }
        call.resolve();
    }

    @PluginMethod
    public void permission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != com.getcapacitor.PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "permissionDone");
        } else {
            call.resolve();
        }
    }

    @PermissionCallback
    private void permissionDone(PluginCall call) { call.resolve(); }

    // ───────── file bridge ─────────

    @PluginMethod
    public void readText(PluginCall call) {
        File f = safe(call.getString("path"));
        if (f == null) { call.reject("bad path"); return; }
        JSObject out = new JSObject();
        try {
            out.put("text", f.isFile() ? readFile(f) : null);
        } catch (IOException e) {
            out.put("text", null);
        }
        call.resolve(out);
    }

    @PluginMethod
    public void writeText(PluginCall call) {
        File f = safe(call.getString("path"));
        String text = call.getString("text");
        if (f == null || text == null) { call.reject("bad path"); return; }
        try {
            writeFile(f, text);
            call.resolve();
        } catch (IOException e) {
            call.reject("could not write", e);
        }
    }

    @PluginMethod
    public void count(PluginCall call) {
        File f = safe(call.getString("path"));
        if (f == null) { call.reject("bad path"); return; }
        File[] kids = f.listFiles();
        JSObject out = new JSObject();
        out.put("files", kids == null ? 0 : kids.length);
        out.put("bytes", size(f));
        call.resolve(out);
    }

    @PluginMethod
    public void removePath(PluginCall call) {
        File f = safe(call.getString("path"));
        // Only ever delete inside data/ — never the filesDir root.
        if (f == null || !call.getString("path").startsWith("data/")) { call.reject("bad path"); return; }
        deleteTree(f);
        call.resolve();
    }

    // ───────── save/share ─────────

    // Stage a file in the app's cache dir, streamed from the WebView in base64
    // chunks.
    private File shareDir() { return new File(getContext().getCacheDir(), "share"); }

    @PluginMethod
    public void fileBegin(PluginCall call) {
        String name = call.getString("name", "ayat").replaceAll("[\\\\/:*?\"<>|\\u0000-\\u001f]", "_");
        if (name.isEmpty()) name = "ayat";
        // Each transfer gets its own directory.
        String id = UUID.randomUUID().toString();
        File dir = new File(shareDir(), id);
        dir.mkdirs();
        try {
            new FileOutputStream(new File(dir, name)).close();
            writeFile(new File(dir, ".mime"), call.getString("mime", "application/octet-stream"));
        } catch (IOException e) {
            call.reject("could not create the file", e);
            return;
        }
        JSObject out = new JSObject();
        out.put("id", id);
        call.resolve(out);
    }

    private File pending(String id) {
        if (id == null || !id.matches("[0-9a-f-]{36}")) return null;
        File[] kids = new File(shareDir(), id).listFiles();
        if (kids == null) return null;
        for (File k : kids) if (!k.getName().equals(".mime")) return k;
        return null;
    }

    @PluginMethod
    public void fileAppend(PluginCall call) {
        File f = pending(call.getString("id"));
        if (f == null) { call.reject("unknown file"); return; }
        try (OutputStream out = new FileOutputStream(f, true)) {
            byte[] data = android.util.Base64.decode(call.getString("data", ""), android.util.Base64.DEFAULT);
            out.write(data);
            call.resolve();
        } catch (Exception e) {
            call.reject("could not write", e);
        }
    }

    // Finish a pended transfer. "save" puts it in the MediaStore Downloads
    // collection, where a file manager can see it; "share" hands it to
    // ACTION_SEND. A successful save deletes the scratch copy.
    @PluginMethod
    public void fileFinish(PluginCall call) {
        File f = pending(call.getString("id"));
        if (f == null) { call.reject("unknown file"); return; }
        String mime = "application/octet-stream";
        try { mime = readFile(new File(f.getParentFile(), ".mime")); } catch (IOException ignored) {}
        String action = call.getString("action", "save");
        if ("save".equals(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            android.content.ContentResolver r = getContext().getContentResolver();
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, f.getName());
            cv.put(MediaStore.Downloads.MIME_TYPE, mime);
            cv.put(MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS + "/Ayat");
            android.net.Uri uri = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) { call.reject("could not save"); return; }
            // Remove the entry again if the bytes don't land.
            try (InputStream in = new FileInputStream(f); OutputStream out = r.openOutputStream(uri)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } catch (Exception e) {
                r.delete(uri, null, null);
                call.reject("could not save", e);
                return;
            }
            deleteTree(f.getParentFile());
            JSObject saved = new JSObject();
            saved.put("saved", true);
            call.resolve(saved);
        } else {
            android.net.Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", f);
            Intent send = new Intent(Intent.ACTION_SEND)
                .setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(
                Intent.createChooser(send, null)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            JSObject shared = new JSObject();
            shared.put("shared", true);
            call.resolve(shared);
        }
    }

    // ───────── media ─────────

    @PluginMethod
    public void media(PluginCall call) {
        // The playing flag rides the intent so the very first start carries it.
        Intent intent = new Intent(getContext(), MediaService.class)
            .setAction(MediaService.ACTION_UPDATE)
            .putExtra("title", call.getString("title", ""))
            .putExtra("sub", call.getString("sub", ""))
            .putExtra("playing", Boolean.TRUE.equals(call.getBoolean("playing", false)));
        mediaActive = true;
        MediaService svc = MediaService.running;
        if (svc != null) {
            String title = call.getString("title", "");
            String sub = call.getString("sub", "");
            boolean playing = Boolean.TRUE.equals(call.getBoolean("playing", false));
            // Update the running service on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> svc.update(title, sub, playing));
            call.resolve();
        } else {
            try {
                ContextCompat.startForegroundService(getContext(), intent);
                call.resolve();
            } catch (Exception e) {
                // Surface a failed start rather than crashing.
                call.reject("could not start playback service", e);
            }
        }
    }

    @PluginMethod
    public void mediaStop(PluginCall call) {
        mediaActive = false;
        getContext().stopService(new Intent(getContext(), MediaService.class));
        call.resolve();
    }
}
