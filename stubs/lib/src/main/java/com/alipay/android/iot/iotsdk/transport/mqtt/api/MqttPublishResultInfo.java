// Stand-in of MqttPublishResultInfo from the vendor's MQTT transport library.
package com.alipay.android.iot.iotsdk.transport.mqtt.api;

/**
 * The outcome of one publish.
 */
public class MqttPublishResultInfo {

    private boolean success;

    private String message;

    public MqttPublishResultInfo(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    @Override
    public String toString() {
        return "MqttPublishResultInfo{success=" + success + ", message='" + message + "'}";
    }
}
