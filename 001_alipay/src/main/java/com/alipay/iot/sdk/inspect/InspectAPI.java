package com.alipay.iot.sdk.inspect;

import com.alipay.iot.sdk.IoTAPI;

public interface InspectAPI extends IoTAPI {
    /**
     * callback is told when the device asks for an inspection of bizcode.
     */
    void registerCallback(String bizcode, InspectCallback callback);

    /**
     * Reports the bean's readable fields as the inspection result of bizcode.
     */
    void report(String bizcode, Object bean);
}
