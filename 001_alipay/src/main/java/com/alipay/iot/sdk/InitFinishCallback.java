package com.alipay.iot.sdk;

/**
 * Told once, on the main thread, when APIManager.initialize has finished connecting. The result
 * is true when the device id was read, i.e. the device is activated.
 */
public interface InitFinishCallback {
    void initFinished(boolean result);
}
