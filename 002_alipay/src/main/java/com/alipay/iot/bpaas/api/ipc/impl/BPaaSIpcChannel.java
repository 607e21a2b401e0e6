/*
 * Keeps one bound connection to the BPaaS service in BPAAS_PACKAGE and sends queued IpcFuture
 * requests over it one at a time. connect() starts and binds the service, arms a connect timeout
 * and listens for that package being installed or replaced; the ServiceConnection and binder-death
 * callbacks set or clear mBPaaSService and notify the IpcListeners. write() appends to
 * mWriteQueue, and next() schedules doExecute on the main thread, which hands one request at a
 * time to a background HandlerThread and tracks it in mRunningTasks until its response arrives.
 * Requests can also be parked per appId or for init, then released by handleWaitRequests or
 * startInitRequest, or failed in bulk by clearTasks whenever the connection fails or drops. stop()
 * is final: later writes and connects are ignored.
 */
package com.alipay.iot.bpaas.api.ipc.impl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;

import com.alipay.iot.bpaas.api.IBPaaSService2;
import com.alipay.iot.bpaas.api.ipc.IpcChannel;
import com.alipay.iot.bpaas.api.ipc.IpcFuture;
import com.alipay.iot.bpaas.api.ipc.IpcListener;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ipc 实现，调用IPC接口实现通讯，并将请求加入异步等待队列
 */
public class BPaaSIpcChannel implements IpcChannel {

    private static final String TAG = "BPaaSIpcChannel";

    /**
     * ZOLOZ SDK 关注的 package
     */
    private static String BPAAS_PACKAGE = "com.alipay.zoloz.smile";

    /**
     * 连接超时时间
     */
    private static final int DEFAULT_SERVICE_CONNECT_TIMEOUT = 10 * 1000;

    /**
     * Message codes for mHandler. MSG_EXECUTE is only sent through next(); MSG_CONNECT_TIMEOUT is
     * sent delayed by connect() and removed when the connection succeeds, fails or drops.
     */
    private static final int MSG_EXECUTE = 1;
    private static final int MSG_CONNECT_TIMEOUT = 2;

    private final Context mContext;
    /**
     * Non-null only while registered; register/unregisterPackageEvent read and write it under the
     * instance lock.
     */
    private BroadcastReceiver mPackageEventReceiver = null;

    /**
     * BPaaS 服务接口
     */
    private IBPaaSService2 mBPaaSService;

    /**
     * ipc 连接监听对象
     */
    private IBinder.DeathRecipient mDeathRecipient;

    /**
     * ipc 服务连接状态监听
     */
    private ServiceConnection mConnection;

    /**
     * ipc 通道 binder ，用于监听 binder 死亡状态
     */
    private IBinder mIpcBinder;

    /**
     * ipc 通讯线程
     */
    private HandlerThread mIpcThread;

    /**
     * ipc 线程 handler
     */
    private Handler mIpcHandler;

    /**
     * 主线程 handler，处理执行和连接超时消息
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // mHandler runs on the main looper, so doExecute and doConnectTimeout always run on
            // the main thread, in order with the ServiceConnection callbacks.
            switch (msg.what) {
                case MSG_EXECUTE:
                    doExecute();
                    break;

                case MSG_CONNECT_TIMEOUT:
                    doConnectTimeout();
                    break;
            }
        }
    };

    /**
     * BPaaS 通道连接开始时间 , 用于计算连接时间
     */
    private long startConnectTime;

    /**
     * BPaaS 通道连接中，true 表示已发起连接，正在等待 ServiceConnection 回调
     */
    private boolean isConnecting = false;

    /**
     * BPaaS 通道关闭，后续不会再启动
     */
    private boolean isStop;

    /**
     * 事件通知队列
     */
    private final List<IpcListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * 请求事件执行队列，逐个顺序执行
     */
    private final Queue<IpcFuture<?>> mWriteQueue = new ConcurrentLinkedQueue<>();

    /**
     * 正在运行，已经不在 mWriteQueue 队列，并可以 cancel
     */
    private final List<IpcFuture<?>> mRunningTasks = new ArrayList<>();

    /**
     * 按 appId 等待的请求，调用 handleWaitRequests 后写入
     */
    private final Map<String, List<IpcFuture<?>>> mWaitingRequest = new ConcurrentHashMap<>();

    /**
     * 同步 init 缓存，用于等待 executor init 后执行
     */
    private final Map<String, IpcFuture<?>> mInitWaitingRequest = new ConcurrentHashMap<>();

    /**
     * 是否有请求正在发送
     */
    private volatile boolean mExecuting;

    /**
     * 接收服务端回调的 receiver 实例
     */
    private IpcReceiver mIpcReceiver;

    /**
     * Only builds the binder-death and connection callbacks; nothing is bound until connect() is
     * called.
     */
    public BPaaSIpcChannel(Context context) {
        this.mContext = context;

        //--- 当 service 被 kill 的时候，断开连接并通知
        mDeathRecipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                // Called on a binder thread, not the main thread, when the service process dies.
                Log.i(TAG, "binderDied");
                // The null check keeps a death that arrives after disconnect() has already cleared
                // the service from notifying listeners a second time.
                if (mBPaaSService != null) {
                    disconnect();
                    notifyDisconnect();
                }
            }
        };

        // 监听服务连接
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // Time since connect() set startConnectTime, e.g. a connect at 1000 ms
                // elapsedRealtime and a callback at 1350 ms logs useTime 350.
                long elapsed = SystemClock.elapsedRealtime() - startConnectTime;
                Log.i(TAG, "onServiceConnected, useTime:" + elapsed + "; isStop=" + isStop);
                // The bind answered in time, so the pending timeout must not later report a
                // failure for a live connection.
                mHandler.removeMessages(MSG_CONNECT_TIMEOUT);

                // 在主线程队首处理连接结果
                mHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        // A connection that arrives after stop() is dropped; stop() has unbound it.
                        if (isStop) {
                            return;
                        }
                        try {
                            BPaaSSdkVersion.updateVersion(mContext, BPAAS_PACKAGE);
                            mBPaaSService = IBPaaSService2.Stub.asInterface(service);
                            mIpcBinder = service;
                            // linkToDeath reads mIpcBinder, so the binder has to be stored on the
                            // line above first.
                            linkToDeath();
                            isConnecting = false;

                            // Only when caller support is reported is a "connect" request sent
                            // carrying mIpcReceiver's binder under "__receiver__", giving the
                            // service an object to call back; the receiver is created once and
                            // reused across reconnects.
                            if (BPaaSSdkVersion.isSupportCaller()) {
                                // 注册回调
                                if (mIpcReceiver == null) {
                                    mIpcReceiver = new IpcReceiver();
                                }

                                IpcCaller.Builder.create(CallType.TYPE_REQUEST, "connect")
                                        .put("__receiver__", mIpcReceiver.asBinder())
                                        .build()
                                        .sendWithoutThrow(mBPaaSService);

                            }

                            notifyConnected();
                            // Starts draining requests that were written while the connection was
                            // still pending.
                            next();
                        } catch (Throwable e) {
                            Log.e(TAG, "onServiceConnected error", e);
                            disconnect();
                            notifyConnectionFailed(BPaaSResponse.ECODE_SERVICE_CONNECTED_FAIL);
                        }
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                long elapsed = SystemClock.elapsedRealtime() - startConnectTime;
                Log.i(TAG, "onServiceDisconnected, liveTime:" + elapsed + "; isStop=" + isStop);
                // isConnecting is reset even when no service was ever received, so a later
                // connect() is not blocked.
                mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                isConnecting = false;
                // Only a connection that was actually established is torn down and reported as a
                // disconnect.
                if (mBPaaSService != null) {
                    disconnect();
                    notifyDisconnect();
                }
            }
        };
    }

    @Override
    public void addRpcListener(IpcListener listener) {
        // Duplicates are ignored; the copy-on-write list lets the notify runnables iterate while
        // listeners are added or removed.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeRpcListener(IpcListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void addInitWaitRequest(String appId, IpcFuture request) {
        Log.i(TAG, "addInitWaitRequest: appId=" + appId + "; " + this);
        // One future per appId; a second put for the same appId replaces the first. The lock keeps
        // this from interleaving with the drains in startInitRequest and clearTasks.
        synchronized (mInitWaitingRequest) {
            mInitWaitingRequest.put(appId, request);
        }
    }

    @Override
    public void removeInitWaitRequest(String appId) {
        Log.i(TAG, "removeInitWaitRequest: appId=" + appId + "; " + this);
        synchronized (mInitWaitingRequest) {
            mInitWaitingRequest.remove(appId);
        }
    }

    /**
     * Cancels one request by sessionId and returns whether it was found. Running tasks are matched
     * on sessionId alone; appId only selects the waiting list searched next. A found request is
     * reset and dropped, and an empty appId or sessionId returns false without searching.
     */
    @Override
    public boolean removeRequest(String appId, String sessionId) {
        Log.i(TAG, "removeRequest: appId=" + appId + "; sessionId=" + sessionId + "; " + this);

        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(appId)) {
            return false;
        }

        boolean result = false;

        synchronized (mRunningTasks) {
            Log.i(TAG, "removeRequest: mRunningTasks=" + mRunningTasks.size());
            if (!mRunningTasks.isEmpty()) {
                Iterator<IpcFuture<?>> iterator = mRunningTasks.iterator();
                while (iterator.hasNext()) {
                    IpcFuture<?> request = iterator.next();
                    if (request != null && TextUtils.equals(request.getSessionId(), sessionId)) {
                        request.reset();
                        iterator.remove();
                        result = true;
                        break;
                    }
                }
            }
        }

        if (!result) {
            synchronized (mWaitingRequest) {
                Log.i(TAG, "removeRequest mWaitingRequest=" + mWaitingRequest.size());
                List<IpcFuture<?>> requests = mWaitingRequest.get(appId);
                if (requests != null && !requests.isEmpty()) {
                    // The list's own lock, which addWaitRequest and the drains hold.
                    synchronized (requests) {
                        Iterator<IpcFuture<?>> iterator = requests.iterator();
                        while (iterator.hasNext()) {
                            IpcFuture<?> request = iterator.next();
                            if (TextUtils.equals(sessionId, request.getSessionId())) {
                                request.reset();
                                iterator.remove();
                                result = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void startInitRequest(IpcFuture<?> request) {
        Log.i(TAG, "startInitRequest request=" + request + "; " + this);
        if (request != null) {
            write(request);
        }

        synchronized (mInitWaitingRequest) {
            if (mInitWaitingRequest.isEmpty()) {
                return;
            }
            Log.i(TAG, "startInitRequest cache size=" + mInitWaitingRequest.size());
            Iterator<IpcFuture<?>> iterator = mInitWaitingRequest.values().iterator();
            while (iterator.hasNext()) {
                IpcFuture<?> future = iterator.next();
                if (future != null) {
                    // Futures that are already done are skipped, but every entry is removed, so
                    // the cache is empty afterwards.
                    if (!future.isDone()) {
                        write(future);
                    } else {
                        Log.i(TAG, "handle waiting job ignore, already done");
                    }
                }
                iterator.remove();
            }
        }
    }

    @Override
    public void addWaitRequest(String appId, IpcFuture request) {
        List<IpcFuture<?>> requests;
        synchronized (mWaitingRequest) {
            requests = mWaitingRequest.get(appId);
            if (requests == null) {
                requests = new ArrayList<>();
                mWaitingRequest.put(appId, requests);
            }
        }
        synchronized (requests) {
            requests.add(request);
        }
        Log.i(TAG, "addWaitRequest appId=" + appId + "; size=" + requests.size() + "; " + this);
    }

    @Override
    public void removeWaitRequest(String appId) {
        Log.i(TAG, "removeWaitRequest appId=" + appId + "; " + this);
        synchronized (mWaitingRequest) {
            mWaitingRequest.remove(appId);
        }
    }

    @Override
    public void handleWaitRequests(String appId) {
        List<IpcFuture<?>> requests;
        synchronized (mWaitingRequest) {
            requests = mWaitingRequest.get(appId);
        }

        Log.i(TAG, "handleWaitRequests appId=" + appId + "; size=" + (requests == null ? null : requests.size()) + "; " + this);
        if (requests == null) {
            return;
        }

        synchronized (requests) {
            if (requests.isEmpty()) {
                return;
            }

            Iterator<IpcFuture<?>> iterator = requests.iterator();
            while (iterator.hasNext()) {
                IpcFuture<?> future = iterator.next();
                if (future != null) {
                    if (!future.isDone()) {
                        write(future);
                    } else {
                        Log.i(TAG, "handle waiting job ignore, already done");
                    }
                }
                iterator.remove();
            }
        }
    }

    @Override
    public void failWaitRequests(String appId, String subCode) {
        List<IpcFuture<?>> requests;
        synchronized (mWaitingRequest) {
            requests = mWaitingRequest.get(appId);
        }

        Log.i(TAG, "failWaitRequests appId=" + appId + ", subCode=" + subCode + "; size=" + (requests == null ? null : requests.size()) + "; " + this);
        if (requests == null) {
            return;
        }

        synchronized (requests) {
            if (requests.isEmpty()) {
                return;
            }

            Iterator<IpcFuture<?>> iterator = requests.iterator();
            while (iterator.hasNext()) {
                IpcFuture<?> future = iterator.next();
                if (future != null) {
                    future.fail(BPaaSResponse.RESULT_CODE_FAIL, subCode);
                }
                iterator.remove();
            }
        }
    }

    @Override
    public void write(IpcFuture<?> request) {
        if (isStop) {
            Log.w(TAG, "write ignore , already stop");
            return;
        }
        if (request == null) {
            Log.w(TAG, "write ignore , request is null");
            return;
        }

        mWriteQueue.offer(request);
        next();
    }

    @Override
    public void connect() {
        if (isStop) {
            Log.w(TAG, "start connect fail, channel stop");
            return;
        }
        if (isConnecting) {
            Log.w(TAG, "start connect fail, connecting");
            return;
        }

        // The IPC thread is created once and reused across reconnects; getLooper blocks until the
        // thread's looper exists and returns null if the thread is no longer alive.
        if (mIpcThread == null) {
            try {
                mIpcThread = new HandlerThread(TAG);
                mIpcThread.start();
                Looper ipcLooper = mIpcThread.getLooper();
                if (ipcLooper == null) {
                    throw new IllegalStateException("start HandlerThread looper null");
                }
                mIpcHandler = new Handler(ipcLooper);
            } catch (Throwable e) {
                Log.e(TAG, "start thread error", e);
                if (mIpcThread != null) {
                    mIpcThread.quit();
                }
                mIpcThread = null;
                mIpcHandler = null;
                notifyConnectionFailed(BPaaSResponse.ECODE_SERVICE_CONNECTED_FAIL);
                return;
            }
        }

        // 已有连接存在直接返回
        if (mBPaaSService != null) {
            Log.w(TAG, "start connect fail, already connected");
            return;
        }

        Log.i(TAG, "start connect:" + this);
        startConnectTime = SystemClock.elapsedRealtime();
        // Set before binding so that calls from doExecute or the package receiver return early
        // while this bind is pending.
        isConnecting = true;

        // Lets a later install or update of the package trigger a fresh connect().
        registerPackageEvent();

        mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        // The timeout fires 10 * 1000 = 10000 ms after this point unless a connection callback or
        // a failure path removes it first.
        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, DEFAULT_SERVICE_CONNECT_TIMEOUT);

        try {
            // 先启动 Service，再绑定到 service
            boolean success;
            try {
                Intent intent = new Intent("com.alipay.iot.bpaas.api.BPaaSService2");
                intent.setPackage(BPAAS_PACKAGE);
                ComponentName componentName = mContext.startService(intent);
                Log.i(TAG, "startService componentName=" + componentName);
                // startService returns null when no service matches the intent in BPAAS_PACKAGE,
                // reported as the service not existing rather than a generic connect failure.
                if (componentName == null) {
                    mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                    isConnecting = false;
                    notifyConnectionFailed(BPaaSResponse.ECODE_BPAAS_SERVICE_NOT_EXIST);
                    return;
                }
            } catch (Throwable e) {
                Log.e(TAG, "startService error", e);
                mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                isConnecting = false;
                notifyConnectionFailed(BPaaSResponse.ECODE_BPAAS_SERVICE_ERROR);
                return;
            }

            Intent intent = new Intent("com.alipay.iot.bpaas.api.BPaaSService2");
            intent.setPackage(BPAAS_PACKAGE);
            success = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            // On success the outcome arrives later through mConnection; returning here leaves
            // isConnecting set and the timeout armed.
            if (success) {
                return;
            } else {
                Log.w(TAG, "connect result fail");
            }
        } catch (Exception e) {
            Log.e(TAG, "connect error", e);
        }

        // Shared failure path for bindService returning false or throwing.
        mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        isConnecting = false;
        notifyConnectionFailed(BPaaSResponse.ECODE_SERVICE_CONNECTED_FAIL);
    }

    /**
     * Idempotent: a receiver that is already registered is kept, so repeated connect() calls
     * register it only once.
     */
    private synchronized void registerPackageEvent() {
        if (mPackageEventReceiver != null) {
            return;
        }
        mPackageEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (context == null || intent == null) {
                    return;
                }
                String dataString = intent.getDataString();
                if (dataString != null) {
                    // Package broadcasts carry a data string such as "package:com.example.app";
                    // stripping the prefix leaves the bare package name to compare.
                    dataString = dataString.replace("package:", "");
                }

                if (BPAAS_PACKAGE != null && BPAAS_PACKAGE.equals(dataString)) {
                    Log.i(TAG, "bpaas package event " + intent.getAction());
                    connect();
                }
            }
        };
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addDataScheme("package");
            mContext.registerReceiver(mPackageEventReceiver, filter);
            Log.i(TAG, "registerPackageEvent");
        } catch (Throwable e) {
            // Clearing the field lets the next connect() try to register again.
            mPackageEventReceiver = null;
            Log.e(TAG, "registerPackageEvent error", e);
        }
    }

    /**
     * Unregistering is attempted once and the field is cleared even if the platform call throws.
     */
    private synchronized void unregisterPackageEvent() {
        if (mPackageEventReceiver == null) {
            return;
        }
        try {
            mContext.unregisterReceiver(mPackageEventReceiver);
            Log.i(TAG, "unregisterPackageEvent");
        } catch (Throwable e) {
            Log.e(TAG, "unregisterPackageEvent error", e);
        }
        mPackageEventReceiver = null;
    }

    @Override
    public void stop() {
        isStop = true;
        Log.i(TAG, "stop connect:" + this);
        if (mIpcThread != null) {
            mIpcThread.quit();
        }
        mIpcThread = null;
        mIpcHandler = null;
        isConnecting = false;
        disconnect();
        mExecuting = false;
        unregisterPackageEvent();
    }

    /**
     * Flag 0 is the only flags value passed; a failure is only logged, and the connection is kept
     * without death notification.
     */
    private void linkToDeath() {
        if (mIpcBinder != null) {
            try {
                mIpcBinder.linkToDeath(mDeathRecipient, 0);
            } catch (Exception e) {
                Log.e(TAG, "linkToDeath error", e);
            }
        }
    }

    private void unlinkToDeath() {
        if (mIpcBinder != null) {
            try {
                mIpcBinder.unlinkToDeath(mDeathRecipient, 0);
            } catch (Exception e) {
                Log.e(TAG, "unlinkToDeath error", e);
            }
        }
    }

    /**
     * Only marks the pending connection as over and fails tracked requests; it does not unbind.
     */
    private void doConnectTimeout() {
        Log.i(TAG, "connect timeout");
        isConnecting = false;
        notifyConnectionFailed(BPaaSResponse.ECODE_SERVICE_CONNECTED_FAIL);
    }

    /**
     * 逐个执行写队列中的请求，前一个发送完成后再触发下一个。
     * 发送异常时请求失败，非数据过大的异常会断开连接。
     */
    private void doExecute() {
        // The polled queue is left intact; the requests are sent once a connection completes and
        // calls next().
        if (!isConnected()) {
            Log.i(TAG, "doExecute ignore, not connect");
            connect();
            return;
        }

        if (mWriteQueue.isEmpty()) {
            Log.i(TAG, "doExecute ignore, no tasks");
            return;
        }

        // request 发送需要保证是顺序执行的，同一时间只发送一个
        if (mExecuting) {
            Log.i(TAG, "doExecute ignore, executing");
            return;
        }

        // poll can still return null if another thread emptied the queue after the isEmpty check;
        // next() then re-runs the check.
        final IpcFuture<?> request = mWriteQueue.poll();
        if (request == null) {
            Log.i(TAG, "doExecute fail, request is null");
            next();
            return;
        }

        if (mIpcHandler == null) {
            Log.i(TAG, "doExecute fail, ipc handler is null");
            return;
        }

        // Set on the main thread before posting and cleared on the IPC thread after the send, so
        // at most one request is in flight at a time.
        mExecuting = true;
        Log.i(TAG, "start doExecute");

        // ipc running guard
        synchronized (mRunningTasks) {
            mRunningTasks.add(request);
        }

        mIpcHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the IPC thread; once send returns, the request stays in
                    // mRunningTasks until mSendCallback reports its response.
                    request.send(mBPaaSService, mSendCallback);
                    mExecuting = false;
                    Log.i(TAG, "doExecute success");
                    next();
                } catch (Throwable e) {
                    Log.e(TAG, "ipc startService error", e);

                    synchronized (mRunningTasks) {
                        mRunningTasks.remove(request);
                    }

                    mExecuting = false;

                    // An oversized payload fails only this request; the connection is kept and the
                    // next queued request is tried.
                    if (e instanceof TransactionTooLargeException) {
                        request.fail(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_SERVICE_SEND_LARGE_DATA);
                        next();
                    } else {
                        request.fail(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_CALL_SERVICE_SYSTEM_ERROR);
                        disconnect();
                        notifyConnectionFailed(BPaaSResponse.ECODE_SERVICE_CONNECTED_FAIL);
                    }
                }
            }
        });
    }

    /**
     * 请求收到响应后，从运行队列中移除
     */
    private final IpcFuture.SendCallback mSendCallback = new IpcFuture.SendCallback() {
        @Override
        public void onResponse(IpcFuture<?> request) {
            synchronized (mRunningTasks) {
                mRunningTasks.remove(request);
            }
        }
    };

    /**
     * Coalesces triggers: at most one MSG_EXECUTE is pending, and doExecute sends a single request
     * per run, calling next() again when that send finishes.
     */
    private void next() {
        if (mHandler.hasMessages(MSG_EXECUTE)) {
            Log.i(TAG, "has msg, ignore");
        } else {
            mHandler.sendEmptyMessage(MSG_EXECUTE);
        }
    }

    /**
     * 断开连接
     */
    private void disconnect() {
        Log.i(TAG, "disconnect");

        isConnecting = false;

        unlinkToDeath();
        mIpcBinder = null;

        // Unbinds once a service has been received. A bind that is still pending, for example
        // after a timeout, stays bound until stop().
        if (mBPaaSService != null || isStop) {
            try {
                mContext.unbindService(mConnection);
            } catch (Exception e) {
                Log.e(TAG, "disconnect error", e);
            }
        }

        // Cleared after unbinding because the unbind condition above reads mBPaaSService.
        mBPaaSService = null;
        clearTasks(BPaaSResponse.ECODE_SERVICE_CALL_DISCONNECTED);
    }

    @Override
    public boolean isConnected() {
        // Both the service and the IPC handler are required, so after stop() this is false even if
        // a service object was still held.
        return mBPaaSService != null && mIpcHandler != null;
    }

    @Override
    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * Fails running, per-appId waiting and init-waiting requests with the given subCode and
     * empties those collections; mWriteQueue is not touched. failWaitRequests is called while the
     * map lock is held, which works because Java monitors are reentrant on the same thread.
     */
    private void clearTasks(String subCode) {
        Log.i(TAG, "clearTasks subCode=" + subCode);

        synchronized (mRunningTasks) {
            Log.i(TAG, "clearTasks mRunningTasks:" + mRunningTasks.size());
            if (!mRunningTasks.isEmpty()) {
                Iterator<IpcFuture<?>> iterator = mRunningTasks.iterator();
                while (iterator.hasNext()) {
                    IpcFuture<?> request = iterator.next();
                    if (request != null) {
                        request.fail(BPaaSResponse.RESULT_CODE_FAIL, subCode);
                    }
                    iterator.remove();
                }
            }
        }

        synchronized (mWaitingRequest) {
            Log.i(TAG, "clearTasks mWaitingRequest:" + mWaitingRequest.size());
            if (!mWaitingRequest.isEmpty()) {
                Iterator<String> iterator = mWaitingRequest.keySet().iterator();
                while (iterator.hasNext()) {
                    String appId = iterator.next();
                    failWaitRequests(appId, subCode);
                }
            }
        }

        synchronized (mInitWaitingRequest) {
            Log.i(TAG, "clearTasks mInitWaitingRequest:" + mInitWaitingRequest.size());
            if (!mInitWaitingRequest.isEmpty()) {
                Iterator<IpcFuture<?>> iterator = mInitWaitingRequest.values().iterator();
                while (iterator.hasNext()) {
                    IpcFuture<?> future = iterator.next();
                    if (future != null) {
                        future.fail(BPaaSResponse.RESULT_CODE_FAIL, subCode);
                    }
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Listener callbacks are posted to the main thread, so listeners always run there, after the
     * current message finishes.
     */
    private void notifyConnected() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IpcListener listener : mListeners) {
                    if (listener != null) {
                        listener.onConnected(BPaaSIpcChannel.this);
                    }
                }
            }
        });
    }

    private void notifyDisconnect() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IpcListener listener : mListeners) {
                    if (listener != null) {
                        listener.onDisconnected(BPaaSIpcChannel.this);
                    }
                }
            }
        });
    }

    private void notifyConnectionFailed(String subCode) {
        // Tracked requests are failed synchronously, before the listeners are told about the
        // failure.
        clearTasks(subCode);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IpcListener listener : mListeners) {
                    if (listener != null) {
                        listener.onConnectionFailed(BPaaSIpcChannel.this);
                    }
                }
            }
        });
    }
}
