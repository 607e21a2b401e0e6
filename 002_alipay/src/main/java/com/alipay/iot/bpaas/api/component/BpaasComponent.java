/*
 * Abstract contract every component follows: start and stop a service for an app and product code
 * with a parameter map, and expose and remove a hosted view.
 */
package com.alipay.iot.bpaas.api.component;

import android.view.ViewGroup;

import com.alipay.iot.bpaas.api.service.BPaaSCallback;

import java.util.Map;

public abstract class BpaasComponent {
    protected String TAG = this.getClass().getSimpleName();

    public abstract void startService(String appId, String productCode, Map<String, Object> params, BPaaSCallback callback);

    public abstract void stopService(String appId, String productCode, Map<String, Object> params);

    public abstract ViewGroup getView();

    public abstract void removeView();
}
