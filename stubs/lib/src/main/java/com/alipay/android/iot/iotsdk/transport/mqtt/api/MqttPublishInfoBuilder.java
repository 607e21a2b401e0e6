// Stand-in of MqttPublishInfoBuilder from the vendor's MQTT transport library.
package com.alipay.android.iot.iotsdk.transport.mqtt.api;

/**
 * The payload and QoS of a message to publish.
 */
public class MqttPublishInfoBuilder<T> {

    private T payload;

    private int qos;

    public void setPayload(T payload) {
        this.payload = payload;
    }

    public T getPayload() {
        return payload;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }

    public int getQos() {
        return qos;
    }
}
