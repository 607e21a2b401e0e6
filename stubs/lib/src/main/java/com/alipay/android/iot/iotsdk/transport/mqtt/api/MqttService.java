// Stand-in of MqttService from the vendor's MQTT transport library.
package com.alipay.android.iot.iotsdk.transport.mqtt.api;

/**
 * The MQTT channel. Payloads are raw bytes; topics are complete (no format left in them).
 */
public interface MqttService {
    boolean activate(MqttActivateInfo info);

    boolean isMqttConnOk();

    boolean subscribe(String topic, MqttMessageCallback<byte[]> callback);

    MqttPublishResultInfo publish(String topic, String routerId, byte[] payload, int qos);
}
