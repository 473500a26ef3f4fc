/*
 * Serializable wrapper that pairs a list of MusicDataBean entries with one extra string field,
 * mp3_used.
 */
package com.taltavik.athome.avs.modelBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MusicGetDataBean implements Serializable {
    private List<MusicDataBean> mp3_inf_list ;
    private String mp3_used;

    /**
     * The list starts empty, so the getter returns a non-null list until a setter passes null.
     */
    public MusicGetDataBean(){
        mp3_inf_list = new ArrayList<>();
    }

    public List<MusicDataBean> getMp3_inf_list() {
        return mp3_inf_list;
    }

    public String getMp3_used() {
        return mp3_used;
    }

    public void setMp3_inf_list(List<MusicDataBean> mp3_inf_list) {
        this.mp3_inf_list = mp3_inf_list;
    }

    public void setMp3_used(String mp3_used) {
        this.mp3_used = mp3_used;
    }
}
