/*
 * Gathers the transport SDK's singletons behind one entry point. init stores the application
 * context, loads the native library and hands that context to the Bifrost and transport
 * environment utilities. The activation, proxy, header and subscribe methods then delegate to the
 * factory instances those libraries expose. init and both activation methods are synchronized on
 * this manager; the remaining calls are not.
 */
package com.alipay.iot.sdk.biorost;

import android.content.Context;
import android.text.TextUtils;

import com.alipay.android.iot.iotsdk.transport.bifrost.api.BifrostActivateInfo;
import com.alipay.android.iot.iotsdk.transport.bifrost.api.BifrostActivateService;
import com.alipay.android.iot.iotsdk.transport.bifrost.api.BifrostActivateServiceFactory;
import com.alipay.android.iot.iotsdk.transport.bifrost.api.BifrostLoadLibraryFactory;
import com.alipay.android.iot.iotsdk.transport.mqtt.api.MqttActivateInfo;
import com.alipay.android.iot.iotsdk.transport.mqtt.api.MqttMessageCallback;
import com.alipay.android.iot.iotsdk.transport.mqtt.api.MqttService;
import com.alipay.android.iot.iotsdk.transport.mqtt.api.MqttServiceFactory;
import com.alipay.bifrost.BifrostEnvUtils;
import com.alipay.iot.sdk.biorost.mqtt.MqttSubscribeService;
import com.alipay.iot.sdk.utils.AlipayIoTLogger;
import com.alipay.mobile.common.rpc.RpcInvokeContext;
import com.alipay.mobile.common.transport.utils.TransportEnvUtil;
import com.alipay.mobile.framework.service.common.MpaasRpcServiceFactory;

public class IoTBioManager {
    private Context mContext;
    private static final String TAG = "IoTBioManager";

    public IoTBioManager() {
    }

    private static IoTBioManager sInstance = null;

    /**
     * Creates the instance on the first call, without locking, and returns the same one
     * afterwards.
     */
    public static IoTBioManager getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        sInstance = new IoTBioManager();
        return sInstance;
    }

    public synchronized void init(Context context) {
        // Keeps the application context rather than the one passed in, so an Activity handed to
        // init is not held by this singleton.
        mContext = context.getApplicationContext();
        //加载so
        BifrostLoadLibraryFactory.getInstance().loadLibrary();
        BifrostEnvUtils.setContext(mContext);
        TransportEnvUtil.setContext(mContext);
    }


    /**
     * Returns false both when activation reports failure and when it throws. The exception is only
     * logged.
     */
    public synchronized boolean activeLiteRpc(BifrostActivateInfo info) {
        BifrostActivateService rpcService = BifrostActivateServiceFactory.getInstance();
        boolean ret = false;
        try {
            ret = rpcService.activate(info);
            AlipayIoTLogger.d(TAG, "activateBifrost activated = " + ret);
        } catch (Exception e) {
            AlipayIoTLogger.e(TAG, "activateBifrost:" + e);
        }
        return ret;
    }

    /**
     * Unlike activeLiteRpc, this method does not catch exceptions from MQTT activation, so they
     * reach the caller.
     */
    public synchronized boolean activeLiteMqtt(MqttActivateInfo info) {
        MqttService mqttService = MqttServiceFactory.getInstance();
        return mqttService.activate(info);
    }

    /**
     * Asks the MQTT service singleton for its current connection state each time; nothing is
     * cached here.
     */
    public boolean isMqttConnected() {
        MqttService mqttService = MqttServiceFactory.getInstance();
        return mqttService.isMqttConnOk();
    }

    /**
     * The headers go onto the invoke context tied to bridgeCallback. sofa-group-name and
     * x-iot-ldc-uid are added only when non-empty. auth-product-key is always added with authPk
     * exactly as given, even if it is null or empty.
     */
    public void setRequestHeaders(String sofaGroupName, String ldcUid, String authPk, Object bridgeCallback) {
        RpcInvokeContext rpcInvokeContext = MpaasRpcServiceFactory.getInstance().getRpcInvokeContext(bridgeCallback);
        if (!TextUtils.isEmpty(sofaGroupName)) {
            rpcInvokeContext.addRequestHeader("sofa-group-name", sofaGroupName);
        }
        if (!TextUtils.isEmpty(ldcUid)) {
            rpcInvokeContext.addRequestHeader("x-iot-ldc-uid", ldcUid);
        }
        rpcInvokeContext.addRequestHeader("auth-product-key", authPk);
    }

    /**
     * Proxy creation is left entirely to the RPC service factory.
     */
    public <T> T getRpcProxy(Class<T> facadeClass) {
        return MpaasRpcServiceFactory.getInstance().getRpcProxy(facadeClass);
    }

    /**
     * Forwards the topic and callback unchanged to the MqttSubscribeService singleton.
     */
    public void subscribeMqttMsg(String topic, MqttMessageCallback<?> cb) {
        MqttSubscribeService.getInstance().subscribeTopic(topic, cb);
    }


}
