package com.taltavik.athome.avs.modelBean;

import java.io.Serializable;

/**
 * 
 * Video Quality Set
 * 
 */
@SuppressWarnings("all")
public class VideoqualitySet implements Serializable {

    /** camera index */
    private int cameraindex;

    /** video quality level */
    private int videoqualitylevel;

    /** return camera index */
    public int getCameraindex() {
        return cameraindex;
    }

    /** set camera index */
    public void setCameraindex(int cameraindex) {
        this.cameraindex = cameraindex;
    }

    /** return video quality level */
    public int getVideoqualitylevel() {
        return videoqualitylevel;
    }

    /** set video quality level */
    public void setVideoqualitylevel(int videoqualitylevel) {
        this.videoqualitylevel = videoqualitylevel;
    }
}
