package com.alipay.zoloz.smile2pay.feature;

interface IFeatureCallback {

    /**
     * "result" Boolean, and on failure "featureResult" FeatureResult.
     */
    void onResponse(in Map response);

    void onEvent(int code, String message);
}
