/*
 * Holds the activation settings for lite mode: a flag saying whether lite activation is enabled,
 * plus optional Bifrost and MQTT activation details. It is a plain mutable holder with no checks.
 * The two-argument constructor leaves the flag false, and the one-argument constructor leaves both
 * details null. Fields are protected, so subclasses can read and set them directly.
 */
package com.alipay.iot.sdk.lite;

import com.alipay.android.iot.iotsdk.transport.bifrost.api.BifrostActivateInfo;
import com.alipay.android.iot.iotsdk.transport.mqtt.api.MqttActivateInfo;

public class LiteActivateInfo {

    protected boolean liteActiveEnabled;
    // bifrost激活信息
    protected BifrostActivateInfo bifrostActivateInfo;
    // mqtt激活信息
    protected MqttActivateInfo mqttActivateInfo;

    public LiteActivateInfo() {
    }

    public LiteActivateInfo(boolean liteActiveEnabled) {
        this.liteActiveEnabled = liteActiveEnabled;
    }

    public LiteActivateInfo(BifrostActivateInfo bifrostActivateInfo, MqttActivateInfo mqttActivateInfo) {
        this.bifrostActivateInfo = bifrostActivateInfo;
        this.mqttActivateInfo = mqttActivateInfo;
    }

    public boolean isLiteActiveEnabled() {
        return liteActiveEnabled;
    }

    public void setLiteActiveEnabled(boolean liteActiveEnabled) {
        this.liteActiveEnabled = liteActiveEnabled;
    }

    public BifrostActivateInfo getBifrostActivateInfo() {
        return bifrostActivateInfo;
    }

    public void setBifrostActivateInfo(BifrostActivateInfo bifrostActivateInfo) {
        this.bifrostActivateInfo = bifrostActivateInfo;
    }

    public MqttActivateInfo getMqttActivateInfo() {
        return mqttActivateInfo;
    }

    public void setMqttActivateInfo(MqttActivateInfo mqttActivateInfo) {
        this.mqttActivateInfo = mqttActivateInfo;
    }
}
