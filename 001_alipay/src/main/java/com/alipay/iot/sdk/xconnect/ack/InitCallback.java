package com.alipay.iot.sdk.xconnect.ack;

/**
 * Told true when the bus has a gateway, false when the service connection is lost.
 */
public interface InitCallback {
    void initFinished(boolean result);
}
