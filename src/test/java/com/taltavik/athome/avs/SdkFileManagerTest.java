/*
 * Tests the file commands a viewer sends over the custom command channel against the SDK's storage
 * folder: getting the root entry, listing a folder, deleting a file, reporting sizes, and refusing
 * paths that climb above storage. Each test writes real files under SdkSupport.storage(), connects
 * a viewer, and reads the JSON answers through the reply helper. That helper pairs each command
 * with the last reply the viewer received.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taltavik.rvs.streamer.RemoteViewer;
import com.taltavik.rvs.streamer.RvsFileManager;
import com.taltavik.rvs.streamer.Streamer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SdkFileManagerTest {

    @After
    public void tearDown() {
        Streamer.getStreamer().destroy();
    }

    /** The reply to the viewer's last custom command, without its "type = command: " tag. */
    private static String reply(RemoteViewer viewer, int type, String command) {
        viewer.sendCustomCommand(type, command);
        // The reply is delivered through the main looper, so posted work is run before the reply
        // list is read.
        ShadowLooper.idleMainLooper();
        List<String> replies = viewer.getCustomReplies();
        String last = replies.get(replies.size() - 1);
        // Replies echo the command; for example, type 4 with "/timing/" comes back as "4 =
        // /timing/: [...]". The prefix is checked and then stripped so the rest parses as JSON.
        String tag = type + " = " + command + ": ";
        assertTrue(last, last.startsWith(tag));
        return last.substring(tag.length());
    }

    @Test
    public void viewerBrowsesAndDeletesInTheCachePath() throws Exception {
        // Viewer paths are relative to storage(), so this file shows up to the viewer under
        // "/timing/…/0800.mp4".
        File video = new File(SdkSupport.storage(), "timing/20260101/0800.mp4");
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{1, 2, 3});
        }
        RemoteViewer viewer = SdkSupport.connectedViewer(6001);

        // Type 6 with an empty command returns the root entry "/" marked as a folder. Further
        // down, type 4 lists a folder's entries and type 5 deletes a path.
        JSONObject root = new JSONObject(reply(viewer, 6, ""));
        assertEquals("/", root.getString("zy_file_path"));
        assertTrue(root.getBoolean("zy_file_is_folder"));

        JSONObject entry = new JSONArray(reply(viewer, 4, "/timing/20260101/")).getJSONObject(0);
        assertEquals("0800.mp4", entry.getString("zy_file_name"));
        assertEquals("/timing/20260101/0800.mp4", entry.getString("zy_file_path"));
        assertEquals(3, entry.getLong("zy_file_size"));

        JSONObject deleted = new JSONObject(reply(viewer, 5, "/timing/20260101/0800.mp4"));
        assertTrue(deleted.getBoolean("zy_is_success"));
        // A successful delete must also remove the file from disk, not just report success.
        assertFalse(video.exists());
    }

    @Test
    public void listedFolderSizeInKilobytesOnACommaDecimalPhone() throws Exception {
        File video = new File(SdkSupport.storage(), "timing/20260102/0900.mp4");
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            // 1536 bytes is 1.5 KB at 1024 bytes per KB.
            out.write(new byte[1536]);
        }
        RemoteViewer viewer = SdkSupport.connectedViewer(6003);
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, as in "1,5". The KB size below must
        // still come back as 1.5 under that default.
        Locale.setDefault(Locale.GERMANY);
        try {
            JSONObject entry = new JSONArray(reply(viewer, 4, "/timing/")).getJSONObject(0);
            assertEquals("20260102", entry.getString("zy_file_name"));
            // A folder entry's size is the total of the files inside it, here the single 1536-byte
            // file.
            assertEquals(1536, entry.getLong("zy_file_size"));
            File folder = new File(SdkSupport.storage(), entry.getString("zy_file_path"));
            assertEquals(1.5, RvsFileManager.getFileOrFilesSize(folder.getPath(),
                    RvsFileManager.SIZETYPE_KB), 0);
        } finally {
            // The default locale is JVM-wide state, so it is put back even when an assertion
            // fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void pathsOutsideTheCachePathAreRefused() throws Exception {
        // The file sits next to the storage folder, one level above what viewer paths may reach.
        File outside = new File(SdkSupport.storage().getParentFile(), "secret.txt");
        outside.createNewFile();
        RemoteViewer viewer = SdkSupport.connectedViewer(6002);

        // Climbing out with "/../" lists nothing and fails to delete, and the file outside is
        // still there afterwards.
        assertEquals("[]", reply(viewer, 4, "/../"));
        assertFalse(new JSONObject(reply(viewer, 5, "/../secret.txt")).getBoolean("zy_is_success"));
        assertTrue(outside.exists());
    }
}
