/*
 * A plain holder filled and read through its accessors, with no checks on the values. createTime
 * is kept as the text given and is not parsed.
 */
package com.taltavik.rvs.streamer.bean;

/** One entry of a remote file listing (RvsFileManager). */
public class RvsFile {
    private String createTime;
    private String fileName;
    private String filePath;
    /**
     * Held as a long, so sizes above Integer.MAX_VALUE still fit.
     */
    private long fileSize;
    private boolean folder;

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }
}
