package com.taltavik.athome.avs.modelBean;

import java.io.Serializable;

/**
 * 
 * Command Base Bean
 * 
 */
@SuppressWarnings("all")
public class CommandBaseBean implements Serializable {

    /** serial version UID */
    private static final long serialVersionUID = -7770696937640117894L;

    /** msg name */
    private String msgname;

    /** request id */
    private String requestid;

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
}
