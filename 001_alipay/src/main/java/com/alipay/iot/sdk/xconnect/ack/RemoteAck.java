/*
 * Turns the reply to a remote call into success or fail, each with an XpContext. On transport
 * success the outcome comes from the XpMessage's own success flag, payload and error fields. On
 * transport failure the enum's code and message go out with the bundle's "xpContext".
 */
package com.alipay.iot.sdk.xconnect.ack;

import android.os.Bundle;

import com.alipay.iot.sdk.xconnect.ErrorCodeEnum;
import com.alipay.iot.sdk.xconnect.XpContext;
import com.alipay.iot.sdk.xconnect.XpMessage;

public abstract class RemoteAck implements IxpAck {
    private static final String TAG = RemoteAck.class.getSimpleName();

    public abstract void success(XpContext xpContext, String data);

    public abstract void fail(XpContext xpContext, String errorCode, String errorMsg);

    @Override
    public void ack(ErrorCodeEnum error, Bundle bundle, long requestId) {
        if (ErrorCodeEnum.DEVICE_SUCCESS.equals(error)) {
            // Lets the Bundle find the XpMessage class when unmarshalling it.
            bundle.setClassLoader(XpMessage.class.getClassLoader());
            XpMessage xpMessage = bundle.getParcelable("xpMessage");
            XpContext xpContext = new XpContext(xpMessage);
            if (xpMessage.isSuccess()) {
                success(xpContext, xpMessage.getPayload());
            } else {
                fail(xpContext, xpMessage.getErrorCode(), xpMessage.getErrorMsg());
            }
        } else {
            XpContext xpContext = bundle.getParcelable("xpContext");
            fail(xpContext, error.getCode(), error.getMsg());
        }
    }

}
