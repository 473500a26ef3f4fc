/*
 * Checks the list of recorded videos kept under the app's storage path. Recordings are arranged as
 * files with chosen modified times, and the list is read after the activity is laid out and
 * pending main-thread work has run. Tests then play, delete or cancel through the rows and dialogs
 * and check the files on disk. The @Before method marks external storage as mounted before any
 * screen is built.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.taltavik.athome.avs.ui.activity.RecordedVideoActivity;
import com.taltavik.athome.avs.util.DeviceUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensRecordedVideoTest {

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Creates the folder and file under the storage path, writes the same eight bytes into each
     * file and sets the modified time that the list order is checked against.
     */
    private static File recording(String folder, String name, long time) throws Exception {
        File file = new File(DeviceUtil.getStoragePath(RuntimeEnvironment.getApplication()) + "/" + folder + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        file.setLastModified(time);
        return file;
    }

    /**
     * Of the four files only the two lowercase ".mp4" files are listed, newest first. The ".jpg"
     * and the uppercase ".MP4" are left out even though the ".MP4" is the newest file.
     */
    @Test
    public void listsPlaysAndDeletesTheRecordings() throws Exception {
        File older = recording("timing/20260101", "0800.mp4", 1000000L);
        File thumb = recording("timing/20260101", "0800.jpg", 1000000L);
        File newer = recording("alarm/20260102", "0930.mp4", 2000000L);
        recording("alarm/20260102", "0931.MP4", 3000000L);

        // visible() lays out the ListView so getChildAt returns rows, and idling the looper lets
        // posted list loading finish first.
        RecordedVideoActivity screen = Robolectric.buildActivity(RecordedVideoActivity.class).setup().visible().get();
        ListView list = screen.findViewById(R.id.grouplist);
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("0930.mp4", ((TextView) list.getChildAt(0).findViewById(R.id.groupname)).getText().toString());
        assertEquals("0800.mp4", ((TextView) list.getChildAt(1).findViewById(R.id.groupname)).getText().toString());

        // Clicking a row opens the file with a VIEW intent for the file URI and the "video/mp4"
        // type.
        Shadows.shadowOf(list).performItemClick(0);
        Intent play = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(newer), play.getData());
        assertEquals("video/mp4", play.getType());

        list.getChildAt(1).findViewById(R.id.videolist_cell_arrow).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.confirm_delete_video_file),
                Shadows.shadowOf(confirm).getMessage().toString());
        // The neutral button cancels, so the file is still there afterward.
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(older.exists());
        list.getChildAt(1).findViewById(R.id.videolist_cell_arrow).performClick();
        // Confirming deletes the recording and its same-named ".jpg" from the same folder, and the
        // list shrinks from 2 to 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse("thumb", thumb.exists());
        assertFalse("older", older.exists());
        assertTrue(newer.exists());
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * When there are no recordings, a notice dialog is already showing after setup, so there is no
     * click to make.
     */
    @Test
    public void saysSoWhenThereAreNoRecordings() {
        RecordedVideoActivity screen = Robolectric.buildActivity(RecordedVideoActivity.class).setup().get();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(screen.getString(R.string.no_video_label), Shadows.shadowOf(notice).getMessage().toString());
    }
}
