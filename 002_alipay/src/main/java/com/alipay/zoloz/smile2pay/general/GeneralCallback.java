package com.alipay.zoloz.smile2pay.general;

import com.alipay.iot.bpaas.api.log.Log;

import java.util.Map;

/**
 * Result callback of Zoloz.call and Zoloz.cancel. response() logs and hands the response to
 * onResponse; an exception thrown there is logged and swallowed.
 */
public abstract class GeneralCallback {

    private static final String TAG = "GeneralCallback";

    public final void response(GeneralResponse generalResponse) {
        Log.d(TAG, getClass().getSimpleName() + ".onResponse(): generalResponse=" + generalResponse);
        try {
            onResponse(generalResponse);
        } catch (Throwable e) {
            Log.w(TAG, e);
        }
    }

    public abstract void onResponse(GeneralResponse generalResponse);

    /**
     * Events the host sends while the call runs. The default only logs.
     */
    public void onEvent(Map<String, Object> event) {
        Log.w(TAG, getClass().getSimpleName() + ".onEvent(): event=" + event);
    }
}
