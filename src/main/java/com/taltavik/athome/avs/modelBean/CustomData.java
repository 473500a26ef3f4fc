package com.taltavik.athome.avs.modelBean;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * Custom Data
 * 
 */
@SuppressWarnings("all")
public class CustomData implements Serializable {

    /** msg name */
    private String msgname;

    /** request id */
    private long requestid;

    /** params */
    private Param param;

    /** return msg name */
    public String getMsgname() {
        return msgname;
    }

    /** set msg name */
    public void setMsgname(String msgname) {
        this.msgname = msgname;
    }

    /** return request id */
    public long getRequestid() {
        return requestid;
    }

    /** set request id */
    public void setRequestid(long requestid) {
        this.requestid = requestid;
    }

    /** return param */
    public Param getParam() {
        return param;
    }

    /** set param */
    public void setParam(Param param) {
        this.param = param;
    }

    /** param */
    public class Param implements Serializable {
        /** focus point x */
        private int focusPointX;

        /** focus point y */
        private int focusPointY;

        /** videoqualitylevel set */
        private List<VideoqualitySet> videoqualitylevelset;

        /** curresolution set */
        private List<CurresolutionSet> curresolutionset;

        /** nightvisionconfigSet */
        private List<NightvisionconfigSet> nightvisionconfigset;

        /** powersavemode */
        private int powersavemode;

        /** return focus point x */
        public int getFocusPointX() {
            return focusPointX;
        }

        /** set focus point x */
        public void setFocusPointX(int focusPointX) {
            this.focusPointX = focusPointX;
        }

        /** return focus point y */
        public int getFocusPointY() {
            return focusPointY;
        }

        /** set focus point y */
        public void setFocusPointY(int focusPointY) {
            this.focusPointY = focusPointY;
        }

        /** return powersavemode */
        public int getPowersavemode() {
            return powersavemode;
        }

        /** set powersavemode */
        public void setPowersavemode(int powersavemode) {

            this.powersavemode = powersavemode;
        }

        /** return videoqualitylevel set */
        public List<VideoqualitySet> getVideoqualitylevelset() {
            return videoqualitylevelset;
        }

        /** set videoqualitylevel set */
        public void setVideoqualitylevelset(
                List<VideoqualitySet> videoqualitylevelset) {
            this.videoqualitylevelset = videoqualitylevelset;
        }

        /** return curresolution set */
        public List<CurresolutionSet> getCurresolutionset() {
            return curresolutionset;
        }

        /** set curresolution set */
        public void setCurresolutionset(
                List<CurresolutionSet> curresolutionset) {
            this.curresolutionset = curresolutionset;
        }

        /** return nightvisionconfig set */
        public List<NightvisionconfigSet> getNightvisionconfigset() {
            return nightvisionconfigset;
        }

        /** set nightvisionconfig set */
        public void setNightvisionconfigset(
                List<NightvisionconfigSet> nightvisionconfigset) {
            this.nightvisionconfigset = nightvisionconfigset;
        }

    }
}
