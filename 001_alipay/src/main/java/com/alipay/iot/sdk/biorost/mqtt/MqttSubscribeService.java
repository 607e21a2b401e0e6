package com.alipay.iot.sdk.biorost.mqtt;

import com.alipay.android.iot.iotsdk.transport.mqtt.api.MqttMessageCallback;
import com.alipay.android.iot.iotsdk.transport.mqtt.api.MqttReceivedMessageInfo;
import com.alipay.android.iot.iotsdk.transport.mqtt.api.MqttServiceFactory;
import com.alipay.android.iot.iotsdk.transport.schema.ResDeliverNotify;
import com.alipay.iot.sdk.biorost.BioRpcConfig;
import com.alipay.iot.sdk.utils.AlipayIoTLogger;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Subscribes MQTT topics for the SDK. Topic formats carry two %s, filled with the app id and the
 * device id the MQTT channel connects with, e.g. "%s/%s/resdeliver/notify" becomes
 * "IoTSvcStd_Component_A/<deviceId>/resdeliver/notify". Payloads arrive as protobuf bytes and are
 * parsed for the callback's message type.
 */
public class MqttSubscribeService {
    private static final String TAG = "MqttSubscribeService";

    private static final MqttSubscribeService sInstance = new MqttSubscribeService();

    /**
     * Receives resource delivery notifications. The message is null when the payload does not
     * parse.
     */
    public static abstract class ResDeliverNotifyCallback implements MqttMessageCallback<ResDeliverNotify.ResDeliverNotification> {
        @Override
        public abstract void onReceivedessage(MqttReceivedMessageInfo<ResDeliverNotify.ResDeliverNotification> mqttReceivedMessageInfo);
    }

    public static MqttSubscribeService getInstance() {
        return sInstance;
    }

    static String formatTopic(String topicFormat) {
        BioRpcConfig.BioAppInfoCallbackImpl appInfo = new BioRpcConfig.BioAppInfoCallbackImpl();
        return String.format(topicFormat, appInfo.getAppId(), appInfo.getDeviceId());
    }

    /**
     * Returns false when the MQTT channel refuses the subscription. Only ResDeliverNotifyCallback
     * is a known message type; messages for any other callback are logged and dropped.
     */
    public boolean subscribeTopic(String topicFormat, final MqttMessageCallback<?> callback) {
        String topic = formatTopic(topicFormat);
        AlipayIoTLogger.i(TAG, "subscribeTopic: " + topic);
        return MqttServiceFactory.getInstance().subscribe(topic, new MqttMessageCallback<byte[]>() {
            @Override
            public void onReceivedessage(MqttReceivedMessageInfo<byte[]> messageInfo) {
                if (!(callback instanceof ResDeliverNotifyCallback)) {
                    AlipayIoTLogger.e(TAG, "no message type for topic " + messageInfo.getTopic());
                    return;
                }
                ResDeliverNotify.ResDeliverNotification message = null;
                try {
                    message = ResDeliverNotify.ResDeliverNotification.parseFrom(messageInfo.getMessage());
                } catch (InvalidProtocolBufferException e) {
                    AlipayIoTLogger.e(TAG, "parse failed: " + e.getMessage());
                }
                ((ResDeliverNotifyCallback) callback).onReceivedessage(
                        new MqttReceivedMessageInfo<ResDeliverNotify.ResDeliverNotification>(messageInfo.getTopic(), message));
            }
        });
    }
}
