package com.alipay.iot.sdk.appdistribution;

import com.alipay.iot.service.config.IConfigChangedCallback;

/**
 * Being a Binder stub, an instance is handed to the service, which calls onConfigChanged through
 * it when an app-distribution config value changes.
 */
public abstract class DistributionConfigCallback extends IConfigChangedCallback.Stub {

    @Override
    public abstract void onConfigChanged(String key, String value);
}
