package com.alipay.iot.sdk.appdistribution;

import com.alipay.iot.api.appdistribution.ITinyAppHandleCallback;
import com.alipay.iot.api.pojo.TinyAppInfo;

import java.util.List;

/**
 * Being a Binder stub, an instance is handed to the service, which calls onTinyAppUpdated through
 * it when the mini-program list changes.
 */
public abstract class TinyAppHandleCallback extends ITinyAppHandleCallback.Stub {

    @Override
    public abstract void onTinyAppUpdated(List<TinyAppInfo> list);
}
