/*
 * Turns a device-list result into success or fail. Unlike the other acks it reads no errorCode
 * from the bundle. On transport success a null or empty deviceList string is reported as
 * DEVICE_INVALID_RESPONSE; otherwise the raw string goes to success unparsed.
 */
package com.alipay.iot.sdk.xconnect.ack;

import android.os.Bundle;
import android.text.TextUtils;

import com.alipay.iot.sdk.xconnect.ErrorCodeEnum;

public abstract class DeviceListAck implements IxpAck {

    public abstract void success(String deviceList);

    public abstract void fail(String errorCode, String errorMsg);


    @Override
    public void ack(ErrorCodeEnum error, Bundle bundle, long requestId) {
        if (ErrorCodeEnum.DEVICE_SUCCESS.equals(error)) {
            String deviceList = bundle.getString("deviceList");
            if (TextUtils.isEmpty(deviceList)) {
                fail(ErrorCodeEnum.DEVICE_INVALID_RESPONSE.getCode(), ErrorCodeEnum.DEVICE_INVALID_RESPONSE.getMsg());
            } else {
                success(deviceList);
            }
        } else {
            fail(error.getCode(), error.getMsg());
        }
    }

}
