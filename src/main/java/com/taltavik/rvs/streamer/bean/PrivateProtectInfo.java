/*
 * Holds privacy-protection settings for one camera index: an enabled flag, an array of
 * PrivateProtect entries and a separate count. All fields are set and read through plain accessors
 * with no validation.
 */
package com.taltavik.rvs.streamer.bean;

public class PrivateProtectInfo {
    private int cameraIndex;
    private boolean isEnable;
    private PrivateProtect[] privateProtect;
    private int protectCount;

    public int getCameraIndex() {
        return cameraIndex;
    }

    public PrivateProtect[] getPrivateProtect() {
        return privateProtect;
    }

    public int getProtectCount() {
        return protectCount;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setCameraIndex(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    public void setEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }

    /**
     * Keeps the caller's array itself, so later changes to it show through getPrivateProtect;
     * protectCount is not updated here and must be set on its own.
     */
    public void setPrivateProtect(PrivateProtect[] privateProtect) {
        this.privateProtect = privateProtect;
    }

    public void setProtectCount(int protectCount) {
        this.protectCount = protectCount;
    }
}
