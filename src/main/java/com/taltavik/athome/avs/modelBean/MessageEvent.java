package com.taltavik.athome.avs.modelBean;

/**
 * An event posted on EventBus between screens: a type ("scheduled"), a code, a text message and a
 * flag.
 */
public class MessageEvent {
    private String type;
    private String message;
    private boolean aBoolean;
    private int code;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isaBoolean() {
        return aBoolean;
    }

    public void setaBoolean(boolean aBoolean) {
        this.aBoolean = aBoolean;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
