package live.ayatquran.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads a whole reciter in the background, with a retry policy and a progress
 * notification. Files go to per-reciter audio folders as "<number>.mp3", and the
 * done/missing counters are kept in the "ayat-downloads" preferences.
 *
 * Job spec (read from download-job.json in the app's files dir):
 *   {"reciter": "<slug>", "title": "...", "surahs": [{"files": [{"name": "1", "url": "..."}]}]}
 */
public class DownloadWorker extends Worker {

    static final String WORK_NAME = "ayat-download";
    static final String CHANNEL = "downloads";
    static final int NOTIFY_ID = 1001;

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    static File audioDir(Context c) { return new File(c.getFilesDir(), "audio"); }
    static File jobFile(Context c) { return new File(c.getFilesDir(), "download-job.json"); }
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("ayat-downloads", Context.MODE_PRIVATE);
    }

    static void channel(Context c) {
        // Channels exist only from API 26. Creating the same channel on every notification is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                c.getString(R.string.channel_downloads), NotificationManager.IMPORTANCE_LOW);
            c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
    }

    private PendingIntent openApp() {
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every progress
        // update.
        return PendingIntent.getActivity(getApplicationContext(), 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void notifyProgress(String title, int done, int total, boolean finished) {
        Context c = getApplicationContext();
        channel(c);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentIntent(openApp())
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW);
        if (finished) {
            b.setContentTitle(c.getString(R.string.download_done, title))
                .setAutoCancel(true).setOngoing(false);
        } else {
            b.setContentTitle(c.getString(R.string.download_running, title))
                .setContentText(done + " / " + total)
                .setProgress(total, done, false)
                .setOngoing(true);
        }
        try {
            NotificationManagerCompat.from(c).notify(NOTIFY_ID, b.build());
        } catch (SecurityException ignored) {
            // Notification permission not granted: the download still runs.
        }
    }

    /** Stores the download state and counters. */
    private void setState(String state, int done, int total) {
        prefs(getApplicationContext()).edit()
            .putString("state", state).putInt("done", done).putInt("total", total).apply();
    }

    @NonNull
    @Override
    public Result doWork() {
        Context c = getApplicationContext();
        JSONObject job;
        try {
            job = new JSONObject(AyatNativePlugin.readFile(jobFile(c)));
        } catch (Exception e) {
            // An unreadable or unparsable job ends in success, not retry, so the system does not
            // reschedule it.
            return Result.success(); // no job file = nothing to do
        }
        String reciter = job.optString("reciter");
        String title = job.optString("title", reciter);
        File dir = new File(audioDir(c), reciter);
        dir.mkdirs();
        JSONArray surahs = job.optJSONArray("surahs");
        if (surahs == null) return Result.success();

        // All files are counted before any download, so the progress bar keeps a fixed maximum.
        int total = 0;
        for (int s = 0; s < surahs.length(); s++)
            total += surahs.optJSONObject(s).optJSONArray("files").length();
        setState("running", 0, total);

        int done = 0, missing = 0;
        long lastNotify = 0;
        for (int s = 0; s < surahs.length(); s++) {
            JSONArray files = surahs.optJSONObject(s).optJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                if (isStopped()) return Result.success(); // cancelled
                JSONObject f = files.optJSONObject(i);
                // Only digits are kept, so "s-7" becomes "7.mp3" and "012" stays "012.mp3".
                String fname = f.optString("name").replaceAll("[^0-9]", "");
                File target = new File(dir, fname + ".mp3");
                // A zero-length file counts as not downloaded. Non-empty files are skipped, which
                // is what lets a retried or restarted job resume.
                if (!target.exists() || target.length() == 0) {
                    int code = fetchWithRetries(f.optString("url"), target);
                    // -1 while stopped means cancellation rather than failure, so no system retry
                    // is scheduled.
                    if (code == -1 && isStopped()) return Result.success();
                    if (code == -1) {
                        // Retries exhausted: schedule a system retry. Already-downloaded
                        // files are skipped on the next pass, so nothing is lost.
                        setState("queued", done, total);
                        return Result.retry();
                    }
                    // A missing file is still counted as done below, so progress reaches the
                    // total.
                    if (code != 200) missing++; // counted as missing, not retried
                }
                done++;
                long now = System.currentTimeMillis();
                // lastNotify starts at 0, so the first file always updates the state and the
                // notification.
                if (now - lastNotify > 800) { // throttled: every file would flood the shade
                    setState("running", done, total);
                    notifyProgress(title, done, total, false);
                    lastNotify = now;
                }
            }
        }
        // Written on every completion, because throttling may have skipped the update for the last
        // files.
        setState("done", done, total);
        prefs(c).edit().putInt("missing", missing).apply();
        // The job file is deleted only after a full pass. Retry and cancel keep it, so the next
        // run starts from the same spec.
        jobFile(c).delete();
        notifyProgress(title, done, total, true);
        AyatNativePlugin.emitChange();
        return Result.success();
    }

    /** Up to 3 tries with linear backoff.
     * @return the HTTP status, or -1 when every attempt threw. */
    private int fetchWithRetries(String url, File target) {
        // Backoff waits 1.5 s, 3 s and 4.5 s after the failed attempts, including after the third
        // one, so a file that always fails costs about 9 s of sleep before -1.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (isStopped()) return -1;
            try {
                // Any status is returned at once. Only thrown IOExceptions lead to another
                // attempt.
                return fetch(url, target); // 200 = saved, other codes are permanent (404): do not retry
            } catch (IOException e) {
                // An interrupt returns -1 at once. doWork then treats it as a retry unless the
                // worker is stopped.
                try { Thread.sleep(1500L * (attempt + 1)); }
                catch (InterruptedException ie) { return -1; }
            }
        }
        return -1;
    }

    /** Downloads to a .part file, renamed only on success: an interrupted transfer
     * never leaves a truncated mp3 that would later be taken as already downloaded. */
    private int fetch(String url, File target) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        try {
            int code = conn.getResponseCode();
            if (code != 200) return code;
            File part = new File(target.getPath() + ".part");
            // The FileOutputStream truncates any .part left by an earlier stopped transfer.
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[32768];
                int r;
                while ((r = in.read(buf)) > 0) {
                    // A stop during the transfer surfaces as an IOException. The retry loop then
                    // sees isStopped() and returns -1, which doWork treats as cancellation.
                    if (isStopped()) throw new IOException("stopped");
                    out.write(buf, 0, r);
                }
            }
            if (part.length() == 0 || !part.renameTo(target)) {
                part.delete();
                throw new IOException("empty or rename failed");
            }
            return 200;
        } finally {
            // Runs on every path, including the early non-200 return.
            conn.disconnect();
        }
    }
}
