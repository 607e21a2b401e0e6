/*
 * Binds to a separate configuration service over Android IPC and adapts its callbacks to the SDK's
 * listener types. initialize keeps the context, checks whether the service resolves, watches
 * package changes and starts a main-thread task that retries binding every minute while no
 * connection exists. Reads go out under an increasing id that maps back to the caller's callback.
 * Change listeners are kept locally per key, while the service sees one remote callback per key,
 * registered whenever a connection is up and registered again after a reconnect. finallize stops
 * the retry task, unbinds and clears all state.
 */
package com.alipay.iot.sdk.config;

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

import com.alipay.iot.sdk.utils.SdkUtils;
import com.alipay.iot.service.config.IConfigChangedCallback;
import com.alipay.iot.service.config.IConfigInterface;
import com.alipay.iot.service.config.IGetConfigCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ConfigAPIImpl implements ConfigAPI {


    private static final String TAG = "sdk_config";

    /**
     * Set on connect and cleared on disconnect or finallize; the methods below take null to mean
     * no service is bound.
     */
    private IConfigInterface configInterface = null;
    private Context context;
    /**
     * Tied to the main looper, so the reconnect task and its delays run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Pairs the one remote stub for a key with the cookie the service returned for it; a cookie of
     * 0 means the key is not registered on the current connection.
     */
    static class RegisterInfo{
        IConfigChangedCallback.Stub callback;
        Integer cookieReal;

        public RegisterInfo(IConfigChangedCallback.Stub callback, Integer cookieReal){
            this.callback = callback;
            this.cookieReal = cookieReal;
        }
    }

    /**
     * Key：用户配置的key
     * Value：注册返回的cookie
     */
    Map<String, RegisterInfo> registerInfoMap = Collections.synchronizedMap(new HashMap<String, RegisterInfo>());

    static class CallbackInfo{
        public String key;
        public ConfigValueChangedCallback callback;
        public CallbackInfo(String key, ConfigValueChangedCallback callback){
            this.key = key;
            this.callback = callback;
        }
    }
    /**
     * Local listeners as key and listener pairs; saveKeyAndCallback keeps out a second entry with
     * the same key and the very same listener instance.
     */
    List<CallbackInfo> listCallback = Collections.synchronizedList(new ArrayList<CallbackInfo>());

    /**
     * Pending reads by request id; an entry leaves when its result arrives or when cancelGetValue
     * removes it.
     */
    Map<Integer, GetConfigCallback> mapGetValueCallback = Collections.synchronizedMap(new HashMap<Integer, GetConfigCallback>());

    /**
     * Advanced atomically, so two getValue calls never share an id.
     */
    final AtomicInteger getValueCallbackId = new AtomicInteger();

    @Override
    public void initialize(Context context, String isvId) {
        Log.d(TAG, "context == " + context + "， isvId = " + isvId);
        if(context == null){
            Log.d(TAG, "context == null");
        }
        this.context = context;

        // Runs before the package receiver exists, so configServiceExist already holds a baseline
        // the receiver can compare against.
        checkServiceExist();
        // The null check keeps a repeated initialize from registering a second receiver.
        if(packageReceiver == null){
            observePackageChanged();
        }

        // The first attempt runs at once on the main thread; the task then reposts itself.
        mainHandler.post(reconnectTask);
        Log.d(TAG, "post reconnectTask");
    }

    @Override
    public void finallize() {
        Log.d(TAG, "remove reconnectTask");
        // 清除定时器
        mainHandler.removeCallbacks(reconnectTask);
        if(packageReceiver != null){
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        // A bind still pending, or lost and waiting to reconnect, is bound too.
        if(context != null){
            try{
                context.unbindService(mServiceConnection);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        configInterface = null;
        registerInfoMap.clear();
        listCallback.clear();
        mapGetValueCallback.clear();
    }

    /**
     * Last result of checkServiceExist; the package receiver reads it before rechecking to spot
     * the change from absent to present.
     */
    boolean configServiceExist = false;
    private BroadcastReceiver packageReceiver;
    private boolean checkServiceExist(){
        if(context == null){
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        if(packageManager == null){
            return false;
        }
        Intent intent = new Intent();
        intent.setAction("com.alipay.iot.service.config");
        intent.setPackage("com.alipay.iot.service");

        // Same intent as bindConfigService builds; any match counts as present.
        List<ResolveInfo> pkList = packageManager.queryIntentServices(intent, PackageManager.MATCH_ALL);
        configServiceExist = (pkList != null && !pkList.isEmpty());
        Log.d(TAG, "service exist = " + configServiceExist);
        return configServiceExist;
    }
    private void observePackageChanged(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addDataScheme("package");
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean serviceExistedBefore = configServiceExist;

                checkServiceExist();
                // Only the change from absent to present binds at once; removing the pending task
                // first leaves a single copy queued.
                if(!serviceExistedBefore && configServiceExist){
                    mainHandler.removeCallbacks(reconnectTask);
                    mainHandler.post(reconnectTask);
                }
            }
        };
        context.registerReceiver(packageReceiver, intentFilter);
    }


    @Override
    public boolean getValue(final String key, GetConfigCallback callback) {
        try {
            // Without a connection no request is made and the callback is never called; a bind
            // attempt is scheduled instead.
            if (configInterface == null) {
                mainHandler.removeCallbacks(reconnectTask);
                mainHandler.post(reconnectTask);
                return false;
            }
            // Ids start at 1 and are captured by the stub, so each result finds its own callback
            // even with several reads of one key in flight.
            final Integer id = getValueCallbackId.incrementAndGet();
            mapGetValueCallback.put(id, callback);
            configInterface.getValue(key, new IGetConfigCallback.Stub() {
                @Override
                public void onConfigCome(boolean success, String key, String value) throws RemoteException {
                    // A null lookup means cancelGetValue ran first, so the result is dropped.
                    GetConfigCallback callback = mapGetValueCallback.get(id);
                    if(callback != null){
                        callback.onGetValue(success, key, value);
                    }
                    mapGetValueCallback.remove(id);
                }
            });
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void cancelGetValue(GetConfigCallback callback) {
        Set<Map.Entry<Integer, GetConfigCallback>> entries = mapGetValueCallback.entrySet();
        // Iterating a synchronized map's entry set needs the map's own lock. Matching is by
        // identity, so every pending read that uses this callback instance is cancelled.
        synchronized (mapGetValueCallback){
            Iterator<Map.Entry<Integer, GetConfigCallback>> iterator = entries.iterator();
            while (iterator.hasNext()){
                if(iterator.next().getValue() == callback){
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void registerValueChangedNotification(String key, ConfigValueChangedCallback callback) {
        if(key == null || callback == null){
            Log.d(TAG, "key == null || callback == null");
            return;
        }
        Log.d(TAG, "registerValueChangedNotification,  key = " + key + ", callback = " + callback);

        saveKeyAndCallback(key, callback);

        synchronized (registerInfoMap){
            // One remote stub per key: later listeners of the same key reuse it, since it fans out
            // to all local listeners of that key.
            if(!registerInfoMap.containsKey(key)){
                registerInfoMap.put(key, new RegisterInfo(newCallback(), 0));
                Log.d(TAG, "registerInfoMap.put,  key = " + key);
            }
        }
        // Registers each key whose cookie is 0 now, or schedules a bind if there is no connection
        // yet.
        checkNeedToRegisterCallback();
    }

    @Override
    public void unregisterValueChangedNotification(String key, ConfigValueChangedCallback callback) {
        synchronized (listCallback){
            Iterator<CallbackInfo> iterator = listCallback.iterator();
            while (iterator.hasNext()) {
                CallbackInfo entry = iterator.next();
                // Only the local entry goes, and only the first match; the key's remote
                // registration stays, so later changes still arrive and reach no listener.
                // Returning right after the removal stops the iterator from moving over the
                // changed list.
                if(key.equals(entry.key) && entry.callback == callback) {
                    listCallback.remove(entry);
                    return;
                }
            }
        }
    }


    /**
     * Sends a change to every local listener of that key. Listeners run while the listCallback
     * lock is held, over a copy of the list, so a listener may unregister itself.
     */
    private IConfigChangedCallback.Stub newCallback() {
        return new IConfigChangedCallback.Stub() {
            @Override
            public void onConfigChanged(String key, String value) throws RemoteException {
                synchronized (listCallback){
                    for(CallbackInfo entry : new ArrayList<CallbackInfo>(listCallback)){
                        if(key.equals(entry.key)) {
                            entry.callback.onValueChanged(key, value);
                            Log.d(TAG, "onValueChanged key = " + key + ", value = " + value);
                        }
                    }
                }
            }
        };
    }

    private void saveKeyAndCallback(String key, ConfigValueChangedCallback callback){
        synchronized (listCallback){
            Iterator<CallbackInfo> iterator = listCallback.iterator();
            while (iterator.hasNext()) {
                CallbackInfo entry = iterator.next();
                // Identity match: the same listener object twice for a key is ignored, but two
                // distinct listener objects are both kept.
                if(key.equals(entry.key) && entry.callback == callback){
                    Log.d(TAG, "callback exist");
                    return;
                }
            }
            Log.d(TAG, "saveKeyAndCallback");
            listCallback.add(new CallbackInfo(key, callback));
        }
    }

    /**
     * 判断有没有广泛注册configInterface
     */
    private void checkNeedToRegisterCallback(){
        if(configInterface == null){
            Log.d(TAG, "configInterface == null");

            // 尝试bind
            mainHandler.removeCallbacks(reconnectTask);
            mainHandler.post(reconnectTask);

            return;
        }

        synchronized (registerInfoMap){
            Iterator<Map.Entry<String, RegisterInfo>> iterator = registerInfoMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, RegisterInfo> entry = iterator.next();
                String key = entry.getKey();
                RegisterInfo registerInfo = entry.getValue();
                // A non-zero cookie means registered on this connection; skipping it avoids a
                // second registration.
                if(registerInfo.cookieReal != 0){
                    Log.d(TAG, "registerInfo.cookieReal != 0");
                    continue;
                }
                try {
                    // A returned 0 or a RemoteException leaves the cookie at 0, so the key is
                    // tried again on the next pass, such as the next register call or reconnect.
                    registerInfo.cookieReal = configInterface.registerValueChangedNotification(key, registerInfo.callback);
                    Log.d(TAG, "registerValueChangedNotification cookieReal=" + registerInfo.cookieReal
                            + ", key = " + key + ", callback = " + registerInfo.callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 设置回调
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            configInterface = IConfigInterface.Stub.asInterface(service);
            // Registers every key added while disconnected.
            checkNeedToRegisterCallback();
        }
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            configInterface = null;

            synchronized (registerInfoMap){
                for(Map.Entry<String, RegisterInfo> entry: registerInfoMap.entrySet()){
                    // Cookies belong to the lost connection; zeroing them makes onServiceConnected
                    // register every key again.
                    entry.getValue().cookieReal = 0;
                }
            }

            // configInterface is already null here, so the early return in bindConfigService does
            // not apply.
            bindConfigService();
        }
    };

    private void bindConfigService(){
        if(configInterface != null){
            return;
        }
        // The package query and bindService run on the SDK pool rather than on the caller's
        // thread, which is often the main thread.
        SdkUtils.threadPool.execute(new Runnable() {

            @Override
            public void run() {
                // Rechecked each time, so no bind is tried while the service package is absent;
                // the package receiver restarts the task when it appears.
                if (!checkServiceExist()) {
                    return;
                }
                Log.d(TAG, "bindConfigService， context = " + context);
                Intent intent = new Intent();
                intent.setAction("com.alipay.iot.service.config");
                intent.setPackage("com.alipay.iot.service");
                try{
                    // Every bind uses mServiceConnection, so finallize undoes it with one
                    // unbindService.
                    context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            bindConfigService();
            // Reposts itself every 60,000 ms for the life of the instance, even once connected;
            // then bindConfigService returns at once, and only finallize stops the loop.
            mainHandler.postDelayed(this, 1 * 60 * 1000);
        }
    };
}
