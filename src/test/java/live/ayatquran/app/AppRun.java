/*
 * Drives the whole app from a script of page calls. Each line is parsed, sent through Page and,
 * unless it adds a listener, waited on, so the calls run strictly one after another.
 */
package live.ayatquran.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity as Android would and plays the web page's part with the
 * calls file named by -Dcalls, one JSON call a line. Prints every reply and event as it
 * arrives, and ends when the replies and the download work that the calls started are done.
 * A line {"press": "Next"} presses that button of the playback notification, and
 * {"press": "dismiss"} swipes it away; $id stands for the id of the last fileBegin; {"wait": true} waits until the download work has ended.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Page page = new Page();
        page.echo = System.out;
        // Holds the id from the latest reply whose data has one; every later line has $id replaced
        // by it before parsing.
        String fileId = "";
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject c = new JSONObject(line.replace("$id", fileId));
            if (c.has("press")) { page.press(c.getString("press")); continue; }
            if (c.has("wait")) { page.settle(); continue; }
            String id = page.post(c.getString("methodName"), c.optJSONObject("options"));
            // A listener's callback id is answered only when an event comes, so waiting for its
            // reply here could stall until Page's 30 second limit.
            if ("addListener".equals(c.getString("methodName"))) continue;
            JSONObject data = page.reply(id).optJSONObject("data");
            if (data != null && data.has("id")) fileId = data.getString("id");
        }
        // Waits out the download work, then one more run prints anything that arrived since the
        // last reply.
        page.settle();
        page.run();
    }
}
