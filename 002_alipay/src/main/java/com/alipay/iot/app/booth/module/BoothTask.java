/*
 * Wraps one BPaaS service request, together with a Context, as a Runnable. The constructor copies
 * the caller's parameters into the task's own map. run() converts that map into a Bundle and
 * starts the service with the stored callback. clear() nulls every reference and empties the map
 * while holding the BoothTask.class lock, which subclasses also hold before they read the
 * callback. bundleToString formats a response Bundle for logging.
 */
package com.alipay.iot.app.booth.module;

import android.content.Context;
import android.os.Bundle;

import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;
import com.alipay.iot.bpaas.api.utils.BPaaSUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BoothTask implements Runnable {
    /**
     * Uses the runtime class name, so subclasses log under their own tag.
     */
    protected String TAG = this.getClass().getSimpleName();

    protected Context context;
    protected IBPaaSApi bPaaSApiImpl;
    protected String appId;
    protected String serviceCode;
    /**
     * Shallow copy of the caller's entries; BpaasBoothView depends on this so each task keeps the
     * commandCode and geometry it had when built.
     */
    protected Map<String, Object> params = new HashMap<String, Object>();
    protected BPaaSCallback callback;

    public BoothTask(Context context, IBPaaSApi api, String appId, String serviceCode, Map<String, Object> params, BPaaSCallback callback) {
        this.context = context;
        this.bPaaSApiImpl = api;
        this.appId = appId;
        this.serviceCode = serviceCode;
        if(params != null) {
            this.params.putAll(params);
        }
        this.callback = callback;
    }

    @Override
    public void run() {
        Log.i(TAG, "[run] bPaaSApiImpl=" + bPaaSApiImpl + ",params=" + params);
        // Once clear() has run, the API is null and run() quietly does nothing.
        if(bPaaSApiImpl != null) {
            bPaaSApiImpl.startService(appId, serviceCode, BPaaSUtils.map2Bundle(params), callback);
        }
    }

    protected void clear() {
        // One lock for all instances, because it is the class object.
        synchronized (BoothTask.class) {
            this.context = null;
            this.bPaaSApiImpl = null;
            this.appId = null;
            this.serviceCode = null;
            this.params.clear();
            this.callback = null;
        }
    }

    /**
     * Example: {n=1, tags=String[]{"a","b"}} is rendered as "{n=1,tags=[a, b]}"; null input
     * returns null.
     */
    protected static String bundleToString(Bundle bundle) {
        if(bundle == null) {
            return null;
        }
        StringBuilder p = new StringBuilder(123)
                .append('{')
        ;

        for(String key : bundle.keySet()) {
            // Anything past the opening brace means a previous entry exists and needs a separating
            // comma.
            if(p.length() > 1) {
                p.append(',');
            }
            Object v = bundle.get(key);
            // A raw array would print as a type and hash code; the List prints its elements.
            if(v instanceof  String[]) {
                // 把String[]转化成List
                v = Arrays.asList((String[]) v);
            }
            p.append(key)
                    .append('=')
                    .append(v);
        }
        p.append('}');
        return p.toString();
    }

}
