package com.alipay.iot.sdk.xpconnect;

import com.alipay.iot.sdk.IoTAPI;
import com.alipay.iot.sdk.internal.annotation.IoTTargetApi;

/**
 * xconnect API
 */

public abstract interface XPConnectAPI extends IoTAPI {

    /**
     * set device activation state callback <br/>
     * due to the network is not valid when the application is installed on device,
     * so we should detect the state, then the SDK client can do something
     * based on the detect state on callback API
     * @param callback
     *          device activation state callback object
     */
    @IoTTargetApi(minServiceVersion = "3.4.0")
    public void setDeviceActivationStateCallback(IDeviceActivationStateCallback callback);

    /**
     * get the device activation state
     * @return
     *          return true if app is activated, otherwise false
     */
    @IoTTargetApi(minServiceVersion = "3.4.0")
    public boolean isActivated();

    /**
     * get system product key
     * @return
     *          return product key of the system
     */
    @IoTTargetApi(minServiceVersion = "3.4.1")
    public String getProductKey();

    /**
     * publish message
     * @param method
     *          message method
     * @param payload
     *          message body
     * @param sessionId
     *          session id
     * @param header
     *          message header
     * @return
     *          return true if publish succeed, otherwise false
     */
    @IoTTargetApi(minServiceVersion = "3.4.0")
    public boolean publish(String method, String payload, long sessionId, String header);

    /**
     * subscribe message
     * @param method
     *          message method
     * @param callback
     *          downstream message callback
     */
    @IoTTargetApi(minServiceVersion = "3.4.0")
    public void subscribe(String method, ISubscribeCallback callback);

    /**
     * unsubscribe message
     * @param method
     *          message method
     * @param callback
     *          downstream message callback
     */
    @IoTTargetApi(minServiceVersion = "3.4.0")
    public void unsubscribe(String method, ISubscribeCallback callback);


    /**
     * publish message
     * @param protoBytes
     * protobuf bytes
     * @return
     * return true if publish succeed, otherwise false
     */
    @IoTTargetApi(minServiceVersion = "3.5.0")
    public boolean publish(byte[] protoBytes);

    /**
     * subscribe message
     * @param method
     * message method
     * @param callback
     * downstream message callback
     */
    @IoTTargetApi(minServiceVersion = "3.5.0")
    public void subscribe(String method, ISubscribeCallbackEx callback);


    /**
     * unsubscribe message
     * @param method
     * message method
     * @param callback
     * downstream message callback
     */
    @IoTTargetApi(minServiceVersion = "3.5.0")
    public void unsubscribe(String method, ISubscribeCallbackEx callback);

}
