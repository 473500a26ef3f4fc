package com.taltavik.athome.avs.modelBean;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * Resolution Command Bean
 * 
 */
@SuppressWarnings("all")
public class ResolutionCmdBean implements Serializable {

    /** serial version UID */
    private static final long serialVersionUID = -6266077146222455924L;

    /** msg name */
    private String msgname;

    /** request id */
    private String requestid;

    /** params */
    private Param param;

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

    /** parameters */
    public class Param {

        /** curresolution set */
        private List<Curresolution> curresolutionset;

        /** return curresolution set */
        public List<Curresolution> getCurresolutionset() {
            return curresolutionset;
        }

        /** set curresolution set */
        public void setCurresolutionset(List<Curresolution> curresolutionset) {
            this.curresolutionset = curresolutionset;
        }
    }

    /** curresolution */
    public class Curresolution {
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
}
