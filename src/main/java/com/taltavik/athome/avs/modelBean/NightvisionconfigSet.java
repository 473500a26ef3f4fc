package com.taltavik.athome.avs.modelBean;

import java.io.Serializable;

/**
 * 
 * Night Vision Config Set
 * 
 */
@SuppressWarnings("all")
public class NightvisionconfigSet implements Serializable {

    /** camera index */
    private int cameraindex;

    /** nightvision config */
    private int nightvisionconfig;

    /** return camera index */
    public int getCameraindex() {
        return cameraindex;
    }

    /** set camera index */
    public void setCameraindex(int cameraindex) {
        this.cameraindex = cameraindex;
    }

    /** return nightvision config */
    public int getNightvisionconfig() {
        return nightvisionconfig;
    }

    /** set nightvision config */
    public void setNightvisionconfig(int nightvisionconfig) {
        this.nightvisionconfig = nightvisionconfig;
    }
}
