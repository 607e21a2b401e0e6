package com.alipay.iot.sdk.xconnect.ack;

import android.os.Bundle;

import com.alipay.iot.sdk.xconnect.ErrorCodeEnum;

/**
 * Runs the SDK's own step on a successful registration reply before the caller's ack sees it, so
 * the listener is attached when RegisterServiceAck.success runs.
 */
public class RegisterServiceAckWrapper implements IxpAck {

    private RegisterServiceAck mRegisterServiceAck;

    private Runnable mRunnable;

    public RegisterServiceAckWrapper(RegisterServiceAck registerServiceAck, Runnable runnable) {
        this.mRegisterServiceAck = registerServiceAck;
        this.mRunnable = runnable;
    }

    @Override
    public void ack(ErrorCodeEnum error, Bundle bundle, long requestId) {
        if (ErrorCodeEnum.DEVICE_SUCCESS.equals(error)
                && ErrorCodeEnum.DEVICE_SUCCESS.getCode().equals(bundle.getString("errorCode"))) {
            mRunnable.run();
        }
        mRegisterServiceAck.ack(error, bundle, requestId);
    }
}
