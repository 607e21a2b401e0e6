package com.alipay.iot.sdk.voice;

import com.alipay.iot.sdk.IoTAPI;

import java.util.List;

public interface VoiceAPI extends IoTAPI {
    /**
     * The voice events the device can play, or null on failure.
     */
    List<String> getEventList();

    boolean play(String eventName);

    /**
     * Plays eventName with a number spoken in it.
     */
    boolean play(String eventName, String number);

    void stop();
}
