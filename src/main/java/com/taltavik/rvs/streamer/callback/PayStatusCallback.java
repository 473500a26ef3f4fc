package com.taltavik.rvs.streamer.callback;

public interface PayStatusCallback {
    /** 1: the cloud service is paid for. */
    void onPayStatusCallback(int payResult);
}
