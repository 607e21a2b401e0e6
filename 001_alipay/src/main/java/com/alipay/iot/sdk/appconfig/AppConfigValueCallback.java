/*
 * Receives pushed app config results: the config string, or an error code with its message.
 */
package com.alipay.iot.sdk.appconfig;

public interface AppConfigValueCallback {
   public void onValueUpdate(String requestId, String jsonGroup);
   public void onValueFailed(String code, String msg);

}
