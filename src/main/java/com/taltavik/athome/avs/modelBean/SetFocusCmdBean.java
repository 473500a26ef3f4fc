package com.taltavik.athome.avs.modelBean;

import java.io.Serializable;

/**
 * 
 * Set Focus Command Bean
 * 
 */
@SuppressWarnings("all")
public class SetFocusCmdBean implements Serializable {

    /** serial version UID */
    private static final long serialVersionUID = -8260799429675916894L;

    /** params */
    private Param param;

    /** message name */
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

    /** return message name */
    public String getMsgname() {
        return msgname;
    }

    /** set message name */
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
        /** focus point x */
        private int focusPointX;

        /** focus point y */
        private int focusPointY;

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
    }
}
