/*
 * Told, through onInspectCallback, the bizcode it was registered for with
 * InspectAPI.registerCallback.
 */
package com.alipay.iot.sdk.inspect;

public interface InspectCallback {
    void onInspectCallback(String bizcode);
}
