package com.taltavik.athome.avs.modelBean;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * NightVision Command Bean
 * 
 */
@SuppressWarnings("all")
public class NightVisionCmdBean implements Serializable {

    /** serial version UID */
    private static final long serialVersionUID = 4591663183614448517L;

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

        /** nightvisionconfigSet */
        private List<Nightvisionconfig> nightvisionconfigset;

        /** return nightvisionconfig set */
        public List<Nightvisionconfig> getNightvisionconfigset() {
            return nightvisionconfigset;
        }

        /** set nightvisionconfig set */
        public void setNightvisionconfigset(
                List<Nightvisionconfig> nightvisionconfigset) {
            this.nightvisionconfigset = nightvisionconfigset;
        }

    }

    /** night vision config */
    public class Nightvisionconfig {
        /** camera index */
        private int cameraindex;

        /** nightvision config */
        private int nightvisionconfig;

        /** return camera index */
        public int getCameraindex() {
            return cameraindex;
        }

        /** set camera index */
        public void setCameraindex(int cameraindex) {
            this.cameraindex = cameraindex;
        }

        /** return nightvision config */
        public int getNightvisionconfig() {
            return nightvisionconfig;
        }

        /** set nightvision config */
        public void setNightvisionconfig(int nightvisionconfig) {
            this.nightvisionconfig = nightvisionconfig;
        }
    }
}
