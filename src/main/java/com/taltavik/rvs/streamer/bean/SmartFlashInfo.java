/*
 * Carries four settings as plain fields: an int enable flag, an int duration, and luminance and
 * volume held as strings rather than numbers. The accessors read and write them with no checks or
 * conversion.
 */
package com.taltavik.rvs.streamer.bean;

public class SmartFlashInfo {
    private int pbEnable;
    private int puiDuration;
    private String puiLuminance;
    private String puiVolume;

    public int getPbEnable() {
        return this.pbEnable;
    }

    public int getPuiDuration() {
        return this.puiDuration;
    }

    public String getPuiLuminance() {
        return this.puiLuminance;
    }

    public String getPuiVolume() {
        return this.puiVolume;
    }

    public void setPbEnable(int pbEnable) {
        this.pbEnable = pbEnable;
    }

    public void setPuiDuration(int puiDuration) {
        this.puiDuration = puiDuration;
    }

    public void setPuiLuminance(String puiLuminance) {
        this.puiLuminance = puiLuminance;
    }

    public void setPuiVolume(String puiVolume) {
        this.puiVolume = puiVolume;
    }
}
