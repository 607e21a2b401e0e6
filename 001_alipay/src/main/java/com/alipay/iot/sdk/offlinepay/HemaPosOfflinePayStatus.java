/*
 * Maps a POS payment reply, made of a return code and a JSON body, onto one of three outcomes:
 * success, failure or unknown.
 */
package com.alipay.iot.sdk.offlinepay;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 支付结果状态枚举
 */
public enum HemaPosOfflinePayStatus {
    RV_SUCCESS(0),  // 成功	
    RV_FAILED(1),	// 失败
    RV_UNKNOWN(99),   //未知状态
    ;

    private int code;

    HemaPosOfflinePayStatus(int code) {
        this.code = code;
    }

    /**
     *
     * @param resultCode 结果code
     * @param resultString 结果string
     */
    public static HemaPosOfflinePayStatus valueOf(int resultCode, String resultString) {
        // Code 0 defers to the body's resultcode field, code 10 is a failure whatever the body
        // says, and every other code is unknown.
        switch (resultCode) {
            case 0: {
                // Example: valueOf(0, {"resultcode":"FAIL"}) returns RV_FAILED, while a body
                // without resultcode reads as an empty string and yields RV_UNKNOWN.
                try {
                    JSONObject resObj = new JSONObject(resultString);
                    if (TextUtils.equals(resObj.optString("resultcode"), "SUCCESS")) {

                        return RV_SUCCESS;

                    } else if (TextUtils.equals(resObj.optString("resultcode"), "FAIL")) {

                        return RV_FAILED;

                    } else {

                        return RV_UNKNOWN;

                    }

                } catch (Throwable t) {
                    // A null or non-JSON body throws here and ends in RV_UNKNOWN instead of
                    // propagating.
                    t.printStackTrace();
                }
                return RV_UNKNOWN;

            }
            case 10: {
                return RV_FAILED;
            }
            default:
                return RV_UNKNOWN;
        }

    }
}
