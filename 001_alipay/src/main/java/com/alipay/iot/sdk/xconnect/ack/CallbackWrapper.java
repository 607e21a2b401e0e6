package com.alipay.iot.sdk.xconnect.ack;

import com.alipay.iot.sdk.xconnect.XpContext;

/**
 * A pending request: the ack to call and, for service calls, the context of the request.
 */
public class CallbackWrapper {

    private IxpAck mCallback;

    private XpContext mXpContext;

    public CallbackWrapper(IxpAck callback, XpContext xpContext) {
        this.mCallback = callback;
        this.mXpContext = xpContext;
    }

    public IxpAck getICallback() {
        return mCallback;
    }

    public XpContext getXpContext() {
        return mXpContext;
    }
}
