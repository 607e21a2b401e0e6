package com.alipay.iot.sdk.appconfig;

import com.alipay.iot.sdk.IoTAPI;

public interface AppConfigAPI extends IoTAPI {

    /**
     * Sent to the service by ordinal: the order must match the numbers of the service's
     * AppConfigParam.ConfigEventType.
     */
    enum ConfigEventType {
        CONFIG_RECEIVED,
        CONFIG_APPLY_SUCCESS,
        CONFIG_APPLY_FAILED
    }

    /**
     * Asks the service for an app's remote config; the value, and any later update, arrives at
     * callback. Returns the service's result, or -1.
     */
    int getAppConfig(String targetId, String targetVersion, String requestKey, AppConfigValueCallback callback);

    /**
     * Reports what became of a config. Returns the service's result, or -1.
     */
    int reportAppConfigStatus(ConfigEventType eventType, String targetId, String targetVersion,
                              String configKey, String configContent, String message);
}
