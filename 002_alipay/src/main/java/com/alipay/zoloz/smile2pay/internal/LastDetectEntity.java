/*
 * Holds the zimId, parameters and callback of the last detection so it can be started again.
 */
package com.alipay.zoloz.smile2pay.internal;

import com.alipay.zoloz.smile2pay.detect.DetectCallback;

import java.util.Map;

/**
 * The detection ZolozImpl replays after a reconnect (started with only_detect_entry=true).
 */
final class LastDetectEntity {

    String zimId;

    Map<String, Object> params;

    DetectCallback detectCallback;

    @Override
    public String toString() {
        // Only the parameter keys are printed, not their values.
        return "LastDetectEntity{" +
                "zimId='" + zimId + '\'' +
                ", params=" + (null == params ? null : params.keySet()) +
                ", detectCallback=" + detectCallback +
                '}';
    }
}
