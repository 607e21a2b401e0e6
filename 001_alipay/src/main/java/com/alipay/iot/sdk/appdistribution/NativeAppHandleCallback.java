/*
 * Base for native-app callbacks. Extending the remote interface's Stub lets
 * registerNativeAppHandleCallback pass instances across the binder, and subclasses supply both
 * handlers.
 */
package com.alipay.iot.sdk.appdistribution;

import com.alipay.iot.api.appdistribution.INativeAppHandleCallback;
import com.alipay.iot.api.pojo.DownloadResult;
import com.alipay.iot.api.pojo.NativeAppInfo;

import java.util.List;

public abstract class NativeAppHandleCallback extends INativeAppHandleCallback.Stub {

    @Override
    public abstract void onNativeAppUpdated(List<NativeAppInfo> list);

    @Override
    public abstract void onDownloadStateChanged(DownloadResult downloadResult);
}
