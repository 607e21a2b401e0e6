package com.alipay.iot.sdk.xconnect.ack;

import android.os.Bundle;

import com.alipay.iot.sdk.xconnect.ErrorCodeEnum;

/**
 * Receives the reply to one bus request. error is DEVICE_SUCCESS when a reply arrived; the reply's
 * own result is then in the bundle.
 */
public interface IxpAck {
    void ack(ErrorCodeEnum error, Bundle bundle, long requestId);
}
