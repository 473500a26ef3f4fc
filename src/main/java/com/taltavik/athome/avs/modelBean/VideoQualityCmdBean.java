package com.taltavik.athome.avs.modelBean;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * Video Quality Command Bean
 * 
 */
@SuppressWarnings("all")
public class VideoQualityCmdBean implements Serializable {

    /** serial version UID */
    private static final long serialVersionUID = 7117487541991795961L;

    /** params */
    private Param param;

    /** msg name */
    private String msgname;

    /** request id */
    private String requestid;

    /** return params */
    public Param getParam() {
        return param;
    }

    /** set params */
    public void setParam(Param param) {
        this.param = param;
    }

    /** return msg name */
    public String getMsgname() {
        return msgname;
    }

    /** set msg name */
    public void setMsgname(String msgname) {
        this.msgname = msgname;
    }

    /** return request id */
    public String getRequestid() {
        return requestid;
    }

    /** set request id */
    public void setRequestid(String requestid) {
        this.requestid = requestid;
    }

    /** params */
    public class Param {

        /** videoqualitylevelset */
        private List<Videoquality> videoqualitylevelset;

        /** return videoqualitylevelset */
        public List<Videoquality> getVideoqualitylevelset() {
            return videoqualitylevelset;
        }

        /** set videoqualitylevelset */
        public void setVideoqualitylevelset(
                List<Videoquality> videoqualitylevelset) {
            this.videoqualitylevelset = videoqualitylevelset;
        }

    }

    /** videoquality */
    public class Videoquality {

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
}
