/*
 * Turns a connect result into success(xpId) or fail. Success needs both the transport error and
 * the bundle's errorCode to match DEVICE_SUCCESS. A transport failure reports the enum's code and
 * message, and a device failure reports the bundle's.
 */
package com.alipay.iot.sdk.xconnect.ack;

import android.os.Bundle;

import com.alipay.iot.sdk.xconnect.ErrorCodeEnum;

public abstract class ConnectAck implements IxpAck {

    public abstract void success(String xpId);

    public abstract void fail(String errorCode, String errorMsg);


    @Override
    public void ack(ErrorCodeEnum error, Bundle bundle, long requestId) {
        if (ErrorCodeEnum.DEVICE_SUCCESS.equals(error)) {
            String errorCode = bundle.getString("errorCode");
            String errorMsg = bundle.getString("errorMsg");
            // An absent errorCode yields fail(null, errorMsg).
            if (ErrorCodeEnum.DEVICE_SUCCESS.getCode().equals(errorCode)) {
                String xpId = bundle.getString("xpId");
                success(xpId);
            } else {
                fail(errorCode, errorMsg);
            }
        } else {
            fail(error.getCode(), error.getMsg());
        }
    }

}
