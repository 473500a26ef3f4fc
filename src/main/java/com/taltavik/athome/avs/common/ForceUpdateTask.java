/*
 * Downloads an APK from a URL to a file path on a worker thread while a non-cancelable horizontal
 * progress dialog shows the percentage done, then starts the system installer and schedules a
 * process exit. It is started with execute(url, path). doInBackground returns the path on success
 * or an empty string on any failure, and onPostExecute chooses between installing and showing a
 * failure toast from that value. Paths inside the app's files directory are written through
 * openFileOutput under UpdateUtils.apkFileName, and other paths through a FileOutputStream.
 * Cancellation sets the flag and reuses onPostExecute to exit and close the dialog.
 */
package com.taltavik.athome.avs.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.taltavik.athome.avs.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 
 * Force Update Task
 * 
 */
public class ForceUpdateTask extends AsyncTask<String, Long, String> {
    private final String tag = "ForceUpdateTask";
    /**
     * Written by onCancelled on the main thread and read by the download loop on the worker
     * thread, so it is volatile.
     */
    private volatile boolean cancelled = false;
    private Activity activity = null;
    /**
     * Holds the entity's Content-Length, which is negative when the server sends none.
     */
    private long totalBytes = 0;
    private ProgressDialog progressDialog = null;

    public ForceUpdateTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * is inside file dir
     */
    private boolean isInsideFilesDir(String downLoadPath) {

        if (TextUtils.isEmpty(downLoadPath)) {
            return false;
        }

        String path = activity.getFilesDir().getAbsolutePath();
        // This is a substring test, so for example files dir "/x/files" and path "/x/files/a.apk"
        // give true.
        if (downLoadPath.contains(path)) {
            return true;
        }

        return false;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A maximum of 100 matches the percentage computed in onProgressUpdate.
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.upgrade_now);
        // The dialog is only shown while the activity is still alive.
        if (!activity.isFinishing()) {
            progressDialog.show();
        }
    }

    @SuppressLint("WorldReadableFiles")
    @Override
    protected String doInBackground(String... params) {
        // Both arguments are required; they are read before the try, so a missing one is not
        // caught below.
        String uri = params[0];
        String downLoadPath = params[1];

        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        HttpEntity entity = null;
        InputStream is = null;
        File download = null;

        try {
            download = new File(downLoadPath);
            // Removing an old file stops a leftover from passing the exists() check in
            // onPostExecute if this download fails.
            if (download.exists()) {
                download.delete();
            }

            // A value of 0 of 1 puts the bar at 0% before the connection opens.
            publishProgress(0L, 1L);

            // http get
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = null;

            HttpGet httpGet = new HttpGet(uri);
            response = httpClient.execute(httpGet);
            entity = response.getEntity();
            // A non-200 status is thrown so that the catch returns the empty failure result.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException("download failed: " + response.getStatusLine());
            }
            is = entity.getContent();
            bis = new BufferedInputStream(is);

            if (isInsideFilesDir(downLoadPath)) {
                bos = new BufferedOutputStream(activity.openFileOutput(
                        UpdateUtils.apkFileName, Context.MODE_WORLD_READABLE));
            } else {
                fos = new FileOutputStream(download);
                bos = new BufferedOutputStream(fos);
            }

            // A negative length keeps the bar at 0% for the whole download.
            totalBytes = entity.getContentLength();
            publishProgress(0L, totalBytes);

            byte[] data = new byte[4 * 1024];
            long bytesWritten = 0;
            int byteRead = 0;

            // The loop stops at end of stream or when the flag is set, and each 4 KB chunk
            // publishes the running total.
            while ((!cancelled) && ((byteRead = bis.read(data)) != -1)) {
                bos.write(data, 0, byteRead);
                bytesWritten += byteRead;
                publishProgress(bytesWritten, totalBytes);
            }

            // Flushing makes buffered bytes reach the file before onPostExecute checks that it
            // exists.
            bos.flush();

            if (cancelled && download.exists()) {
                download.delete();
            }

            return downLoadPath;
        } catch (Exception e) {
            e.printStackTrace();

            if (download != null && download.exists()) {
                download.delete();
                download = null;
            }

            // An empty result makes onPostExecute show the failure toast.
            return "";
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {

        if (!cancelled) {
            long bytesWritten = values[0];
            long totalBytes = values[1];
            if (totalBytes > 0) {
                // The multiplication is done in long to avoid int overflow; for example, 1,048,576
                // of 4,194,304 bytes gives 104,857,600 / 4,194,304 = 25.
                int progress = (int) ((bytesWritten * 100) / totalBytes);
                progressDialog.setProgress(progress);
            } else {
                progressDialog.setProgress(0);
            }
        }
    }

    @Override
    protected void onPostExecute(String downLoadPath) {

        // new File("") does not exist, so an empty result always takes the failure branch.
        File apk = new File(downLoadPath);

        if (cancelled) {
            UpdateUtils.scheduleExit(activity);
        } else {
            if (!TextUtils.isEmpty(downLoadPath) && apk.exists()) {
                // The installer intent goes out first, and the exit runs 500 ms later.
                UpdateUtils.installApk(activity, apk);
                UpdateUtils.scheduleExit(activity);
            } else {
                // On failure the process is not ended, so the user stays in the app.
                Toast.makeText(activity, R.string.upgrade_failed, Toast.LENGTH_LONG).show();
            }
        }

        if ((progressDialog != null) && !activity.isFinishing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCancelled() {
        cancelled = true;
        // onPostExecute is not called after a cancel: it exits and dismisses the dialog here.
        onPostExecute("");
    }
}
