// Stand-in of MqttMessageCallback from the vendor's MQTT transport library.
package com.alipay.android.iot.iotsdk.transport.mqtt.api;

/**
 * Receives the messages of a subscribed topic.
 */
public interface MqttMessageCallback<T> {
    void onReceivedessage(MqttReceivedMessageInfo<T> messageInfo);
}
