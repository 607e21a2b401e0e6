package com.alipay.iot.sdk.app;

import java.util.List;

/**
 * Receives the current mini-program list. Called in this process only, never across a binder.
 */
public interface TinyAppHandleCallback {

    void onTinyAppUpdated(List<TinyAppAPI.TinyAppInfo> tinyAppInfos);
}
