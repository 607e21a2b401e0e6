package com.alipay.iot.sdk.xpconnect;

/**
 * Told the result of every periodic activation check.
 */
public interface IDeviceActivationStateCallback {
    void onDeviceActivationState(boolean activated);
}
