/*
 * Connects an app to the device's message service through Android service binding and forwards
 * incoming messages to callbacks registered per message key. Client callbacks live in
 * listCallback. registerInfoMap keeps one binder stub per key, together with the cookie the
 * service returned; 0 means the key is not yet registered with the service. initialize must run
 * first: it stores the context, watches package changes and starts reconnectTask, which retries
 * binding every 150 seconds on the main thread. On connection all pending keys are registered, and
 * on disconnection their cookies are reset so they register again after rebinding.
 */
package com.alipay.iot.sdk.message;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.alipay.iot.sdk.coll.Collection;
import com.alipay.iot.sdk.coll.CollectionAPI;
import com.alipay.iot.sdk.utils.SdkUtils;
import com.alipay.iot.service.message.IMessageComeCallback;
import com.alipay.iot.service.message.IMessageInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageAPIImpl implements MessageAPI {
    private final static String TAG = "sdk_message";
    /**
     * Null whenever the service is not bound; it is set on connect and cleared on disconnect or
     * finallize, and every call that talks to the service checks it.
     */
    private IMessageInterface messageInterface = null;
    private Context context;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * cookieReal holds the value returned by the service's registerMessageNotification; 0 marks a
     * key whose stub still has to be registered.
     */
    static class RegisterInfo {
        public IMessageComeCallback.Stub callback;
        public Integer cookieReal;

        public RegisterInfo(IMessageComeCallback.Stub callback, Integer cookieReal) {
            this.callback = callback;
            this.cookieReal = cookieReal;
        }
    }

    /**
     * Keyed by message key, so each key is registered with the service once, however many client
     * callbacks share it.
     */
    Map<String, RegisterInfo> registerInfoMap = Collections.synchronizedMap(new HashMap<String, RegisterInfo>());

    static class CallbackInfo {
        public CallbackInfo(String key, MessageComeCallback callback) {
            this.key = key;
            this.callback = callback;
        }

        public String key;
        public MessageComeCallback callback;
    }

    /**
     * One key may appear here with several callbacks; saveKeyAndCallback keeps each key and
     * callback pair only once, comparing callbacks by identity.
     */
    List<CallbackInfo> listCallback = Collections.synchronizedList(new ArrayList<CallbackInfo>());



    @Override
    public void initialize(Context context, String isvId) {
        this.context = context;
        checkServiceExist();
        observePackageChanged();
        // Posting puts the first bind attempt on the main thread and starts the periodic retry
        // chain.
        mainHandler.post(reconnectTask);
    }

    @Override
    public void finallize() {
        // Removing the task first stops the retry loop from binding again after teardown.
        mainHandler.removeCallbacks(reconnectTask);
        if (packageReceiver != null) {
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        if (context != null) {
            try {
                // unbindService throws if nothing was bound, for example when the service was
                // never found; the exception is only logged.
                context.unbindService(mServiceConnection);
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
        // Clearing both collections drops every registration, so after a new initialize, callers
        // must register again.
        messageInterface = null;
        registerInfoMap.clear();
        listCallback.clear();
    }

    /**
     * Last result of checkServiceExist; the package receiver compares the old and new values to
     * notice the service appearing.
     */
    boolean msgServiceExist = false;
    private BroadcastReceiver packageReceiver;

    private boolean checkServiceExist() {
        if (context == null) {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setAction("com.alipay.iot.service.message");
        intent.setPackage("com.alipay.iot.service");
        List<ResolveInfo> pkList = pm.queryIntentServices(intent, PackageManager.MATCH_ALL);
        // A null or empty result means no installed service answers this action in that package.
        msgServiceExist = !(pkList == null || pkList.isEmpty());
        Log.d(TAG, "service exist = " + msgServiceExist);

        return msgServiceExist;
    }

    private void observePackageChanged() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addDataScheme("package");
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a change from absent to present triggers an immediate reconnect; a removal
                // just updates the flag.
                boolean existOld = msgServiceExist;
                checkServiceExist();
                // msg service exist flag changed to true,so we need connect service
                if (!existOld && msgServiceExist) {
                    // Removing before posting keeps a single pending reconnectTask, so package
                    // events do not start parallel retry chains.
                    mainHandler.removeCallbacks(reconnectTask);
                    mainHandler.post(reconnectTask);
                }
            }
        };
        context.registerReceiver(packageReceiver, intentFilter);
    }

    @Override
    public boolean reportMessageConsume(String messageId, String messageKey, boolean isSuccess,
                                        String errorCode, String errorDesc) {
        try {
            // When not connected, a reconnect is scheduled and false is returned; the report
            // itself is not kept for later.
            if (messageInterface == null) {
                //消息通道未连接
                mainHandler.removeCallbacks(reconnectTask);
                mainHandler.post(reconnectTask);
                return false;
            } else {
                Log.d(TAG, "reportMessageConsume, messageId = " + messageId +
                        ", success = " + isSuccess + ", errCode = " + errorCode + ", errMsg = " + errorDesc);
                messageInterface.reportMessageConsume(messageId, messageKey, isSuccess, errorCode, errorDesc);
                // True means only that the binder call returned without throwing.
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    @Override
    public void registerMessageNotification(String key, MessageComeCallback callback) {
        if (key == null || callback == null) {
            Log.d(TAG, "key == null || callback == null");
            return;
        }

        // The client callback is stored first, so it is served once the key registers, even if the
        // service is down right now.
        saveKeyAndCallback(key, callback);

        synchronized (registerInfoMap) {
            // A key already in the map keeps its stub and cookie; the existing stub reaches the
            // new callback through listCallback.
            if (!registerInfoMap.containsKey(key)) {
                registerInfoMap.put(key, new RegisterInfo(newCallback(), 0));
                Log.d(TAG, "registerMessageNotification add RegisterInfo");
            } else {
                Log.d(TAG, "registerInfoMap.containsKey");
            }
        }

        // Registers the key now if connected; otherwise a reconnect is scheduled, and
        // onServiceConnected registers it later.
        checkNeedToRegisterCallback();
    }

    @Override
    public void unregisterMessageNotification(String key, MessageComeCallback callback) {
        // Removes only the first matching pair; the key's stub stays registered with the service
        // even when no callbacks remain for it.
        synchronized (listCallback) {
            for (CallbackInfo entry : listCallback) {
                if (key.equals(entry.key) && entry.callback == callback) {
                    listCallback.remove(entry);
                    return;
                }
            }
        }
    }

    private IMessageComeCallback.Stub newCallback() {
        return new IMessageComeCallback.Stub() {
            @Override
            public void onMessageCome(String messageId, String messageKey,
                                      long createTime, String content) throws RemoteException {
                // Runs on a binder thread while holding the listCallback lock; each matching
                // callback is recorded, then invoked. A copy is walked, so a callback may
                // unregister itself.
                synchronized (listCallback) {
                    for (CallbackInfo entry : new ArrayList<CallbackInfo>(listCallback)) {
                        if (messageKey.equals(entry.key)) {
                            // 记录消息过程数据

                            String mdapData = "status=callback_client" + "^messageKey=" + messageKey + "^messageId=" + messageId + "^messageContent=" + content;
                            // Each delivery is recorded as a '^'-separated string of key=value
                            // fields before the client callback runs.
                            Collection.WriteData(CollectionAPI.BizType.COMMON, TAG, TAG, mdapData);
                            // 调用客户端callback
                            entry.callback.onMessageCome(messageId, messageKey, createTime, content);
                        }
                    }
                }
            }
        };
    }

    private void saveKeyAndCallback(String key, MessageComeCallback callback) {
        synchronized (listCallback) {
            for (CallbackInfo entry : listCallback) {
                if (key.equals(entry.key) && entry.callback == callback) {
                    Log.d(TAG, "has register, no need to register again, " + " key = " + key + ", callback = " + callback);
                    return;
                }
            }

            listCallback.add(new CallbackInfo(key, callback));
        }
    }

    private void checkNeedToRegisterCallback() {
        Log.d(TAG, "checkNeedToRegisterCallback");
        // Without a connection nothing is registered now; the scheduled reconnect leads to
        // onServiceConnected, which calls this method again.
        if (messageInterface == null) {
            Log.d(TAG, "configInterface == null");
            mainHandler.removeCallbacks(reconnectTask);
            mainHandler.post(reconnectTask);
            return;
        }
        synchronized (registerInfoMap) {
            for (Map.Entry<String, RegisterInfo> entry : registerInfoMap.entrySet()) {
                String key = entry.getKey();
                RegisterInfo registerInfo = entry.getValue();

                // Skips keys already registered in this connection, so repeated calls never
                // register a key twice.
                if (registerInfo.cookieReal != 0) {
                    Log.d(TAG, "registerInfo.cookieReal != 0");
                    continue;
                }
                try {
                    // If this call throws, cookieReal stays 0 and the key is tried again on the
                    // next call.
                    registerInfo.cookieReal = messageInterface.registerMessageNotification(key, registerInfo.callback);
                    Log.d(TAG, "registerMessageNotification registerInfo.cookieReal = " + registerInfo.cookieReal);
                } catch (Exception e) {
                    Log.d(TAG, "Exception = " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    // 监听 service 的连接和断开
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            messageInterface = IMessageInterface.Stub.asInterface(service);
            checkNeedToRegisterCallback();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            messageInterface = null;
            // Resetting every cookie to 0 makes checkNeedToRegisterCallback register all keys
            // again once the next connection arrives.
            synchronized (registerInfoMap) {
                for (Map.Entry<String, RegisterInfo> entry : registerInfoMap.entrySet()) {
                    RegisterInfo registerInfo = entry.getValue();
                    registerInfo.cookieReal = 0;
                }
            }
            // Rebinding starts at once instead of waiting up to 150 seconds for reconnectTask.
            bindConfigService();
        }
    };

    // 绑定service
    private void bindConfigService() {
        // Returns early while connected, so reconnectTask runs then do nothing.
        if (messageInterface != null) {
            return;
        }

        // The package query and bindService run on the shared SdkUtils thread pool, off the main
        // thread.
        SdkUtils.threadPool.execute(new Runnable(){
            @Override
            public void run() {
                // Does nothing if the service is not installed; the package receiver or the next
                // reconnectTask run tries again.
                if (!checkServiceExist()) {
                    return;
                }
                Log.d(TAG, "bindConfigService");
                Intent intent = new Intent();
                intent.setAction("com.alipay.iot.service.message");
                intent.setPackage("com.alipay.iot.service");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            // Reposts itself before binding, so it keeps running every 150000 ms (150 s) until
            // finallize or a removeCallbacks call removes it.
            mainHandler.postDelayed(reconnectTask, 150000);
            bindConfigService();
        }
    };
}
