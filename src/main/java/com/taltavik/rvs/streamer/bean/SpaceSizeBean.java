/*
 * Carries storage figures for one path: free, total, used and set space as longs, plus the path
 * string, and is the type SpaceSizeCallback.setUsrDiskSize returns. Each number is set
 * independently, so nothing here makes used plus free equal total.
 */
package com.taltavik.rvs.streamer.bean;

public class SpaceSizeBean {
    private long freeSpace;
    private String pucPath;
    private long setSpace;
    private long totalSpace;
    private long usedSpace;

    public long getFreeSpace() {
        return this.freeSpace;
    }

    public String getPucPath() {
        return this.pucPath;
    }

    public long getSetSpace() {
        return this.setSpace;
    }

    public long getTotalSpace() {
        return this.totalSpace;
    }

    public long getUsedSpace() {
        return this.usedSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public void setPucPath(String pucPath) {
        this.pucPath = pucPath;
    }

    public void setSetSpace(long setSpace) {
        this.setSpace = setSpace;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public void setUsedSpace(long usedSpace) {
        this.usedSpace = usedSpace;
    }
}
