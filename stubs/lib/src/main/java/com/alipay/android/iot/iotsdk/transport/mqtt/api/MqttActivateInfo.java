// Stand-in of MqttActivateInfo from the vendor's MQTT transport library.
package com.alipay.android.iot.iotsdk.transport.mqtt.api;

/**
 * What an app passes to activate the MQTT channel: the host and port of the MQTT broker, reached
 * over plain TCP.
 */
public class MqttActivateInfo {

    private final String host;

    private final int port;

    public MqttActivateInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
