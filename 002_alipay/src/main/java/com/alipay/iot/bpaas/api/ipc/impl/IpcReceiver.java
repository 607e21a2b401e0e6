package com.alipay.iot.bpaas.api.ipc.impl;

import android.os.Bundle;

import com.alipay.iot.bpaas.api.IBPaaSReceiver;
import com.alipay.iot.bpaas.api.app.Const;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.manager.SubscriberManager;

/**
 * Handed to the host as "__receiver__" by the "connect" call. The host pushes topic events
 * through it as {__type__: TYPE_EVENT, __topic__, __data__, __extra__}; they go to the
 * subscribers on the binder thread.
 */
public class IpcReceiver extends IBPaaSReceiver.Stub {

    private static final String TAG = "IpcReceiver";

    @Override
    public void call(Bundle bundle) {
        if (bundle == null) {
            Log.w(TAG, "call ignore, bundle null");
            return;
        }
        CallType type = CallType.get(bundle.getInt(Const.KEY_TYPE));
        if (type == CallType.TYPE_EVENT) {
            SubscriberManager.getInstance().push(bundle.getString(Const.KEY_TOPIC),
                    bundle.getString(Const.KEY_DATA), bundle.getBundle(Const.KEY_EXTRA));
        } else {
            Log.w(TAG, "call ignore, type=" + type);
        }
    }
}
