// Stand-in of MqttActivateInfo from the vendor's MQTT transport library.
package com.alipay.android.iot.iotsdk.transport.mqtt.api;

/**
 * What an app passes to activate the MQTT channel. Holds nothing yet.
 */
public class MqttActivateInfo {
}
