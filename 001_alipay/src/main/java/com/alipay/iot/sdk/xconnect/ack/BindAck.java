/*
 * Turns a bind result into success with the master and slaver xpIds, or into fail. The transport
 * error must be DEVICE_SUCCESS, and the bundle's errorCode must equal that code. Otherwise fail
 * gets the enum's or the bundle's code and message.
 */
package com.alipay.iot.sdk.xconnect.ack;

import android.os.Bundle;

import com.alipay.iot.sdk.xconnect.ErrorCodeEnum;

public abstract class BindAck implements IxpAck {

    public abstract void success(String masterXpId, String slaverXpId);

    public abstract void fail(String errorCode, String errorMsg);

    @Override
    public void ack(ErrorCodeEnum error, Bundle bundle, long requestId) {
        if (ErrorCodeEnum.DEVICE_SUCCESS.equals(error)) {
            String errorCode = bundle.getString("errorCode");
            String errorMsg = bundle.getString("errorMsg");
            // A missing errorCode compares unequal, giving fail(null, errorMsg).
            if (ErrorCodeEnum.DEVICE_SUCCESS.getCode().equals(errorCode)) {
                String masterXpId = bundle.getString("masterXpId");
                String slaverXpId = bundle.getString("slaverXpId");
                success(masterXpId, slaverXpId);
            } else {
                fail(errorCode, errorMsg);
            }
        } else {
            fail(error.getCode(), error.getMsg());
        }
    }

}
