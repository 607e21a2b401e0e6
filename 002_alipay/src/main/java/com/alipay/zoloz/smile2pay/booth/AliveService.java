/*
 * A bound Android service that only hands out a binder: onCreate wraps a plain Handler in a
 * Messenger, onBind returns that Messenger's binder to each client, and onDestroy drops the
 * reference.
 */
package com.alipay.zoloz.smile2pay.booth;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.support.annotation.Nullable;

import com.alipay.iot.bpaas.api.log.Log;

public class AliveService extends Service{
    private static final String TAG = "Alive";

    private Messenger messenger;

    @Override
    public void onCreate(){
        super.onCreate();

        Log.d(TAG, "onCreate()");
        // new Handler() uses the looper of the thread running onCreate, which is the service's
        // main thread; the base Handler does nothing with incoming messages, so clients get a live
        // binder but nothing is processed.
        messenger = new Messenger(new Handler());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent){
        IBinder ret = messenger.getBinder();
        Log.d(TAG, "onBind() : intent=" + intent + ", ret=" + ret);
        return ret;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        Log.d(TAG, "onCreate()");
        messenger = null;
    }
}
