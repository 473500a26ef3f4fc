/*
 * Callback that is handed an array of source JPEG paths and one target path for the merged result.
 */
package com.taltavik.rvs.streamer.callback;

public interface MergeJpegCallBack {
    void onGetMergeJpeg(String[] sourcePaths, String targetPath);
}
