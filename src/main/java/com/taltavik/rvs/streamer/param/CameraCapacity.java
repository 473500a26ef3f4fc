/*
 * A mutable set of camera abilities filled in by setters that store values unchecked. Fields left
 * unset stay 0 or false, and toString is the only reader, for example
 * stream=0,torch=true,ptz=0,definition=5 after only the torch and definition setters ran.
 */
package com.taltavik.rvs.streamer.param;

/** What the camera can do, given to Media.setCameraCapacity. */
public class CameraCapacity {
    private int streamType;
    private boolean torchEnable;
    private int ptzMoveMode;
    private int definition;

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setTorchEnable(boolean torchEnable) {
        this.torchEnable = torchEnable;
    }

    public void setPtzMoveMode(int ptzMoveMode) {
        this.ptzMoveMode = ptzMoveMode;
    }

    /** 5: 720p capable, 1: standard definition only. */
    public void setDefinition(int definition) {
        this.definition = definition;
    }

    /**
     * Prints each field as name=value, separated by commas, in declaration order.
     */
    @Override
    public String toString() {
        return "stream=" + streamType + ",torch=" + torchEnable + ",ptz=" + ptzMoveMode
                + ",definition=" + definition;
    }
}
