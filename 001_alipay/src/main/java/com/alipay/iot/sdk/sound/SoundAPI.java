package com.alipay.iot.sdk.sound;

import com.alipay.iot.sdk.IoTAPI;

public interface SoundAPI extends IoTAPI {
    /**
     * Starts fetching a sound bank; callback gets the bank, or null, when the fetch ends. Returns
     * false when the fetch could not be started.
     */
    boolean fetchSoundBank(String appId, String bankName, FetchSoundBankCallback callback);
}
