package com.taltavik.rvs.streamer.callback;

public interface CustomDataRecvCallback extends CustomCommandListener {
    /** A viewer's custom data, UTF-8 JSON; replies go back with Command.sendCustomData. */
    void onReceiveCustomData(long remoteCid, byte[] data);
}
