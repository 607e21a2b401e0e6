package com.alipay.iot.app.booth.module;

/**
 * Told by BpaasBoothView when the BPaaS channel disconnects.
 */
public interface BpaasBoothViewListener {
    void onDisconnected();
}
