/*
 * Forwards every TinyAppAPI call, plus initialize, finallize and registerReconnect, unchanged to
 * the TinyAPIAdapter singleton and returns its result, so all state and IPC handling live in the
 * adapter.
 */
package com.alipay.iot.sdk.app;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alipay.iot.sdk.adapter.TinyAPIAdapter;

public class TinyAppAPIImpl implements TinyAppAPI {
    private static final String TAG = "TinyApp";


    public TinyAppAPIImpl() {
    }

    @Override
    public int reportTinyAppRunState(@NonNull String appId, @NonNull TinyAppInfo appInfo) {
        // The appId argument fills the interface's targetId slot.
        return TinyAPIAdapter.getInstance().reportTinyAppRunState(appId, appInfo);
    }

    @Override
    public int reportTinyAppRunState(@NonNull String appId, @NonNull TinyAppInfoPro appInfo) {
        return TinyAPIAdapter.getInstance().reportTinyAppRunState(appId, appInfo);
    }

    @Override
    public int registerTinyAppHandleCallback(@NonNull String appId, @NonNull TinyAppHandleCallback callback) {
        return TinyAPIAdapter.getInstance().registerTinyAppHandleCallback(appId, callback);
    }

    @Override
    public int unregisterTinyAppHandle(@NonNull String appId) {
        return TinyAPIAdapter.getInstance().unregisterTinyAppHandle(appId);
    }

    @Override
    public void initialize(Context context, String isvId) {
        // Passes the context and ISV id on; this class keeps neither.
        TinyAPIAdapter.getInstance().initialize(context,isvId);
    }

    @Override
    public void finallize() {
        TinyAPIAdapter.getInstance().finallize();
    }

    /**
     * Not part of TinyAppAPI, so callers need this concrete type to reach it.
     */
    public void registerReconnect() {
        TinyAPIAdapter.getInstance().registerReconnect();
    }

}
