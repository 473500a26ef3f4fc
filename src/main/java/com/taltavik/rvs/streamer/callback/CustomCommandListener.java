package com.taltavik.rvs.streamer.callback;

public interface CustomCommandListener {
    /** A viewer's custom command: a type number and its text. */
    void onCustomCommandListener(long remoteCid, int cmdType, String cmd);
}
