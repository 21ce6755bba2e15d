/*
 * Runs the download flow against a local HTTP server whose paths choose how it answers: /slow/
 * files wait on a latch, /flaky/ files answer empty three times, and names containing "missing"
 * get 404. Each test posts download, pause, resume, cancel, status or remove through Page. It then
 * checks the audio files, the job file, the shared preferences and the notifications that
 * DownloadWorker leaves. downloadUntilFetching uses the asked semaphore to catch the worker in the
 * middle of a request, and Page.settle waits for the unique work to finish.
 */
package live.ayatquran.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private HttpServer server;
    private Page page;
    /** Files under /slow/ are answered once this opens. */
    private final CountDownLatch gate = new CountDownLatch(1);
    /** A permit for each request under /slow/. */
    private final Semaphore asked = new Semaphore(0);
    /** Files under /flaky/ answer with an empty body the first three times. */
    private final AtomicInteger flaky = new AtomicInteger();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; url reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            try {
                // The permit is released before waiting, so a test sees the request arrive while
                // its answer is still held. The 20 second cap keeps an unopened gate from holding
                // a thread forever.
                if (path.startsWith("/slow/")) { asked.release(); gate.await(20, TimeUnit.SECONDS); }
            } catch (InterruptedException ignored) {}
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            // getAndIncrement counts every /flaky/ request, so requests 0, 1 and 2 get an empty
            // body and the fourth gets the real one.
            if (path.startsWith("/flaky/") && flaky.getAndIncrement() < 3) body = new byte[0];
            // A missing name answers 404 with a length of -1, which tells HttpServer that no body
            // follows.
            ex.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("missing") ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        // Requests are answered side by side, so a held /slow/ file blocks no other.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        page = new Page();
    }

    @After
    public void stop() {
        // Opening the gate frees any handler still holding a /slow/ request before the server
        // stops.
        gate.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private JSONObject surah(int n, String... names) throws Exception {
        JSONArray files = new JSONArray();
        // The file name drops everything up to the last slash, so "slow/001001" is saved as 001001
        // while its URL keeps the /slow/ path.
        for (String name : names) files.put(new JSONObject().put("name", name.replaceAll(".*/", "")).put("url", url(name)));
        return new JSONObject().put("n", n).put("files", files);
    }

    private JSONObject download(JSONObject... surahs) throws Exception {
        // The title feeds the finished notification, which the first test reads as "<title>
        // downloaded".
        return page.call("download", new JSONObject().put("reciter", "husary").put("title", "Husary")
            .put("surahs", new JSONArray(surahs)));
    }

    /** Downloads, then waits until the worker is fetching, as a user's pause or cancel finds it. */
    private void downloadUntilFetching(JSONObject... surahs) throws Exception {
        download(surahs);
        long end = System.currentTimeMillis() + 30000;
        // Each /slow/ request adds one permit, so this returns after exactly one new request,
        // polling every 10 ms and running the main thread between polls.
        while (!asked.tryAcquire(10, TimeUnit.MILLISECONDS)) {
            assertTrue("the worker asked for no file", System.currentTimeMillis() < end);
            page.run();
        }
    }

    private SharedPreferences prefs() { return DownloadWorker.prefs(page.app); }

    private File audio(String name) { return new File(DownloadWorker.audioDir(page.app), "husary/" + name + ".mp3"); }

    private JSONObject job() throws Exception {
        return page.call("status", "{}").getJSONObject("data").optJSONObject("job");
    }

    @Test
    public void downloadFetchesEveryFileAndTellsThePage() throws Exception {
        String events = page.listen("downloads");
        assertTrue(download(surah(1, "001001", "001002"), surah(2, "002001", "missing-002002")).getBoolean("success"));
        page.await(events, 0);
        // readFile returns the body the server sent, which is "audio of " followed by the request
        // path.
        assertEquals("audio of /001002", AyatNativePlugin.readFile(audio("001002")));
        assertTrue(audio("002001").isFile());
        assertFalse(audio("002002").exists());
        // A file that answers 404 is counted done and missing.
        assertEquals("done", prefs().getString("state", null));
        // Four files were asked for, so done and total are both 4 even though one was never
        // written.
        assertEquals(4, prefs().getInt("done", 0));
        assertEquals(4, prefs().getInt("total", 0));
        assertEquals(1, prefs().getInt("missing", 0));
        // The job file is expected to be gone once the list is finished.
        assertFalse(DownloadWorker.jobFile(page.app).exists());
        Notification done = page.notification(DownloadWorker.NOTIFY_ID);
        assertEquals("Husary downloaded", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("downloads", done.getChannelId());
    }

    @Test
    public void aBadReciterIsRejected() throws Exception {
        // A reciter containing .. is refused before any job file is written.
        assertEquals("bad reciter", page.error("download", "{\"reciter\":\"../x\",\"surahs\":[]}"));
        assertFalse(DownloadWorker.jobFile(page.app).exists());
    }

    @Test
    public void aSecondDownloadIsMergedIntoTheQueuedList() throws Exception {
        downloadUntilFetching(surah(1, "slow/001001"));
        // The second request shows the first worker replaced.
        downloadUntilFetching(surah(1, "slow/001009"), surah(2, "slow/002001", "slow/002002"));
        JSONArray surahs = new JSONObject(AyatNativePlugin.readFile(DownloadWorker.jobFile(page.app))).getJSONArray("surahs");
        // Surah 1 was already queued, so only surah 2 of the second request is added, giving two
        // surahs.
        assertEquals(2, surahs.length());
        // The queued surah is left as is.
        assertEquals("001001", surahs.getJSONObject(0).getJSONArray("files").getJSONObject(0).getString("name"));
        assertEquals(2, surahs.getJSONObject(1).getInt("n"));
        // One file from the first list plus two from surah 2 makes a total of 3; 001009 is not
        // counted.
        assertEquals(3, job().getInt("total"));
        gate.countDown();
        page.settle();
        assertTrue(audio("001001").isFile() && audio("002002").isFile());
        // 001009 is never fetched, since its surah was already in the queue.
        assertFalse(audio("001009").exists());
    }

    @Test
    public void pauseKeepsTheListAndResumeFinishesIt() throws Exception {
        downloadUntilFetching(surah(1, "slow/001001", "slow/001002"));
        assertTrue(page.call("pause", "{}").getBoolean("success"));
        // WorkManager stops the worker on its task thread; settle waits for that.
        page.settle();
        assertEquals("paused", job().getString("state"));
        // Pausing removes the progress notification.
        assertNull(page.notification(DownloadWorker.NOTIFY_ID));
        // Opening the gate lets the held request finish; the test then checks that this neither
        // writes 001002 nor changes the paused state.
        gate.countDown();
        assertTrue(DownloadWorker.jobFile(page.app).exists());
        assertFalse(audio("001002").exists());
        assertEquals("paused", job().getString("state"));

        // Resume picks up the kept job file, and the run ends with both files written and the
        // state done.
        assertTrue(page.call("resume", "{}").getBoolean("success"));
        page.settle();
        assertTrue(audio("001001").isFile() && audio("001002").isFile());
        assertEquals("done", prefs().getString("state", null));
    }

    @Test
    public void cancelForgetsTheList() throws Exception {
        downloadUntilFetching(surah(1, "slow/001001"));
        assertTrue(page.call("cancel", "{}").getBoolean("success"));
        // Settle lets the cancelled work end before the gate opens, so the held request is
        // answered only after the work is gone.
        page.settle();
        gate.countDown();
        assertFalse(DownloadWorker.jobFile(page.app).exists());
        assertEquals("cancelled", prefs().getString("state", null));
        assertNull(job());
        assertFalse(audio("001001").exists());
        // With the list forgotten there is nothing for resume to restart, so it rejects the call.
        assertEquals("no download to resume", page.error("resume", "{}"));
    }

    @Test
    public void aFailingServerIsRetriedLater() throws Exception {
        // No downloadUntilFetching here: /flaky/ requests never wait, and settle keeps advancing
        // the clock so the retry's delay passes.
        download(surah(1, "flaky/001001"));
        page.settle();
        // Three empty answers end the first pass; WorkManager's retry fetches the file.
        assertEquals(4, flaky.get());
        assertEquals("audio of /flaky/001001", AyatNativePlugin.readFile(audio("001001")));
        assertEquals("done", prefs().getString("state", null));
    }

    @Test
    public void statusListsNonEmptyAudioAndTheJob() throws Exception {
        // Sizes 5 and 3 give the expected 8 bytes; the empty 001002.mp3 and the .part file are
        // left out of both files and bytes.
        AyatNativePlugin.writeFile(audio("002001"), "12345");
        AyatNativePlugin.writeFile(audio("001001"), "123");
        audio("001002").createNewFile();
        new File(audio("001003") + ".part").createNewFile();
        prefs().edit().putString("reciter", "husary").putString("state", "running").putInt("done", 1).putInt("total", 9).apply();

        JSONObject data = page.call("status", "{}").getJSONObject("data");
        JSONObject husary = data.getJSONObject("reciters").getJSONObject("husary");
        // 001001 comes before 002001 even though it was written after it, and names have no .mp3
        // extension.
        assertEquals("[\"001001\",\"002001\"]", husary.getJSONArray("files").toString());
        assertEquals(8, husary.getInt("bytes"));
        assertEquals(DownloadWorker.audioDir(page.app).getAbsolutePath(), data.getString("dir"));
        JSONObject job = data.getJSONObject("job");
        assertEquals("running", job.getString("state"));
        assertEquals(9, job.getInt("total"));

        // State running shows a job, while state done makes job() return null.
        prefs().edit().putString("state", "done").apply();
        assertNull(job());
    }

    @Test
    public void removeDeletesASurahOrTheReciter() throws Exception {
        File dir = new File(DownloadWorker.audioDir(page.app), "husary");
        dir.mkdirs();
        for (String n : new String[] {"001001", "001002", "002001"}) new File(dir, n + ".mp3").createNewFile();
        // Removing surah 1 deletes its 001 files and keeps 002001.mp3; without a surah the whole
        // reciter folder goes.
        page.call("remove", "{\"reciter\":\"husary\",\"surah\":1}");
        assertEquals("[002001.mp3]", Arrays.toString(dir.list()));
        page.call("remove", "{\"reciter\":\"husary\"}");
        assertFalse(dir.exists());
    }
}
