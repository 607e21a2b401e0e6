package com.alipay.iot.sdk.sound;

public interface FetchSoundBankCallback {
    /**
     * Runs on the main thread; bank is null when the fetch failed.
     */
    void Finished(SoundBank bank);
}
