/*
 * Reports the result of init: onSuccess when it works, or onFail with an error code string.
 */
package com.alipay.iot.bpaas.api;

public interface BPaaSInitCallback {
    void onSuccess();
    void onFail(String reason);
}
