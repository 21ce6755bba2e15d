/*
 * Covers the plugin's file calls through Page. It checks the path rules of readText, writeText,
 * count and removePath, and the fileBegin, fileAppend and fileFinish sequence. That sequence
 * stages a file in base64 chunks, then saves it to Downloads or shares it. Staged bytes are joined
 * in append order, so both chunks read back as one text.
 */
package live.ayatquran.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTest {

    private Page page;

    @Before
    public void start() throws Exception {
        page = new Page();
    }

    /** Stages "Bismillah ar-Rahman" in two base64 chunks and answers the transfer's id. */
    private String stage(String name) throws Exception {
        // fileBegin answers the id that every later fileAppend and fileFinish for this transfer
        // must carry.
        String id = page.call("fileBegin", new JSONObject().put("name", name).put("mime", "text/plain"))
            .getJSONObject("data").getString("id");
        for (String chunk : new String[] {"Bismillah ", "ar-Rahman"}) {
            // Each chunk is encoded on its own, so the plugin has to decode chunk by chunk and
            // join the bytes in order.
            String data = Base64.getEncoder().encodeToString(chunk.getBytes(StandardCharsets.UTF_8));
            assertTrue(page.call("fileAppend", new JSONObject().put("id", id).put("data", data)).getBoolean("success"));
        }
        return id;
    }

    @Test
    public void pathsOutsideTheRulesAreRejected() throws Exception {
        // A missing file is not an error: data comes back without a text key.
        assertFalse(page.call("readText", "{\"path\":\"data/none.txt\"}").getJSONObject("data").has("text"));
        // "data/../../x" climbs out of the files folder and is refused, as are a name with a space
        // and an empty path.
        assertEquals("bad path", page.error("readText", "{\"path\":\"data/../../x\"}"));
        assertEquals("bad path", page.error("writeText", "{\"path\":\"data/a b\",\"text\":\"x\"}"));
        assertEquals("bad path", page.error("count", "{\"path\":\"\"}"));
    }

    @Test
    public void countTellsFilesAndBytes() throws Exception {
        page.call("writeText", "{\"path\":\"data/q/a.txt\",\"text\":\"abc\"}");
        page.call("writeText", "{\"path\":\"data/q/sub/b.txt\",\"text\":\"de\"}");
        // count walks subfolders: a.txt and sub/b.txt give 2 files and 3 + 2 = 5 bytes.
        JSONObject r = page.call("count", "{\"path\":\"data/q\"}").getJSONObject("data");
        assertEquals(2, r.getInt("files"));
        assertEquals(5, r.getInt("bytes"));
    }

    @Test
    public void removePathDeletesOnlyUnderData() throws Exception {
        page.call("writeText", "{\"path\":\"data/q/a.txt\",\"text\":\"abc\"}");
        page.call("writeText", "{\"path\":\"keep.txt\",\"text\":\"abc\"}");
        // keep.txt sits outside data/, and data/../keep.txt resolves to it, so both are refused
        // and the file stays.
        assertEquals("bad path", page.error("removePath", "{\"path\":\"keep.txt\"}"));
        assertEquals("bad path", page.error("removePath", "{\"path\":\"data/../keep.txt\"}"));
        assertTrue(new File(page.app.getFilesDir(), "keep.txt").exists());
        assertTrue(page.call("removePath", "{\"path\":\"data/q\"}").getBoolean("success"));
        assertFalse(new File(page.app.getFilesDir(), "data/q").exists());
    }

    @Test
    public void saveWritesTheChunksToDownloads() throws Exception {
        String id = stage("notes.txt");
        // The first row inserted into Downloads is expected to get id 1; registering a stream for
        // it captures what the plugin writes there.
        Uri row = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(page.activity.getContentResolver()).registerOutputStream(row, saved);

        JSONObject r = page.call("fileFinish", new JSONObject().put("id", id).put("action", "save"));
        assertTrue(r.getJSONObject("data").getBoolean("saved"));
        assertEquals("Bismillah ar-Rahman", saved.toString("UTF-8"));
        ContentValues cv = shadowOf(page.activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("notes.txt", cv.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("text/plain", cv.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download/Ayat", cv.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        // Saving deletes the staged copy under the cache's share folder and forgets the id, so
        // finishing the transfer again fails.
        assertFalse(new File(page.app.getCacheDir(), "share/" + id).exists());
        assertEquals("unknown file", page.error("fileFinish", "{\"id\":\"" + id + "\"}"));
    }

    @Test
    public void shareHandsTheFileToAChooser() throws Exception {
        String id = stage("a/b.txt");
        JSONObject r = page.call("fileFinish", new JSONObject().put("id", id).put("action", "share"));
        assertTrue(r.getJSONObject("data").getBoolean("shared"));

        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The shared URI carries the transfer id and the name with its slash turned into an
        // underscore.
        assertEquals("content://live.ayatquran.app.fileprovider/share/" + id + "/a_b.txt", uri.toString());
        // Reading through the content resolver shows the FileProvider maps the URI back to the
        // staged bytes.
        try (InputStream in = page.app.getContentResolver().openInputStream(uri)) {
            assertEquals("Bismillah ar-Rahman", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
