package com.alipay.iot.sdk.utility;

import com.alipay.iot.sdk.IoTAPI;

public interface UtilityAPI extends IoTAPI {
    /**
     * The network time from the service, or 0 when it could not be read.
     */
    long GetNtpTime();
}
