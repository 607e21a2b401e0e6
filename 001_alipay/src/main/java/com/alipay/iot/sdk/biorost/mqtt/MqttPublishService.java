package com.alipay.iot.sdk.biorost.mqtt;

import com.alipay.android.iot.iotsdk.transport.mqtt.api.MqttPublishInfoBuilder;
import com.alipay.android.iot.iotsdk.transport.mqtt.api.MqttPublishResultInfo;
import com.alipay.android.iot.iotsdk.transport.mqtt.api.MqttServiceFactory;
import com.alipay.iot.sdk.utils.AlipayIoTLogger;
import com.google.protobuf.MessageLite;

/**
 * Publishes protobuf messages on the SDK's MQTT channel, on the calling thread. Topic formats are
 * filled as in MqttSubscribeService. routerId is passed on to the channel; callers leave it empty
 * outside the dev environment.
 */
public class MqttPublishService {
    private static final String TAG = "MqttPublishService";

    private static final MqttPublishService sInstance = new MqttPublishService();

    public static MqttPublishService getInstance() {
        return sInstance;
    }

    public void publicMessage(String topicFormat, String routerId, MqttPublishInfoBuilder<?> publishInfoBuilder) {
        MqttPublishResultInfo result = publicMessageWithResult(topicFormat, routerId, publishInfoBuilder);
        AlipayIoTLogger.d(TAG, "publicMessage: " + result);
    }

    /**
     * The payload must be a protobuf message.
     */
    public MqttPublishResultInfo publicMessageWithResult(String topicFormat, String routerId, MqttPublishInfoBuilder<?> publishInfoBuilder) {
        String topic = MqttSubscribeService.formatTopic(topicFormat);
        byte[] payload = ((MessageLite) publishInfoBuilder.getPayload()).toByteArray();
        return MqttServiceFactory.getInstance().publish(topic, routerId, payload, publishInfoBuilder.getQos());
    }
}
