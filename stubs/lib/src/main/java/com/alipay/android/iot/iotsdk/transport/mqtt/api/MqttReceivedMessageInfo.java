// Stand-in of MqttReceivedMessageInfo from the vendor's MQTT transport library.
package com.alipay.android.iot.iotsdk.transport.mqtt.api;

/**
 * A received message and the topic it came on.
 */
public class MqttReceivedMessageInfo<T> {

    private String topic;

    private T message;

    public MqttReceivedMessageInfo(String topic, T message) {
        this.topic = topic;
        this.message = message;
    }

    public String getTopic() {
        return topic;
    }

    public T getMessage() {
        return message;
    }
}
