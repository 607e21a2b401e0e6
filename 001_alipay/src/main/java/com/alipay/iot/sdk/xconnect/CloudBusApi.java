package com.alipay.iot.sdk.xconnect;

import com.alipay.iot.sdk.xconnect.ack.BindAck;
import com.alipay.iot.sdk.xconnect.ack.CloudBusListener;
import com.alipay.iot.sdk.xconnect.ack.ConnectAck;
import com.alipay.iot.sdk.xconnect.ack.DeviceListAck;
import com.alipay.iot.sdk.xconnect.ack.DisconnectAck;
import com.alipay.iot.sdk.xconnect.ack.DiscoveryAck;
import com.alipay.iot.sdk.xconnect.ack.InitCallback;
import com.alipay.iot.sdk.xconnect.ack.RegisterServiceAck;
import com.alipay.iot.sdk.xconnect.ack.RemoteAck;

import java.util.HashMap;

/**
 * Declares the client side of the cloud bus, covering lifecycle, device discovery, connect, bind,
 * heartbeat, device queries, service registration and remote service requests. Most operations
 * take a timeout and an ack callback and also return an ErrorCodeEnum. initialize takes a
 * certificate, and deInitialize ends the session.
 */
public interface CloudBusApi {
    ErrorCodeEnum initialize(InitCallback initCallback, String certificate);

    void deInitialize();

    ErrorCodeEnum discovery(XpDevice xpDevice, int timeout, DiscoveryAck discoveryAck);

    ErrorCodeEnum connect(String xpId, int timeout, ConnectAck connectAck);

    ErrorCodeEnum disconnect(String xpId, int timeout, DisconnectAck disconnectAck);

    ErrorCodeEnum heartbeat(String xpId);

    ErrorCodeEnum bind(String xpId, int timeout, BindAck bindAck);

    /**
     * Takes the XpContext of an incoming request so the reply payload can be matched to that
     * request.
     */
    ErrorCodeEnum thisAckRemote(XpContext xpContext, String payload);

    XpDevice getGatewayDevice();

    ErrorCodeEnum queryDeviceList(String serviceKey, int timeout, DeviceListAck deviceListAck);

    /**
     * Unlike most operations here, this one returns a CloudBusResult, which pairs the error code
     * with a request id.
     */
    CloudBusResult reqService(String srcXpId, String dstXpId, XpService xpService, String method, String payload, HashMap<String, String> headers, int timeout, RemoteAck remoteAck);

    ErrorCodeEnum registerService(String xpId, XpService xpService, CloudBusListener cloudBusListener, int timeout, RegisterServiceAck registerServiceAck);

    ErrorCodeEnum unRegisterService(String xpId, XpService xpService);
}
