/*
 * Checks how the log writer picks its file after a restart. The log folder already holds an older
 * ich_run_0.log and a newest ich_run_14.log of 1 MiB. The next line must leave the full file as it
 * is and start over in ich_run_0.log, replacing that file's old content.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taltavik.rvs.streamer.util.LogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SdkLogTest {

    @Test
    public void restartCarriesOnInTheNewestFileAndWrapsAfterTheLast() throws Exception {
        File storage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logtest");
        File dir = new File(storage, "log");
        dir.mkdirs();
        File first = new File(dir, "ich_run_0.log");
        File last = new File(dir, "ich_run_14.log");
        Files.write(first.toPath(), "old\n".getBytes());
        // Dating file 0 a minute back makes file 14 the newest by modification time.
        first.setLastModified(System.currentTimeMillis() - 60000);
        try (RandomAccessFile full = new RandomAccessFile(last, "rw")) {
            full.setLength(1024 * 1024);
        }

        LogUtil.setLogDir(storage.getPath());
        LogUtil.writeLog("after restart");

        // The newest file stays at exactly 1 MiB, so the new line went elsewhere.
        assertEquals(1024 * 1024, last.length());
        String wrapped = new String(Files.readAllBytes(first.toPath()));
        assertTrue(wrapped, wrapped.endsWith(" after restart\n"));
        // A single line: "old" was overwritten, not appended to.
        assertEquals(1, wrapped.split("\n").length);
        // Resets the log directory, which LogUtil keeps statically across tests.
        LogUtil.setLogDir(null);
    }
}
