package com.alipay.zoloz.smile2pay.verify;

import com.alipay.iot.bpaas.api.log.Log;

/**
 * Result callback of verify, and base of the feature callbacks. response() logs and hands the
 * response to onResponse; an exception thrown there is logged and swallowed.
 */
public abstract class VerifyCallback {

    private static final String TAG = "VerifyCallback";

    public final void response(Smile2PayResponse smile2PayResponse) {
        Log.d(TAG, getClass().getSimpleName() + ".onResponse(): smile2PayResponse=" + smile2PayResponse);
        try {
            onResponse(smile2PayResponse);
        } catch (Throwable e) {
            Log.w(TAG, e);
        }
    }

    public abstract void onResponse(Smile2PayResponse smile2PayResponse);

    /**
     * With ignoreManyCall set, every other pending verify gets this once a held "Z1063" response
     * has been settled, with that held response. The default only logs.
     */
    public void onError(String zimId, Smile2PayResponse smile2PayResponse) {
        Log.w(TAG, getClass().getSimpleName() + ".onError(): zimId=" + zimId
                + ", smile2PayResponse=" + smile2PayResponse);
    }
}
