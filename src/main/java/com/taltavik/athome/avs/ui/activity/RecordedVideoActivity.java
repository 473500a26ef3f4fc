/*
 * Lists recorded .mp4 clips found one folder below the storage path's "timing" and "alarm"
 * directories, newest first, and lets the user play or delete them. onCreate fills videoFiles,
 * sorts it with this activity as the comparator, and only then binds the adapter; the adapter,
 * item clicks and delete dialogs all index that same list by position. Deleting removes the clip,
 * its same-named .jpg thumbnail and their media index rows, then drops the entry only if the clip
 * file is gone.
 */
package com.taltavik.athome.avs.ui.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltavik.athome.avs.R;
import com.taltavik.athome.avs.util.DeviceUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecordedVideoActivity extends BaseActivity implements Comparator {
    /**
     * The single source of rows: filled once in onCreate, reordered by the sort and shrunk only by
     * a confirmed delete, so list positions and indexes here stay in step.
     */
    private ArrayList<File> videoFiles;
    private ListView listView;
    private VideoListAdapter adapter;
    private AlertDialog.Builder dialogBuilder;
    private ContentResolver contentResolver;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recordlist);

        TextView title = (TextView) findViewById(R.id.title);
        title.setBackgroundResource(R.drawable.trans);
        title.setText(R.string.see_video_list);

        // Kept for the delete path, which removes media index rows by file path.
        contentResolver = getContentResolver();
        videoFiles = new ArrayList<File>();
        loadVideoFiles();
        // Set before the sort below; in Java runtimes that read this property it selects the older
        // merge sort, which does not throw when a comparator's answers shift, as lastModified
        // results can while files are being written.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        // With no clips, a dialog that cannot be cancelled says so, and neither adapter nor item
        // listener is set, so the list stays empty.
        if (videoFiles.size() == 0) {
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.no_video_label).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    dialogBuilder = null;
                }
            }).show();
        } else {
            Collections.sort(videoFiles, this);
            listView = (ListView) findViewById(R.id.grouplist);
            adapter = new VideoListAdapter(this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position matches videoFiles because the adapter reads the same list in the
                    // same order.
                    File videofile = videoFiles.get(position);
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    // Uri.fromFile gives a file: URI typed as video/mp4; with no player installed,
                    // startActivity throws ActivityNotFoundException and a toast is shown instead.
                    intent.setDataAndType(Uri.fromFile(videofile), "video/mp4");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(RecordedVideoActivity.this, "no app to play mp4", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        final Button button = (Button) findViewById(R.id.opt);
        button.setVisibility(View.GONE);
        initBackButton();
    }

    private void loadVideoFiles() {
        // When external storage is not mounted nothing is scanned and the empty-list dialog
        // appears. Timing clips are gathered before alarm clips, but the later sort sets the final
        // order.
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            File timingDir = new File(DeviceUtil.getStoragePath(this) + "/timing");
            File alarmDir = new File(DeviceUtil.getStoragePath(this) + "/alarm");
            collectVideos(timingDir);
            collectVideos(alarmDir);
        }
    }

    /**
     * Looks exactly one level down: timing/day1/a.mp4 is collected, while timing/a.mp4 or anything
     * nested deeper is skipped. listFiles returns null on an I/O error or a non-directory, which
     * both checks treat as nothing found. The suffix test is case-sensitive, so ".MP4" names are
     * left out.
     */
    private void collectVideos(File file) {
        if (file.exists()) {
            File[] dirs = file.listFiles();
            if (dirs == null) {
                return;
            }
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File video : files) {
                            if (video.getName().endsWith(".mp4")) {
                                videoFiles.add(video);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    class VideoListAdapter extends BaseAdapter {
        private Context context = null;
        private LayoutInflater inflater;

        public VideoListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        public int getCount() {
            return videoFiles.size();
        }

        public Object getItem(int position) {
            return videoFiles.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through convertView, so the arrow's tag and listener are reset on
         * every bind to point at the current position, not the one the row was first built for.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.group_list_item, null);
            }

            TextView text = (TextView) view.findViewById(R.id.groupname);
            File videoFile = videoFiles.get(position);
            text.setText(videoFile.getName());
            ImageView arrow = (ImageView) view.findViewById(R.id.videolist_cell_arrow);
            arrow.setTag(Integer.valueOf(position));
            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if (tag != null) {
                        final int pos = (Integer) tag;
                        // The bounds check guards against a tag whose position no longer exists
                        // after earlier deletions.
                        if (videoFiles.size() > pos) {
                            String format = getResources().getString(R.string.confirm_delete_video_file);
                            final AlertDialog.Builder builder = new AlertDialog.Builder(RecordedVideoActivity.this);
                            builder.setMessage(format);
                            builder.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    builder.create().dismiss();
                                }
                            });
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    builder.create().dismiss();
                                    File file = videoFiles.get(pos);
                                    // The extension is swapped in the path, so alarm/day1/a.mp4
                                    // gives alarm/day1/a.jpg.
                                    File thumbFile = new File(file.getAbsolutePath().replace(".mp4", ".jpg"));
                                    try {
                                        if (thumbFile.exists()) {
                                            thumbFile.delete();
                                            // Removes the images index row whose _data column
                                            // equals this absolute path, so the gallery no longer
                                            // lists the thumbnail.
                                            contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{thumbFile.getAbsolutePath()});
                                        }
                                    } catch (Exception e) {
                                        // the index may refuse the thumbnail's row; the video still goes
                                    }
                                    try {
                                        if (file.exists()) {
                                            file.delete();
                                            // Same for the video index; each block swallows its
                                            // own failure, so one cannot stop the other.
                                            contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{file.getAbsolutePath()});
                                        }
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                    // A video that could not be removed stays in the list.
                                    if (file.exists()) {
                                        return;
                                    }
                                    // Removing by index shifts later items down one, and
                                    // notifyDataSetChanged rebinds the rows so their arrow tags
                                    // take the new positions.
                                    videoFiles.remove(pos);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            builder.show();
                        }
                    }
                }
            });
            return view;
        }
    }

    @Override
    public int compare(Object file1, Object file2) {
        // The raw Comparator receives Objects; every element of videoFiles is a File, so the cast
        // holds.
        return compareFilesByTime((File) file1, (File) file2);
    }

    /**
     * Newest first: a file with lastModified 2000 against one with 1000 gives -1, so it sorts
     * ahead; equal times give 0 and, since Collections.sort is stable, keep their scan order.
     */
    public int compareFilesByTime(File file1, File file2) {
        if (file1.lastModified() > file2.lastModified())
            return -1;
        else if (file1.lastModified() < file2.lastModified())
            return 1;
        return 0;
    }
}
