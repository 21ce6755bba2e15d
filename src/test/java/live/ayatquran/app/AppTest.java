/*
 * Checks that the activity loads the local page and that text written through the bridge reads
 * back unchanged.
 */
package live.ayatquran.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsAndAnswersThroughTheBridge() throws Exception {
        Page page = new Page();
        assertEquals("https://localhost", shadowOf(page.webView).getLastLoadedUrl());
        // writeText and readText use the same relative path, so the second call reads back what
        // the first stored.
        JSONObject r = page.call("writeText", "{\"path\":\"data/a.txt\",\"text\":\"salaam\"}");
        assertTrue(r.getBoolean("success"));
        r = page.call("readText", "{\"path\":\"data/a.txt\"}");
        assertEquals("salaam", r.getJSONObject("data").getString("text"));
    }
}
