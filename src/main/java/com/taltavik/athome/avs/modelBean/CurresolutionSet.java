package com.taltavik.athome.avs.modelBean;

import java.io.Serializable;

/**
 * 
 * Curresolution Set
 * 
 */
@SuppressWarnings("all")
public class CurresolutionSet implements Serializable {

    /** camera index */
    private int cameraindex;

    /** curresolution */
    private int curresolution;

    /** return camera index */
    public int getCameraindex() {
        return cameraindex;
    }

    /** set camera index */
    public void setCameraindex(int cameraindex) {
        this.cameraindex = cameraindex;
    }

    /** return curresolution */
    public int getCurresolution() {
        return curresolution;
    }

    /** set curresolution */
    public void setCurresolution(int curresolution) {
        this.curresolution = curresolution;
    }
}
