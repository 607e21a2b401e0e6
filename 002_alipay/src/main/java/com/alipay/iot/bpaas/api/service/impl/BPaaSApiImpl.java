/*
 * Client-side facade that sends init, start, call, invoke and stop requests over one IPC channel
 * to a BPaaS service and turns each reply into a BPaaSCallback or BPaaSInitCallback result. init
 * must run first: it records the app in mInitedApps and lazily creates and connects the shared
 * channel. Every later request is checked against that map and the channel state, then handed to
 * write(), which sends it now or parks it in the channel's per-app wait queue. mIpcListener drives
 * reconnects with growing delays on the main-looper handler. Successful replies flip the app's
 * inited flag once and notify registered AppInitListeners.
 */
package com.alipay.iot.bpaas.api.service.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.iot.bpaas.api.BPaaSInitCallback;
import com.alipay.iot.bpaas.api.app.AppInfo;
import com.alipay.iot.bpaas.api.ipc.IpcChannel;
import com.alipay.iot.bpaas.api.ipc.IpcFuture;
import com.alipay.iot.bpaas.api.ipc.IpcListener;
import com.alipay.iot.bpaas.api.ipc.IpcResponse;
import com.alipay.iot.bpaas.api.ipc.impl.BPaaSIpcChannel;
import com.alipay.iot.bpaas.api.ipc.impl.CallIpcFuture;
import com.alipay.iot.bpaas.api.ipc.impl.InitIpcFuture;
import com.alipay.iot.bpaas.api.ipc.impl.InvokeIpcFuture;
import com.alipay.iot.bpaas.api.ipc.impl.IpcCaller;
import com.alipay.iot.bpaas.api.ipc.impl.StartServiceIpcFuture;
import com.alipay.iot.bpaas.api.ipc.impl.StopServiceIpcFuture;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.log.Logger;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;
import com.alipay.iot.bpaas.api.utils.BPaaSUtils;
import com.alipay.iot.bpaas.api.utils.ErrorDelayCounter;
import com.alipay.iot.bpaas.api.utils.largeChannel.LargeChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BPaaSApiImpl implements IBPaaSApi {

    public static final String TAG = BPaaSApiImpl.class.getSimpleName();
    private final Context mContext;

    /**
     * Single channel shared by every app id; null until the first init call, and never replaced
     * after that.
     */
    private BPaaSIpcChannel mBPaaSService;

    /**
     * Keyed by app id and filled by init before the service confirms anything, so an entry means
     * only that init was called; AppInfo.inited is what marks a confirmed app.
     */
    private final Map<String, AppInfo> mInitedApps = new ConcurrentHashMap<>();

    /**
     * Listeners that handleAppInited notifies the first time an app's inited flag turns true.
     */
    private final List<AppInitListener> mAppInitedListeners = new CopyOnWriteArrayList<>();

    /**
     * Keeps the application context, so this instance does not hold an Activity or other
     * shorter-lived context.
     */
    public BPaaSApiImpl(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Builds an init future whose listener settles both the caller and any requests queued for
     * this app, then sends it according to the channel state.
     */
    @Override
    public void init(final String appId, final AppInfo appInfo, Bundle extInfo, long timeoutInMills, final BPaaSInitCallback callback) {
        // A repeat init for the same app id keeps the inited flag already earned, so listeners are
        // not notified a second time.
        AppInfo info = mInitedApps.get(appId);
        if (info != null) {
            appInfo.inited = info.inited;
        }
        mInitedApps.put(appId, appInfo);
        // The caller's bundle is changed in place to carry the start time; a null extInfo is sent
        // without it.
        if (extInfo != null) {
            extInfo.putLong("bpaasStartTimestamp", System.currentTimeMillis());
        }
        InitIpcFuture request = new InitIpcFuture(extInfo, timeoutInMills, mHandler, callback, new IpcFuture.FutureListener<Void>() {
            @Override
            public void onResult(IpcFuture<Void> future) {
                IpcResponse<Void> response = future.getResult();
                if (response != null) {
                    // On success, requests parked for this app are released before the caller
                    // hears of it; on failure they are failed with the same sub code given to
                    // onFail.
                    if (response.success) {
                        if (mBPaaSService != null) {
                            mBPaaSService.handleWaitRequests(appId);
                        }
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        handleAppInited(appInfo);
                    } else {
                        Log.e(TAG,  "init fail, code=" + response.errCode + "; msg=" + response.subCode);
                        if (callback != null) {
                            callback.onFail(response.subCode);
                        }
                        if (mBPaaSService != null) {
                            mBPaaSService.failWaitRequests(appId, response.subCode);
                        }
                    }
                } else {
                    Log.e(TAG,  "init fail response null");
                    if (callback != null) {
                        callback.onFail(BPaaSResponse.ECODE_INIT_ERROR_OTHER);
                    }
                    if (mBPaaSService != null) {
                        mBPaaSService.failWaitRequests(appId, BPaaSResponse.ECODE_INIT_ERROR_OTHER);
                    }
                }
            }

            // On timeout only the queued init request is dropped; other requests waiting for this
            // app stay queued.
            @Override
            public void onTimeout(IpcFuture<Void> future) {
                Log.e(TAG,  "init fail response timeout, count=" + mReconnectDelayCounter.getErrorCount());
                if (callback != null) {
                    callback.onFail(BPaaSResponse.ECODE_INIT_ERROR_TIMEOUT);
                }
                if (mBPaaSService != null) {
                    mBPaaSService.removeInitWaitRequest(appId);
                }
            }

            @Override
            public void onEvent(String eventId, String data, Bundle extra) {

            }
        });
        //启动初始化超时timer
        request.startTimeoutTimer();
        // The timer above starts before any connect, so time spent connecting counts toward
        // timeoutInMills. First use creates the channel, registers mIpcListener, connects, and
        // queues the init until the connection is up.
        if (mBPaaSService == null) {
            Log.i(TAG, "init channel:" + this);
            mBPaaSService = new BPaaSIpcChannel(mContext);
            mBPaaSService.addRpcListener(mIpcListener);
            //连接ipc，连接成功后，自动发送request
            mBPaaSService.connect();
            //加入等待队列
            mBPaaSService.addInitWaitRequest(appId, request);
        } else if (!mBPaaSService.isConnected() && !mBPaaSService.isConnecting()) {
            // Channel exists but is neither connected nor connecting: connect again and queue the
            // init.
            Log.i(TAG, "init reconnect:" + this);
            mBPaaSService.connect();
            mBPaaSService.addInitWaitRequest(appId, request);
        } else {
            // Connected or already connecting: the init is handed straight to the channel.
            Log.i(TAG, "init start:" + this);
            mBPaaSService.startInitRequest(request);
        }
    }

    /**
     * One field shared by all sessions; set when an event with data "20001" arrives and cleared
     * only by stopBPaaSService for one service code.
     */
    private LargeChannel largeChannel;

    /**
     * needRetry refuses once requestCount exceeds 2, so a request whose count has reached 3 is not
     * sent again.
     */
    private static final int MAX_RETRY_COUNT = 2;

    /**
     * Each disconnect or failed connect asks this counter for the next delay, which is used in
     * milliseconds as the reconnect delay; onConnected clears it.
     */
    private final ErrorDelayCounter mReconnectDelayCounter = new ErrorDelayCounter(200, 1000, 2000, 5000, 10000, 15000);

    /**
     * Only message the handler reacts to; it reconnects the existing channel.
     */
    private static final int MSG_RECONNECT = 1;

    /**
     * Bound to the main looper, so scheduled reconnects run on the main thread; it is also passed
     * to every future built here.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RECONNECT:
                    Log.i(TAG, "reconnect MSG_START_INIT");
                    if (mBPaaSService != null) {
                        mBPaaSService.connect();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered on the channel when init creates it; turns connection changes into reconnect
     * scheduling and queue flushing.
     */
    private final IpcListener mIpcListener = new IpcListener() {
        @Override
        public void onConnected(IpcChannel ipcChannel) {
            Log.i(TAG, "onConnected");
            // A reconnect message may still be pending from an earlier failure; removing it avoids
            // connecting again after success.
            mHandler.removeMessages(MSG_RECONNECT);
            mReconnectDelayCounter.clearError();
            // Called with null rather than a specific init future; then every app already marked
            // inited has its parked requests released.
            mBPaaSService.startInitRequest(null);
            // Null means no app has called init yet, while an empty list means none is confirmed;
            // both just skip the flush.
            List<String> list = getInitedAppIdList();
            if (list == null || list.isEmpty()) {
                Log.i(TAG, "getInitedAppIdList empty");
            } else {
                Log.i(TAG, "getInitedAppIdList size:" + list.size());
                for (String appId : list) {
                    mBPaaSService.handleWaitRequests(appId);
                }
            }
        }

        // Each drop raises the error count, so back-to-back drops reconnect after longer delays
        // until onConnected clears the counter.
        @Override
        public void onDisconnected(IpcChannel ipcChannel) {
            int delay = mReconnectDelayCounter.incrementAndGetDelay();
            Log.i(TAG, "onDisconnected, count=" + mReconnectDelayCounter.getErrorCount());
            mHandler.sendEmptyMessageDelayed(MSG_RECONNECT, delay);
        }

        // Handled the same way as a disconnect: count the error and schedule MSG_RECONNECT after
        // the counter's delay.
        @Override
        public void onConnectionFailed(IpcChannel ipcChannel) {
            int delay = mReconnectDelayCounter.incrementAndGetDelay();
            Log.i(TAG, "onConnectionFailed, count=" + mReconnectDelayCounter.getErrorCount());
            mHandler.sendEmptyMessageDelayed(MSG_RECONNECT, delay);
        }
    };

    /**
     * Static, so the logger applies to every instance.
     */
    public static void setLogger(Logger logger) {
        Log.setLogger(logger);
    }

    /**
     * Ids are only written into log lines to match a request with its later response.
     */
    private final AtomicInteger mIdCounter = new AtomicInteger();

    /**
     * 方法作用：开启某项能力
     * @param appId 应用ID
     * @param serviceCode 能力Code
     * @param params 业务参数
     * @param callback 回调
     * @return 会话ID，失败时为空串
     */
    @Override
    public String startService(final String appId, final String serviceCode, Bundle params, final BPaaSCallback callback) {
        // Checks run in order (app registered, channel present, ids non-empty, channel connected
        // or connecting), and each failure reports through the callback and returns an empty
        // session id.
        int id = mIdCounter.incrementAndGet();
        Log.i(TAG, "startService appId=" + appId + ",serviceId=" + serviceCode + ",params=" + params + ",id=" + id + ",callback=" + callback);
        // Only requires that init was called for this app, not that it succeeded.
        final AppInfo appInfo = mInitedApps.get(appId);
        if (appInfo == null) {
            Log.e(TAG, "startService fail, BPaaSService should init first");
            handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_NOT_INIT, callback);
            return "";
        }
        if (mBPaaSService == null) {
            Log.e(TAG, "startService fail, BPaaSService not init, id=" + id);
            handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_SERVICE_NULL, callback);
            return "";
        }
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(serviceCode)) {
            Log.e(TAG, "startService fail, appId and serviceCode can not null!! id=" + id);
            handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_PARAMS_ERROR, callback);
            return "";
        }
        // A connecting channel is accepted here; write() then queues the request until the
        // connection opens.
        if (!mBPaaSService.isConnected() && !mBPaaSService.isConnecting()) {
            Log.e(TAG, "startService fail, BPaaSService not connected, id=" + id);
            handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_NOT_CONNECT, callback);
            return "";
        }
        // The session id is returned to the caller and also sent inside extInfo, so
        // stopBPaaSService can later find the request by it.
        final String sessionId = BPaaSUtils.sessionId(appId, serviceCode);
        Bundle extInfo = new Bundle();
        extInfo.putString("bpaasSessionId", sessionId);
        extInfo.putLong("bpaasStartTimestamp", System.currentTimeMillis());
        // The app's own extInfo is copied in last, so a key it shares with the entries above
        // overrides them.
        extInfo.putAll(appInfo.extInfo);
        if (params == null) {
            params = new Bundle();
        }
        // The caller's params bundle is modified: it gains the extInfo bundle under
        // "__bpaas_extInfo".
        params.putBundle("__bpaas_extInfo", extInfo);
        StartServiceIpcFuture request = new StartServiceIpcFuture(appId, serviceCode, appInfo, params, sessionId, mHandler, new IpcFuture.FutureListener<BPaaSResponse>() {
            @Override
            public void onResult(IpcFuture<BPaaSResponse> future) {
                // With no callback the reply is dropped, which also skips the retry check and
                // handleAppInited.
                if (callback == null) {
                    return;
                }
                IpcResponse<BPaaSResponse> response = future.getResult();
                if (response != null) {
                    if (response.success) {
                        StartServiceIpcFuture request = (StartServiceIpcFuture) future;
                        BPaaSResponse bPaaSResponse = response.result;
                        if (bPaaSResponse != null) {
                            Log.i(TAG, "startService response success, result code=" + bPaaSResponse.getCode() + "; subCode=" + bPaaSResponse.getSubCode() + "; count=" + request.requestCount + "; id=" + id);
                        } else {
                            Log.i(TAG, "startService response success, result null");
                        }
                        // Retry reuses the same future after reset(), so the caller gets only the
                        // final reply and requestCount keeps rising toward the limit.
                        if (needRetry(request, bPaaSResponse)) {
                            Log.d(TAG, "retry");
                            request.reset();
                            write(appId, request);
                            return;
                        }
                        // The result may be null when the service returns success without a body.
                        callback.onResponse(response.result);
                        handleAppInited(appInfo);
                    } else {
                        Log.e(TAG, "startService fail, code=" + response.errCode + "; subCode=" + response.subCode + "; id=" + id);
                        handleException(response.errCode, response.subCode, callback);
                    }
                } else {
                    Log.e(TAG, "startService fail response null, id=" + id);
                    handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_SYSTEM_ERROR, callback);
                }
            }

            @Override
            public void onTimeout(IpcFuture<BPaaSResponse> future) {
                Log.e(TAG, "startService fail response timeout, id=" + id);
                if (callback == null) {
                    return;
                }
                // A timeout reaches the caller as a normal response with RESULT_CODE_FAIL and
                // ECODE_SYSTEM_ERROR.
                BPaaSResponse bPaaSResponse = new BPaaSResponse(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_SYSTEM_ERROR, null, null);
                callback.onResponse(bPaaSResponse);
            }

            @Override
            public void onEvent(String eventId, String data, Bundle extra) {
                Log.i(TAG, "onEvent eventId=" + eventId + ",data=" + data + ",extra" );
                if (callback != null) {
                    // Events go through handleLargeChannelWrap, which may start or stop the shared
                    // largeChannel.
                    handleLargeChannelWrap(eventId,data,extra, callback);
                }
            }
        });
        // Optional per-request timeout read from params; it stays in the bundle that is sent.
        if (params != null && params.containsKey("__bpaas_ipc_timeout__")) {
            long timeoutInMills = 120000L;
            try {
                Object value = params.get("__bpaas_ipc_timeout__");
                // String, Integer or Long values are accepted, e.g. "3000" or 3000 both give 3000
                // ms. Any other type, or a string like "abc" whose parse throws, leaves the 120000
                // ms fallback, which is still applied.
                if (value instanceof String) {
                    timeoutInMills = Long.parseLong((String) value);
                } else if (value instanceof Integer) {
                    timeoutInMills = (int) value;
                } else if (value instanceof Long) {
                    timeoutInMills = (long) value;
                }
            } catch (Exception e) {
                Log.e(TAG, e);
                // ignore
            }
            request.setTimeoutDuration(timeoutInMills);
            Log.i(TAG, "custom timeout " + timeoutInMills);
        }
        // The timeout timer starts inside write(), after the duration has been set.
        write(appId, request);
        return sessionId;
    }

    /**
     * 方法作用：通过IpcCaller调用服务
     * @param appId 应用ID
     * @param ipcCaller 调用实体
     * @param extra 扩展参数
     * @param callback 回调
     */
    @Override
    public void call(final String appId, IpcCaller ipcCaller, Bundle extra, final BPaaSCallback callback) {
        // Same order of guards as startService, except only appId is checked for emptiness.
        int id = mIdCounter.incrementAndGet();
        Log.i(TAG, "call appId=" + appId + ",id=" + id + ",callback=" + callback);
        final AppInfo appInfo = mInitedApps.get(appId);
        if (appInfo == null) {
            Log.e(TAG, "call fail, BPaaSService should init first");
            handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_NOT_INIT, callback);
            return;
        }
        if (mBPaaSService == null) {
            Log.e(TAG, "call fail, BPaaSService not init, id=" + id);
            handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_SERVICE_NULL, callback);
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            Log.e(TAG, "call fail, appId and serviceCode can not null!! id=" + id);
            handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_PARAMS_ERROR, callback);
            return;
        }
        if (!mBPaaSService.isConnected() && !mBPaaSService.isConnecting()) {
            Log.e(TAG, "call fail, BPaaSService not connected, id=" + id);
            handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_NOT_CONNECT, callback);
            return;
        }
        // Call replies carry a raw Bundle, which is wrapped in a success BPaaSResponse; call has
        // no retry step.
        CallIpcFuture request = new CallIpcFuture(ipcCaller, mHandler, new IpcFuture.FutureListener<Bundle>() {
            @Override
            public void onResult(IpcFuture<Bundle> future) {
                if (callback == null) {
                    return;
                }
                IpcResponse<Bundle> response = future.getResult();
                if (response != null) {
                    if (response.success) {
                        Bundle bundle = response.result;
                        if (bundle != null) {
                            Log.i(TAG, "call response success, result code=" + bundle);
                        } else {
                            Log.i(TAG, "call response success, result null");
                        }
                        // The Bundle becomes the response data with RESULT_CODE_SUCCESS and
                        // ECODE_SUCCESS, even when it is null.
                        BPaaSResponse bPaaSResponse = new BPaaSResponse(BPaaSResponse.RESULT_CODE_SUCCESS, BPaaSResponse.ECODE_SUCCESS, bundle, null);
                        callback.onResponse(bPaaSResponse);
                        handleAppInited(appInfo);
                    } else {
                        Log.e(TAG, "call fail, code=" + response.errCode + "; subCode=" + response.subCode + "; id=" + id);
                        handleException(response.errCode, response.subCode, callback);
                    }
                } else {
                    Log.e(TAG, "call fail response null, id=" + id);
                    handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_SYSTEM_ERROR, callback);
                }
            }

            @Override
            public void onTimeout(IpcFuture<Bundle> future) {
                Log.e(TAG, "call fail response timeout, id=" + id);
                if (callback == null) {
                    return;
                }
                BPaaSResponse bPaaSResponse = new BPaaSResponse(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_SYSTEM_ERROR, null, null);
                callback.onResponse(bPaaSResponse);
            }

            @Override
            public void onEvent(String eventId, String data, Bundle extra) {
                Log.i(TAG, "onEvent eventId=" + eventId + ",data=" + data + ",extra" );
                if (callback != null) {
                    handleLargeChannelWrap(eventId, data, extra, callback);
                }
            }
        });
        // Here the timeout key is read from extra, not from the caller's parameters, and parsed
        // with the same rules as startService.
        if (extra != null && extra.containsKey("__bpaas_ipc_timeout__")) {
            long timeoutInMills = 120000L;
            try {
                Object value = extra.get("__bpaas_ipc_timeout__");
                if (value instanceof String) {
                    timeoutInMills = Long.parseLong((String) value);
                } else if (value instanceof Integer) {
                    timeoutInMills = (int) value;
                } else if (value instanceof Long) {
                    timeoutInMills = (long) value;
                }
            } catch (Exception e) {
                Log.e(TAG, e);
                // ignore
            }
            request.setTimeoutDuration(timeoutInMills);
            Log.i(TAG, "custom timeout " + timeoutInMills);
        }

        write(appId, request);
    }

    /**
     * 方法作用：关闭某项能力
     * @param sessionId 会话ID
     * @param appId 应用ID
     * @param serviceCode 能力Code
     * @param params 业务参数
     * @param callback 回调
     */
    @Override
    public void stopBPaaSService(final String sessionId, final String appId, final String serviceCode, Bundle params, final BPaaSCallback callback) {
        // No id counter here; the session id ties these log lines to the original startService.
        Log.i(TAG, "stopBPaaSService appId=" + appId + ",serviceId=" + serviceCode + ",params=" + params + ",callback=" + callback + ",sessionId=" + sessionId);
        // For this one service code the shared largeChannel is stopped and cleared before any
        // check, so it happens even when the stop request is then rejected.
        if (TextUtils.equals(serviceCode, "BPaaSFaceSmileRegister2D") && largeChannel!=null) {
            largeChannel.stop();
            largeChannel=null;
        }
        final AppInfo appInfo = mInitedApps.get(appId);
        if (appInfo == null) {
            Log.e(TAG, "stopBPaaSService fail, BPaaSService should init first");
            handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_NOT_INIT, callback);
            return;
        }
        if (mBPaaSService == null) {
            Log.e(TAG, "stopBPaaSService fail, BPaaSService not init");
            handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_SERVICE_NULL, callback);
            return;
        }
        if (!mBPaaSService.isConnected() && !mBPaaSService.isConnecting()) {
            Log.e(TAG, "stopBPaaSService fail, BPaaSService not connected");
            handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_NOT_CONNECT, callback);
            return;
        }
        // Drops the matching request from the channel, if it is still present, before the stop is
        // sent; the boolean is only logged.
        boolean rt = mBPaaSService.removeRequest(appId, sessionId);
        Log.e(TAG, "stopBPaaSService removeRt=" + rt);
        Bundle extInfo = new Bundle();
        extInfo.putString("bpaasSessionId", sessionId);
        extInfo.putLong("bpaasStartTimestamp", System.currentTimeMillis());
        // Unlike startService, the app's extInfo is not merged and no custom timeout is read.
        StopServiceIpcFuture request = new StopServiceIpcFuture(appId, serviceCode, params, extInfo, mHandler, new IpcFuture.FutureListener<BPaaSResponse>() {
            @Override
            public void onResult(IpcFuture<BPaaSResponse> future) {
                if (callback == null) {
                    return;
                }
                IpcResponse<BPaaSResponse> response = future.getResult();
                if (response != null) {
                    if (response.success) {
                        BPaaSResponse bPaaSResponse = response.result;
                        if (bPaaSResponse != null) {
                            Log.i(TAG, "stopBPaaSService response success, result code=" + bPaaSResponse.getCode() + "; subCode=" + bPaaSResponse.getSubCode());
                        } else {
                            Log.i(TAG, "stopBPaaSService response success, result null");
                        }
                        callback.onResponse(response.result);
                        handleAppInited(appInfo);
                    } else {
                        Log.e(TAG, "stopBPaaSService fail, code=" + response.errCode + "; subCode=" + response.subCode);
                        handleException(response.errCode, response.subCode, callback);
                    }
                } else {
                    Log.e(TAG, "stopBPaaSService fail response null");
                    handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_SYSTEM_ERROR, callback);
                }
            }

            @Override
            public void onTimeout(IpcFuture<BPaaSResponse> future) {
                Log.e(TAG, "startService fail response timeout");
                if (callback == null) {
                    return;
                }
                BPaaSResponse bPaaSResponse = new BPaaSResponse(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_SYSTEM_ERROR, null, null);
                callback.onResponse(bPaaSResponse);
            }

            @Override
            public void onEvent(String eventId, String data, Bundle extra) {
                if (callback!=null){
                    handleLargeChannelWrap(eventId,data,extra,callback);
                }
            }
        });
        // Sent through write(), so it is queued while the channel is still connecting.
        write(appId, request);
    }

    /**
     * Translates event data from the service before it reaches the caller; data must not be null,
     * since a switch on a null String throws NullPointerException.
     */
    private void handleLargeChannelWrap(String eventId, String data, Bundle extra, BPaaSCallback callback) {
        Log.i(TAG, "start handleLargeChannelWrap" + eventId + ",data=" + data + ",extra" );
        // "20001" opens a large channel, "20002" reaches the caller as "10003", "20003" stops the
        // channel and reaches the caller as "10004", and any other value is passed through
        // unchanged.
        switch (data) {
            case "20001":
                Log.i(TAG, "handleLargeChannelWrap init");
                if (extra != null && callback != null) {
                    Log.i(TAG, "extra!=null && callback != null");
                    // Replaces the shared field; the new channel reads from extra and reports to
                    // this callback.
                    largeChannel = new LargeChannel(eventId);
                    largeChannel.read(extra, callback);
                }else {
                    if (extra==null){
                        Log.i(TAG, "extra == null");
                    }
                    if (callback==null){
                        Log.i(TAG, "callback == null");
                    }
                }
                break;

            case "20002":
                Log.i(TAG, "handleLargeChannelWrap SMILE_CAMERA_ERROR_MSG");
                if (callback != null) {
                    // Only the data value is changed; eventId and extra are passed through.
                    callback.onEvent(eventId, "10003", extra);
                }
                break;

            case "20003":
                Log.i(TAG, "handleLargeChannelWrap SMILE_CAMERA_RELEASE");
                if (callback != null) {
                    // Stops the channel but leaves the field set; only stopBPaaSService clears it.
                    if (largeChannel!=null) {
                        largeChannel.stop();
                    }
                    callback.onEvent(eventId, "10004", extra);
                }
                break;


            // Unknown data values keep their original eventId, data and extra.
            default:
                Log.i(TAG, "handleLargeChannelWrap default");
                Log.i(TAG, "onEvent eventId=" + eventId + ",data=" + data + ",extra" );
                if (callback != null) {
                    callback.onEvent(eventId, data, extra);
                }
                break;

        }
    }

    /**
     * Decides whether a successful IPC reply should be sent again: a null body always retries
     * while under the count limit, and a failure retries only for the two listed sub codes and
     * only when a network is connected.
     */
    private boolean needRetry(StartServiceIpcFuture request, BPaaSResponse result) {
        if (request == null) {
            return false;
        }
        // Count check comes first, so even a null result stops retrying once requestCount is above
        // 2.
        if (request.requestCount > MAX_RETRY_COUNT) {
            return false;
        }
        // A success reply with no BPaaSResponse is retried without checking the network.
        if (result == null) {
            return true;
        }
        // Any code other than RESULT_CODE_FAIL is a final answer.
        if (result.getCode() != BPaaSResponse.RESULT_CODE_FAIL) {
            return false;
        }
        // Only sub codes "E69002" and "E60002" qualify; equals on the literal handles a null sub
        // code as "no".
        String subCode = result.getSubCode();
        if (!"E69002".equals(subCode) &&
                !"E60002".equals(subCode)) {
            return false;
        }
        // 网络不可用
        if (!isNetworkAvailable(mContext)) {
            // Without a connected network a resend would only fail the same way, so the failure
            // goes to the caller.
            return false;
        }
        return true;
    }

    /**
     * Same rules as the StartServiceIpcFuture overload, applied to invoke requests.
     */
    private boolean needRetry(InvokeIpcFuture request, BPaaSResponse result) {
        if (request == null) {
            return false;
        }
        if (request.requestCount > MAX_RETRY_COUNT) {
            return false;
        }
        if (result == null) {
            return true;
        }
        if (result.getCode() != BPaaSResponse.RESULT_CODE_FAIL) {
            return false;
        }
        String subCode = result.getSubCode();
        if (!"E69002".equals(subCode) &&
                !"E60002".equals(subCode)) {
            return false;
        }
        // 网络不可用
        if (!isNetworkAvailable(mContext)) {
            return false;
        }
        return true;
    }

    /**
     * True only when an active network exists and reports connected; a missing service, null info
     * or any exception gives false.
     */
    @SuppressLint("MissingPermission")
    private static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // No active network at all, e.g. with airplane mode on.
            if (networkInfo == null) {
                return false;
            }
            if (networkInfo.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            // Errors are printed and treated as "no network", so a retry is skipped rather than
            // thrown.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Common send path for start, call, invoke, stop and retries; a null channel or null request
     * is ignored silently, with no callback.
     */
    private void write(String appId, IpcFuture request) {
        if (mBPaaSService == null) {
            return;
        }
        if (request == null) {
            return;
        }
        // The timer restarts on every send, including retries after reset(), so each attempt gets
        // the full timeout.
        request.startTimeoutTimer();
        // Only a connected channel writes directly; otherwise the request waits under its app id
        // until handleWaitRequests releases it.
        if (mBPaaSService.isConnected()) {
            mBPaaSService.write(request);
        } else {
            mBPaaSService.addWaitRequest(appId, request);
        }
    }

    /**
     * Turns a local or remote failure into an ordinary BPaaSResponse with no data, so callers see
     * errors through onResponse; a null callback just logs.
     */
    private void handleException(int code, String subCode, BPaaSCallback callback) {
        Log.i(TAG, "handleException code=" + code + ",subCode=" + subCode + ",callback=" + callback);
        if (callback != null) {
            BPaaSResponse response = new BPaaSResponse(code, subCode, null, null);
            callback.onResponse(response);
        }
    }

    /**
     * 方法作用：调用指定组件
     * @param appId 应用ID
     * @param componentId 组件ID
     * @param params 业务参数
     * @param sessionId 会话ID
     * @param callback 回调
     * @param isInner 是否内部调用
     */
    @Override
    public void invoke(final String appId, final String componentId, Map<String, Object> params, final String sessionId, final BPaaSCallback callback, final boolean isInner) {
        // Guards match startService, with componentId in place of serviceCode; the log text says
        // startService.
        int id = mIdCounter.incrementAndGet();
        Log.i(TAG, "invoke appId=" + appId + ",componentId=" + componentId + ",params=" + params + ",sessionId=" + sessionId +",id=" + id + ",callback=" + callback + ",isInner=" + isInner);
        // As elsewhere, registration by init is enough; the inited flag is not checked.
        final AppInfo appInfo = mInitedApps.get(appId);
        if (appInfo == null) {
            Log.e(TAG, "startService fail, BPaaSService should init success first");
            handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_NOT_INIT, callback);
            return;
        }
        if (mBPaaSService == null) {
            Log.e(TAG, "startService fail, BPaaSService not init, id=" + id);
            handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_SERVICE_NULL, callback);
            return;
        }
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(componentId)) {
            Log.e(TAG, "startService fail, appId and serviceCode can not null!! id=" + id);
            handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_PARAMS_ERROR, callback);
            return;
        }
        if (!mBPaaSService.isConnected() && !mBPaaSService.isConnecting()) {
            Log.e(TAG, "startService fail, BPaaSService not connected, id=" + id);
            handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_NOT_CONNECT, callback);
            return;
        }
        // The caller's map is converted to a new Bundle, so adding extInfo does not alter params.
        Bundle inParams = BPaaSUtils.map2Bundle(params);
        Bundle extInfo = new Bundle();
        extInfo.putString("bpaasSessionId", sessionId);
        // Marks whether the call came from inside the SDK; sessionId may be null and is passed as
        // is.
        extInfo.putBoolean("bpaasInnerInvoke", isInner);
        extInfo.putLong("bpaasStartTimestamp", System.currentTimeMillis());
        inParams.putBundle("__bpaas_extInfo", extInfo);
        InvokeIpcFuture request = new InvokeIpcFuture(appId, componentId, appInfo, inParams,  mHandler, new IpcFuture.FutureListener<BPaaSResponse>() {
            @Override
            public void onResult(IpcFuture<BPaaSResponse> future) {
                if (callback == null) {
                    return;
                }
                IpcResponse<BPaaSResponse> response = future.getResult();
                if (response != null) {
                    if (response.success) {
                        InvokeIpcFuture request = (InvokeIpcFuture) future;
                        BPaaSResponse bPaaSResponse = response.result;
                        if (bPaaSResponse != null) {
                            Log.i(TAG, "startService response success, result code=" + bPaaSResponse.getCode() + "; subCode=" + bPaaSResponse.getSubCode() + "; count=" + request.requestCount + "; id=" + id);
                        } else {
                            Log.i(TAG, "startService response success, result null");
                        }
                        // Same reuse-and-resend retry as startService, using the InvokeIpcFuture
                        // overload of needRetry.
                        if (needRetry(request, bPaaSResponse)) {
                            Log.d(TAG, "retry");
                            request.reset();
                            write(appId, request);
                            return;
                        }
                        // Unlike start, call and stop, a successful invoke does not call
                        // handleAppInited.
                        callback.onResponse(response.result);
                    } else {
                        Log.e(TAG, "startService fail, code=" + response.errCode + "; subCode=" + response.subCode + "; id=" + id);
                        handleException(response.errCode, response.subCode, callback);
                    }
                } else {
                    Log.e(TAG, "startService fail response null, id=" + id);
                    handleException(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_SYSTEM_ERROR, callback);
                }
            }

            @Override
            public void onEvent(String eventId, String data, Bundle extra) {
                Log.i(TAG, "onEvent eventId=" + eventId + ",data=" + data + ",extra" );
                if (callback != null) {
                    handleLargeChannelWrap(eventId, data, extra, callback);
                }
            }

            @Override
            public void onTimeout(IpcFuture<BPaaSResponse> future) {
                Log.e(TAG, "startService fail response timeout, id=" + id);
                if (callback == null) {
                    return;
                }
                BPaaSResponse bPaaSResponse = new BPaaSResponse(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_SYSTEM_ERROR, null, null);
                callback.onResponse(bPaaSResponse);
            }
        });
        // Timeout key is read from the original map, so the same String, Integer or Long rules and
        // 120000 ms fallback apply.
        if (params != null && params.containsKey("__bpaas_ipc_timeout__")) {
            long timeoutInMills = 120000L;
            try {
                Object value = params.get("__bpaas_ipc_timeout__");
                if (value instanceof String) {
                    timeoutInMills = Long.parseLong((String) value);
                } else if (value instanceof Integer) {
                    timeoutInMills = (int) value;
                } else if (value instanceof Long) {
                    timeoutInMills = (long) value;
                }
            } catch (Exception e) {
                Log.e(TAG, e);
                // ignore
            }
            request.setTimeoutDuration(timeoutInMills);
            Log.i(TAG, "custom timeout " + timeoutInMills);
        }
        write(appId, request);
    }

    /**
     * Before the first init there is no channel and the listener is dropped, not kept for later.
     */
    @Override
    public void addIpcListener(IpcListener listener) {
        if (mBPaaSService != null) {
            mBPaaSService.addRpcListener(listener);
        }
    }

    /**
     * Likewise a no-op before init has created the channel.
     */
    @Override
    public void removeIpcListener(IpcListener listener) {
        if (mBPaaSService != null) {
            mBPaaSService.removeRpcListener(listener);
        }
    }

    /**
     * 是否连接上
     * @return true: 连接 false:未连接
     */
    @Override
    public boolean isConnected() {
        // False before the first init and while connecting.
        return mBPaaSService != null && mBPaaSService.isConnected();
    }

    /**
     * 获得init成功的AppId
     * @return AppId
     */
    @Override
    public String getInitedAppId() {
        // Returns the first app found with inited set; ConcurrentHashMap has no defined order, so
        // with several confirmed apps which one comes back is not fixed.
        if (mInitedApps.isEmpty()) {
            return null;
        }
        // Entries for apps whose init is unconfirmed are skipped.
        for (String appId : mInitedApps.keySet()) {
            AppInfo info = mInitedApps.get(appId);
            if (info != null && info.inited) {
                return appId;
            }
        }
        return null;
    }

    /**
     * Returns null for an empty map but an empty list when apps are registered and none is
     * confirmed.
     */
    private List<String> getInitedAppIdList() {
        if (mInitedApps.isEmpty()) {
            return null;
        }
        List<String> list = new ArrayList<>();
        // Works on a copy of the values, so init can add entries while this runs.
        List<AppInfo> infoList = new ArrayList<>(mInitedApps.values());
        for (AppInfo value : infoList) {
            if (value != null && value.inited) {
                // The id comes from AppInfo.appId, not the map key.
                list.add(value.appId);
            }
        }
        return list;
    }

    /**
     * Null listeners are ignored; a listener added twice is stored twice and notified twice.
     */
    @Override
    public void addAppInitedListener(AppInitListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mAppInitedListeners) {
            mAppInitedListeners.add(listener);
        }
    }

    /**
     * Removes one occurrence; null is ignored.
     */
    @Override
    public void removeAppInitedListener(AppInitListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mAppInitedListeners) {
            mAppInitedListeners.remove(listener);
        }
    }

    /**
     * Runs on init success and on successful start, call and stop replies, but each AppInfo
     * notifies at most once because the flag is checked first.
     */
    private void handleAppInited(AppInfo info) {
        if (info == null || info.inited) {
            return;
        }
        // The flag is set before listeners run, so a listener that triggers another success will
        // not cause a second round.
        info.inited = true;
        synchronized (mAppInitedListeners) {
            for (AppInitListener listener : mAppInitedListeners) {
                listener.onInited(info);
            }
        }
    }
}
