/*
 * Serializable holder for one track's id, name and path, all kept as plain strings;
 * MusicGetDataBean collects these in its list.
 */
package com.taltavik.athome.avs.modelBean;

import java.io.Serializable;

public class MusicDataBean implements Serializable {
    private String mp3_id;
    private String mp3_name;
    private String mp3_path;

    public String getMp3_id() {
        return mp3_id;
    }

    public String getMp3_name() {
        return mp3_name;
    }

    public String getMp3_path() {
        return mp3_path;
    }

    /**
     * Setters store what they are given, including null, with no checks.
     */
    public void setMp3_id(String mp3_id) {
        this.mp3_id = mp3_id;
    }

    public void setMp3_name(String mp3_name) {
        this.mp3_name = mp3_name;
    }

    public void setMp3_path(String mp3_path) {
        this.mp3_path = mp3_path;
    }
}
