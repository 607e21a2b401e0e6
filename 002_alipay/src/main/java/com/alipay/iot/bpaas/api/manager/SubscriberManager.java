/*
 * Keeps an in-process registry of event callbacks by topic, hands pushed events to them, and
 * mirrors the subscribed topics to the other side over IPC. subscribe and unsubscribe change the
 * map under its lock and then call syncSubscribeInfo. That sync also runs when the IPC channel
 * connects while an app is inited, and when an app finishes init. Each sync reads the current api
 * and stops early unless it is connected and has an inited app id. It then folds subscribers into
 * one entry per topic and executor, turns them into JSON and sends a "subscribe" request. Nothing
 * is synced until setBPaaSApi has supplied an api, which also registers this manager as IPC and
 * init listener.
 */
package com.alipay.iot.bpaas.api.manager;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.iot.bpaas.api.BPaaSApi;
import com.alipay.iot.bpaas.api.app.AppInfo;
import com.alipay.iot.bpaas.api.ipc.IpcChannel;
import com.alipay.iot.bpaas.api.ipc.IpcListener;
import com.alipay.iot.bpaas.api.ipc.impl.CallType;
import com.alipay.iot.bpaas.api.ipc.impl.IpcCaller;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.EventCallback;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;
import com.alipay.iot.bpaas.api.service.ISubscriberManager;
import com.alipay.iot.bpaas.api.utils.BPaaSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SubscriberManager implements ISubscriberManager, IpcListener, IBPaaSApi.AppInitListener {

    private static final String TAG = BPaaSApi.TAG;

    /**
     * Single process-wide instance, reached only through getInstance because the constructor is
     * private.
     */
    private static final SubscriberManager SUBSCRIBER_MANAGER = new SubscriberManager();

    public static ISubscriberManager getInstance() {
        return SUBSCRIBER_MANAGER;
    }

    /**
     * Written under this object's monitor in setBPaaSApi but read without it in onConnected and
     * syncSubscribeInfo, which each copy it to a local once.
     */
    private IBPaaSApi mBPaaSApi;

    @Override
    public synchronized void setBPaaSApi(IBPaaSApi bPaaSApi) {
        // Setting the same instance again, or null twice, does nothing, so listeners are never
        // registered twice on one api.
        if (mBPaaSApi == bPaaSApi) {
            return;
        }
        // Detach from the old api first so it stops calling back into this manager before the new
        // one is attached.
        if (mBPaaSApi != null) {
            mBPaaSApi.removeIpcListener(this);
            mBPaaSApi.removeAppInitedListener(this);
        }
        mBPaaSApi = bPaaSApi;
        if (bPaaSApi != null) {
            bPaaSApi.addIpcListener(this);
            bPaaSApi.addAppInitedListener(this);
        }
    }

    private SubscriberManager() {
    }

    // topic -> 该topic的订阅者列表
    private final Map<String, List<SubscribeInfo>> mSubscriberMap = new HashMap<>();

    /**
     * One registration; when built by subscribe, executor is never null, and it is "" when extra
     * has no executor.
     */
    private static class SubscribeInfo {

        final String topic;
        final String appId;
        final Bundle extra;
        final EventCallback callback;
        final String executor;

        SubscribeInfo(String topic, String appId, String executor, Bundle extra, EventCallback callback) {
            this.topic = topic;
            this.appId = appId;
            this.extra = extra;
            this.callback = callback;
            this.executor = executor;
        }
    }

    @Override
    public void subscribe(String appId, String topic, Bundle extra, EventCallback callback) {
        if (TextUtils.isEmpty(appId)) {
            Log.w(TAG, "subscribe fail, appId is empty");
            return;
        }
        if (TextUtils.isEmpty(topic)) {
            Log.w(TAG, "subscribe fail, topic is empty");
            return;
        }
        if (callback == null) {
            Log.w(TAG, "subscribe fail, callback is null");
            return;
        }
        String executor;
        // The executor is optional; any failure while reading it is logged and treated as no
        // executor.
        try {
            executor = (extra == null) ? null : extra.getString("bpaasExecutor");
        } catch (Throwable e) {
            Log.w(TAG,"subscribe get executor error", e);
            executor = null;
        }
        // Normalized to "" so the topic:executor key in syncSubscribeInfo reads "pay:" for topic
        // "pay" rather than containing "null".
        if(executor == null) {
            executor = "";
        }
        // Repeated subscriptions by the same appId and topic are all kept, and each one receives
        // every push.
        synchronized (mSubscriberMap) {
            List<SubscribeInfo> subscribers = mSubscriberMap.get(topic);
            if (subscribers == null) {
                subscribers = new ArrayList<>();
                mSubscriberMap.put(topic, subscribers);
            }
            subscribers.add(new SubscribeInfo(topic, appId, executor, extra, callback));
        }
        Log.i(TAG, "subscribe appId=" + appId + "; topic=" + topic + "; executor="+executor);
        // Sync runs after the map lock is released; it takes that lock again itself while reading
        // the map.
        syncSubscribeInfo();
    }

    @Override
    public void unsubscribe(String appId, String topic) {
        if (TextUtils.isEmpty(appId)) {
            Log.w(TAG, "unsubscribe fail, appId is empty");
            return;
        }
        if (TextUtils.isEmpty(topic)) {
            Log.w(TAG, "unsubscribe fail, topic is empty");
            return;
        }
        boolean ret = false;
        synchronized (mSubscriberMap) {
            List<SubscribeInfo> subscribers = mSubscriberMap.get(topic);
            if (subscribers != null) {
                Iterator<SubscribeInfo> iterator = subscribers.iterator();
                // Removes only the first match for this appId, so one of several duplicate
                // registrations stays subscribed.
                while (iterator.hasNext()) {
                    SubscribeInfo subscribeInfo = iterator.next();
                    if (TextUtils.equals(subscribeInfo.appId, appId)) {
                        iterator.remove();
                        ret = true;
                        break;
                    }
                }
            }
            // Dropping the emptied list lets push report "no subscriber" instead of iterating an
            // empty list; when the list was null, the removal changes nothing.
            if (subscribers == null || subscribers.isEmpty()) {
                mSubscriberMap.remove(topic);
            }
        }
        Log.i(TAG, "unsubscribe appId=" + appId + "; topic=" + topic + "; ret=" + ret);
        // A sync is sent only when a registration was actually removed.
        if (ret) {
            syncSubscribeInfo();
        }
    }

    @Override
    public void push(String topic, String data, Bundle extra) {
        if (TextUtils.isEmpty(topic)) {
            Log.w(TAG, "receive push fail, topic is empty");
            return;
        }

        synchronized (mSubscriberMap) {
            List<SubscribeInfo> list = mSubscriberMap.get(topic);
            if (list == null) {
                Log.w(TAG, "receive push fail, no subscriber");
                return;
            }

            // Callbacks run on the pushing thread while the map lock is held. They go through a
            // copy of the list, so a callback that subscribes or unsubscribes this topic on the
            // same thread leaves this push to every subscriber it started with.
            for (SubscribeInfo subscribeInfo : new ArrayList<>(list)) {
                if (subscribeInfo.callback != null) {
                    subscribeInfo.callback.onEvent(topic, data, extra);
                }
            }
            // The size is read after the callbacks ran, so it can differ from the number notified
            // if a callback changed this topic's list.
            Log.w(TAG, "receive push end, size " + list.size());
        }
    }

    @Override
    public void onConnected(IpcChannel ipcChannel) {
        IBPaaSApi api = mBPaaSApi;
        // Without an inited app the sync is skipped here; onInited sends it later in that case.
        if (api == null || api.getInitedAppId() == null) {
            Log.i(TAG, "onConnected channel ignore sync subscribe info " + ipcChannel);
        } else {
            Log.i(TAG, "onConnected channel " + ipcChannel);
            syncSubscribeInfo();
        }
    }

    @Override
    public void onDisconnected(IpcChannel ipcChannel) {
    }

    @Override
    public void onConnectionFailed(IpcChannel ipcChannel) {
    }

    @Override
    public void onInited(AppInfo appInfo) {
        Log.i(TAG, "onInited appId=" + (appInfo == null ? null : appInfo.appId));
        syncSubscribeInfo();
    }

    /**
     * Sends the whole current set of topics each time rather than only the change, so any trigger
     * sends the same full list.
     */
    private void syncSubscribeInfo() {
        final IBPaaSApi api = this.mBPaaSApi;
        if (api == null) {
            Log.w(TAG, "syncSubscribeInfo fail, api null");
            return;
        }
        if (!api.isConnected()) {
            Log.w(TAG, "syncSubscribeInfo fail, not connect");
            return;
        }
        final String appId = api.getInitedAppId();
        if (appId == null) {
            Log.w(TAG, "syncSubscribeInfo fail, appId null");
            return;
        }
        // Size is read outside the lock and serves only as an initial capacity.
        Map<String, SubscribeInfo> exclusiveMap = new HashMap<>(mSubscriberMap.size());
        synchronized (mSubscriberMap) {
            for (List<SubscribeInfo> subscribeInfos : mSubscriberMap.values()) {
                if (subscribeInfos == null) {
                    continue;
                }
                for (SubscribeInfo subscribeInfo : subscribeInfos) {
                    if (subscribeInfo == null) {
                        continue;
                    }
                    String topic = subscribeInfo.topic;
                    String executor = subscribeInfo.executor;
                    // Subscribers that share topic and executor collapse to one entry: two apps
                    // subscribing "pay" with no executor both give key "pay:", and the one
                    // iterated last supplies the extra that is sent.
                    String uniqueKey = topic + ":" + executor;
                    exclusiveMap.put(uniqueKey, subscribeInfo);
                }
            }
        }

        final JSONArray jsonArray = new JSONArray();
        for (SubscribeInfo subscribeInfo : exclusiveMap.values()) {
            // An entry whose extra fails to convert, or any other error inside this block, drops
            // only that entry, and the rest are still sent.
            try {
                JSONObject extInfo = BPaaSUtils.bundle2Json(subscribeInfo.extra);
                JSONObject item = new JSONObject();
                item.put("topic", subscribeInfo.topic);
                item.put("executor", subscribeInfo.executor);
                if (extInfo != null) {
                    item.put("extInfo", extInfo.toJSONString());//extInfo转成String类型
                }
                jsonArray.add(item);
            } catch (Throwable e) {
                Log.w(TAG, "json format error", e);
            }
        }
        final String subscribeInfo = jsonArray.toJSONString();
        Log.i(TAG, "start syncSubscribeInfo appId=" + appId + "; subscribeInfo=" + subscribeInfo);

        // The same bundle is set on the IpcCaller and also passed as the extra to api.call.
        final Bundle extra = new Bundle();
        extra.putString("subscribeInfo", subscribeInfo);
        IpcCaller ipcCaller = IpcCaller.Builder
                .create(CallType.TYPE_REQUEST, "subscribe")
                .setAppId(appId)
                .setExtra(extra)
                .build();
        // The response is only logged; nothing is retried here, so a failed sync is corrected only
        // when a later subscribe, unsubscribe, connect or init sends the set again.
        api.call(appId, ipcCaller, extra, new BPaaSCallback() {
            @Override
            public void onResponse(BPaaSResponse response) {
                Log.i(TAG, "syncSubscribeInfo end appId=" + appId + "; code=" + response.getCode());
            }

            @Override
            public void onEvent(String eventCode, String eventTopic, Bundle eventExtra) {
            }
        });
    }
}
