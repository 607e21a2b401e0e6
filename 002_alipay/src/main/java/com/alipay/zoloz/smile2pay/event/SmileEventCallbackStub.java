package com.alipay.zoloz.smile2pay.event;

import com.alipay.iot.bpaas.api.log.Log;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The binder handed to the host once per connection. It keeps the app's listeners and passes
 * every event on to each of them, on the binder thread.
 */
public class SmileEventCallbackStub extends ISmileEventCallback.Stub {

    private static final String TAG = "SmileEvent";

    private final CopyOnWriteArrayList<SmileEventCallback> mCallbacks = new CopyOnWriteArrayList<SmileEventCallback>();

    /**
     * Returns false if the listener is registered already.
     */
    public boolean register(SmileEventCallback callback) {
        return mCallbacks.addIfAbsent(callback);
    }

    public boolean unregister(SmileEventCallback callback) {
        return mCallbacks.remove(callback);
    }

    public boolean isEmpty() {
        return mCallbacks.isEmpty();
    }

    @Override
    public void onEvent(int eventCode, Map extInfo) {
        Log.d(TAG, getClass().getSimpleName() + ".onEvent(): eventCode=" + eventCode
                + ", extInfo=" + extInfo + ", listeners=" + mCallbacks.size());
        for (SmileEventCallback callback : mCallbacks) {
            try {
                callback.onEvent(eventCode, extInfo);
            } catch (Throwable e) {
                Log.w(TAG, e);
            }
        }
    }
}
