package com.alipay.iot.sdk.xconnect.ack;

import com.alipay.iot.sdk.xconnect.ErrorCodeEnum;
import com.alipay.iot.sdk.xconnect.XpContext;
import com.alipay.iot.sdk.xconnect.XpService;

/**
 * Handles requests for a registered service. On DEVICE_SUCCESS the listener replies itself
 * through CloudBusApi.thisAckRemote; any other result is sent back to the caller as the error.
 */
public interface CloudBusListener {
    ErrorCodeEnum remoteReqThis(XpContext xpContext, XpService xpService, String method, String payload);
}
