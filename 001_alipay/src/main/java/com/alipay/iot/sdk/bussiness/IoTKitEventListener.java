package com.alipay.iot.sdk.bussiness;

import java.util.Map;

/**
 * Bind and unbind come with an empty map; trade with the trade's fields.
 */
public interface IoTKitEventListener {
    void onKitEvent(IoTKitEvent event, Map<String, String> params);
}
