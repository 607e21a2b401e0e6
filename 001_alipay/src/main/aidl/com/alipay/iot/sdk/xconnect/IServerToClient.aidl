package com.alipay.iot.sdk.xconnect;

interface IServerToClient {
    void serverToClient(String method, in Bundle extras, long requestId, boolean isReq);
}
