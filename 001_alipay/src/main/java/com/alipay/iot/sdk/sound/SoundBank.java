/*
 * Declares what can be done with one fetched sound bank: play an event with or without a parameter
 * string, stop, list events and count an event's parameters.
 */
package com.alipay.iot.sdk.sound;

import com.alipay.iot.sdk.internal.annotation.IoTTargetApi;

import java.util.List;

public interface SoundBank {
    @IoTTargetApi(minServiceVersion = "2.2.1")
    public boolean play(String eventName);

    @IoTTargetApi(minServiceVersion = "2.2.1")
    public boolean play(String eventName, String params);

    @IoTTargetApi(minServiceVersion = "2.2.1")
    public void stop();

    @IoTTargetApi(minServiceVersion = "2.2.1")
    public List<String> getEventList();

    @IoTTargetApi(minServiceVersion = "2.2.1")
    public int getEventParamNumber(String eventName);
}
