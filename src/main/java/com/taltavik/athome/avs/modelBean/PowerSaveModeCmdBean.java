package com.taltavik.athome.avs.modelBean;

import java.io.Serializable;

/**
 * 
 * Power Save Mode Command Bean
 * 
 */
@SuppressWarnings("all")
public class PowerSaveModeCmdBean implements Serializable {

    /** msg name */
    private String msgname;

    /** request id */
    private String requestid;

    /** params */
    private Param param;

    /** parameters */
    public class Param {

        /** power save mode */
        private int powersavemode;

        /** return power save mode */
        public int getPowersavemode() {
            return powersavemode;
        }

        /** set power save mode */
        public void setPowersavemode(int powersavemode) {
            this.powersavemode = powersavemode;
        }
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

    /** return param */
    public Param getParam() {
        return param;
    }

    /** set param */
    public void setParam(Param param) {
        this.param = param;
    }
}
