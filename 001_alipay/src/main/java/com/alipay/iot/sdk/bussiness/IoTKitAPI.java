package com.alipay.iot.sdk.bussiness;

import com.alipay.iot.sdk.IoTAPI;

/**
 * Events of the kit service: bind, unbind and trade.
 */
public interface IoTKitAPI extends IoTAPI {
    /**
     * False when the kit service is not installed or already connected.
     */
    boolean startIoTKit(IoTKitEventListener listener);

    void stopIoTKit();
}
