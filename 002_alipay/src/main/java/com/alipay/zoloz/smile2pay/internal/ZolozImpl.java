/*
 * Connects an app to a face-payment service in another package over Android binder IPC and runs
 * each request on one background HandlerThread. Most public methods post a runnable that binds
 * first if no binder is held, waiting up to TIMEOUT seconds for onServiceConnected. It then queues
 * a do-method, which checks the binder again, makes the remote call and reports any failure to the
 * caller's callback. Pending detect and verify callbacks sit in two maps keyed by zim id, so a
 * disconnect can fail them all through handleException. On reconnect, merchant info is
 * re-installed, event stubs are re-registered and a remembered detection is replayed.
 */
package com.alipay.zoloz.smile2pay.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.alipay.zoloz.scan2pay.ScanCallback;
import com.alipay.zoloz.scan2pay.ZolozScan;
import com.alipay.zoloz.smile2pay.ISmile2PayService;
import com.alipay.zoloz.smile2pay.InstallCallback;
import com.alipay.zoloz.smile2pay.MetaInfoCallback;
import com.alipay.zoloz.smile2pay.QueryCallback;
import com.alipay.zoloz.smile2pay.ZolozConfig;
import com.alipay.zoloz.smile2pay.ZolozConnectCallback;
import com.alipay.zoloz.smile2pay.booth.BoothCallback;
import com.alipay.zoloz.smile2pay.booth.BoothMetaInfoCallback;
import com.alipay.zoloz.smile2pay.booth.BoothView;
import com.alipay.zoloz.smile2pay.booth.IBoothCallback;
import com.alipay.zoloz.smile2pay.camera.CameraPreviewCallback;
import com.alipay.zoloz.smile2pay.camera.ZolozCamera;
import com.alipay.zoloz.smile2pay.detect.DetectCallback;
import com.alipay.zoloz.smile2pay.detect.FaceAttr;
import com.alipay.zoloz.smile2pay.detect.IDetectCallback;
import com.alipay.zoloz.smile2pay.event.OperationEventCallbackStub;
import com.alipay.zoloz.smile2pay.event.SmileEventCallback;
import com.alipay.zoloz.smile2pay.event.SmileEventCallbackStub;
import com.alipay.zoloz.smile2pay.feature.FeatureCallback;
import com.alipay.zoloz.smile2pay.feature.FeatureListInfo;
import com.alipay.zoloz.smile2pay.feature.ZolozFeature;
import com.alipay.zoloz.smile2pay.general.GeneralCallback;
import com.alipay.zoloz.smile2pay.general.GeneralResponse;
import com.alipay.zoloz.smile2pay.general.IGeneralCallback;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.log.Logger;
import com.alipay.zoloz.smile2pay.query.IQueryCallback;
import com.alipay.zoloz.smile2pay.verify.IVerifyCallback;
import com.alipay.zoloz.smile2pay.verify.Smile2PayResponse;
import com.alipay.zoloz.smile2pay.verify.VerifyCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance starts its own worker thread and holds its own binding and callback state, so two
 * instances mean two threads and two separate connections to the same service.
 */
public final class ZolozImpl {

    /**
     * The ZIM_ID_* strings are fixed keys for mDetectCallbacks and mVerifyCallbacks when the
     * caller supplies no zim id. The local detect, local verify, speedy verify and prepare keys
     * are also sent to the service as the zim id itself.
     */
    private static final String ZIM_ID_LOCAL_DETECT = "zim_id_local_detect";

    private static final String ZIM_ID_LOCAL_VERIFY = "zim_id_local_verify";

    private static final String ZIM_ID_SPEEDY_VERIFY = "zim_id_speedy_verify";

    private static final String ZIM_ID_PREPARE_VERIFY = "zim_id_prepare_verify";

    /**
     * The feature keys live in mVerifyCallbacks only from the feature method's worker run until
     * its do-method ends. A disconnect in that window therefore fails the feature callback through
     * handleException like any pending verify.
     */
    private static final String ZIM_ID_LOAD_FEATURE = "zim_id_load_feature";

    private static final String ZIM_ID_RELEASE_FEATURE = "zim_id_release_feature";

    private static final String ZIM_ID_INSERT_FEATURE = "zim_id_insert_feature";

    private static final String ZIM_ID_REMOVE_FEATURE = "zim_id_remove_feature";

    private static final String ZIM_ID_SET_FEATURE_ORDER = "zim_id_set_feature_order";

    private static final String TAG = "Zoloz";

    /**
     * bindService targets the service by this package plus SMILE2PAY_ACTION; setting the package
     * makes the Intent explicit, which Android requires for bindService on current releases.
     */
    private static final String SMILE2PAY_PACKAGE = "com.alipay.zoloz.smile";

    private static final String SMILE2PAY_ACTION = "com.alipay.zoloz.smile2pay.Smile2PayService";

    /**
     * Seconds that bindService blocks the worker thread waiting for onServiceConnected. When it
     * expires the wait ends quietly, and the queued do-method then finds a null binder and reports
     * an error itself.
     */
    private static final int TIMEOUT = 15;

    /**
     * Static: it changes the logger used through Log and is not tied to any instance of this
     * class.
     */
    public static void setLogger(Logger logger) {
        com.alipay.iot.bpaas.api.log.Log.setLogger(logger);
    }

    private final Context mContext;

    /**
     * Handler on the zoloz_instance thread. Requests are serialized here, so mExtInfo,
     * lastDetectEntity and the single-slot callbacks are mostly read and written from this one
     * thread.
     */
    private final Handler mHandler;

    /**
     * Used only to add the BoothView to the caller's view tree, which Android requires on the UI
     * thread.
     */
    private final Handler mMainHandler;

    /**
     * Binder proxy; null means not connected. It is set in onServiceConnected on the main thread
     * and cleared by unbindService or onServiceDisconnected. Each do-method rechecks it, because
     * bindService can time out and leave it null.
     */
    private ISmile2PayService mSmileToPayService;

    /**
     * Merchant info sent by install(). The same map object is passed on every install, so
     * setMerchantInfo updates it in place instead of replacing the reference.
     */
    private Map<String, Object> mExtInfo = new HashMap<String, Object>();

    /**
     * Pending verify and feature callbacks keyed by zim id. It is a ConcurrentHashMap because
     * binder threads remove entries in onResponse while the worker thread adds them. Starting any
     * detect clears this map without notifying the removed callbacks.
     */
    private Map<String, VerifyCallback> mVerifyCallbacks = new ConcurrentHashMap<String, VerifyCallback>();
    /**
     * Together with mFailedResponse, holds the callback and response of the last verify whose
     * subCode contained "Z1063" while ignoreManyCall was set; processResponseForXpaas consumes
     * both.
     */
    private VerifyCallback mLastVerifyCallback;
    private Smile2PayResponse mFailedResponse;

    /**
     * A new connection is made for each bind attempt, so each attempt gets its own one-shot latch.
     * It is null whenever no binding is held.
     */
    private ZolozServiceConnection mServiceConnection;

    /**
     * Pending detect callbacks keyed by zim id. Starting a verify or any feature operation clears
     * this map without notifying the callbacks in it.
     */
    private Map<String, DetectCallback> mDetectCallbacks = new ConcurrentHashMap<String, DetectCallback>();
    /**
     * When non-null, it keeps the binding alive across disconnects and makes onServiceConnected
     * replay that detection. Only a command whose commandCode parses to EXIT sets it back to null.
     */
    private LastDetectEntity lastDetectEntity;

    /**
     * Told of every connect and disconnect. While it is set, a disconnect also triggers a rebind.
     */
    private ZolozConnectCallback mConnectCallback;

    /**
     * Binder stub registered with the service on every connect; it holds the listeners added
     * through register(SmileEventCallback). A non-empty listener set keeps the binding alive after
     * a disconnect.
     */
    private final SmileEventCallbackStub mSmileEventCallback = new SmileEventCallbackStub();

    /**
     * Registered through registerOperation together with this app's package name. Unlike
     * mSmileEventCallback, its listeners are not checked when deciding whether to rebind after a
     * disconnect.
     */
    private final OperationEventCallbackStub mOperationEventCallback = new OperationEventCallbackStub();

    /**
     * Created lazily by the first scan register and reused after that; it does not depend on the
     * binder held here.
     */
    private ZolozScan mZolozScan;

    /**
     * Single-slot callbacks: a newer query, call or cancel overwrites the slot, and the remote
     * answer goes to whatever the slot holds when it arrives.
     */
    private QueryCallback mQueryCallback;
    private GeneralCallback mGeneralCallback;

    /**
     * Set by doBoothCreate and shared by boothResume, boothPause, boothDestroy and boothInvoke for
     * error reports. boothDestroy releases it and sets it to null.
     */
    private BoothCallback mBoothCallback;

    /**
     * Cached booth meta info JSON. It is stored only when the string has both "sn" and "bizTid"
     * keys, and getBoothMetaInfo returns it without contacting the service.
     */
    private String boothMetaInfo;

    /**
     * Keeps the application context, so the binding and the camera setup do not hold on to
     * whatever Activity created this object.
     */
    public ZolozImpl(Context context) {
        mContext = context.getApplicationContext();

        HandlerThread handlerThread = new HandlerThread("zoloz_instance");
        // A daemon thread does not keep the JVM running; maximum priority is applied to the whole
        // request queue.
        handlerThread.setDaemon(true);
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        Log.w(TAG, "new ZolozImpl() : HandlerThread(zoloz_instance).start()");

        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Stores the merchant info and then either binds, in which case onServiceConnected sends
     * mExtInfo itself, or, if already connected, sends it again at once. Install errors are only
     * logged; the caller gets no result.
     */
    public void install(final Map<String, Object> extInfo) {
        Log.d(TAG, "Zoloz.install() : extInfo=" + extInfo);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setMerchantInfo(extInfo);
                if (null == mSmileToPayService) {
                    bindService();
                } else {
                    try {
                        mSmileToPayService.install(mExtInfo);
                    } catch (final Throwable e) {
                        Log.e(TAG, e);
                    }
                }
            }
        });
    }

    /**
     * A null info keeps the previous contents, while a non-null map, even an empty one, replaces
     * them completely. Example: mExtInfo {a=1} and info {b=2} give {b=2}; info null leaves {a=1}.
     */
    private void setMerchantInfo(final Map<String, Object> info) {
        String now = null == info ? "null" : TextUtils.join(",", info.entrySet());
        String old = null == mExtInfo ? "null" : TextUtils.join(",", mExtInfo.entrySet());
        Log.d(TAG, "setMerchantInfo() info=[" + now + "], mExtInfo=[" + old + "]");
        if (null != info) {
            mExtInfo.clear();
            mExtInfo.putAll(info);
        }
    }

    /**
     * ServiceConnection callbacks arrive on the main thread while bindService waits on
     * countDownLatch on the worker thread. Counting down in either onServiceConnected or
     * onServiceDisconnected releases that wait.
     */
    private class ZolozServiceConnection implements ServiceConnection {
        /**
         * One-shot latch: once counted down, it stays open for the rest of this connection's life.
         */
        CountDownLatch countDownLatch = new CountDownLatch(1);

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.w(TAG, getClass().getSimpleName() + ".onServiceConnected() : name=" + name
                    + ", service=" + service);
            mSmileToPayService = ISmile2PayService.Stub.asInterface(service);

            // Posted to the front of the worker queue so install, register and replay run before
            // the do-method that the waiting caller posts once the latch opens. countDown comes
            // after this post for exactly that ordering.
            mHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    // The three setup calls follow one rule: a dead binder or an oversized
                    // transaction unbinds and stops the setup, while any other error is logged and
                    // setup goes on to the next call.
                    try {
                        Log.d(TAG, "mSmileToPayService.install(mExtInfo) : mExtInfo=" + mExtInfo);
                        mSmileToPayService.install(mExtInfo);
                    } catch (Throwable e) {
                        Log.e(TAG, "Failed to call Smile2PayService.install()", e);
                        if (e instanceof DeadObjectException
                                || e instanceof TransactionTooLargeException) {
                            unbindService();
                            return;
                        }
                    }

                    try {
                        mSmileToPayService.register(mSmileEventCallback);
                    } catch (Throwable e) {
                        Log.e(TAG,
                                "Failed to call Smile2PayService.register(ISmileEventCallback)", e);
                        if (e instanceof DeadObjectException
                                || e instanceof TransactionTooLargeException) {
                            unbindService();
                            return;
                        }
                    }

                    try {
                        // The operation stub is registered with this app's package name in its own
                        // String map, separate from mExtInfo.
                        Map<String,String> extInfo=new HashMap<String, String>();
                        extInfo.put("packageName",mContext.getPackageName());
                        mSmileToPayService.registerOperation(extInfo,mOperationEventCallback);
                        Log.i(TAG,"registerOperation success");
                    } catch (Throwable e) {
                        Log.e(TAG,
                                "Failed to call Smile2PayService.registerOperation(ISmileEventCallback)", e);
                        if (e instanceof DeadObjectException
                                || e instanceof TransactionTooLargeException) {
                            unbindService();
                            return;
                        }
                    }


                    // Replays the remembered only_detect_entry detection with its saved copy of
                    // params. doDetect stores the entry again, so the replay survives later
                    // reconnects too.
                    if (null != lastDetectEntity) {
                        Log.d(TAG, "doDetect() : lastDetectEntity=" + lastDetectEntity);
                        doDetect(lastDetectEntity.zimId, lastDetectEntity.params,
                                lastDetectEntity.detectCallback);
                    }
                }
            });

            Log.d(TAG, "countDownLatch.countDown() 1");
            countDownLatch.countDown();

            // Called on the main thread after the latch opens. The setup runnable may still be
            // queued or may later fail, so this signal means only that the binder arrived.
            if (mConnectCallback != null) {
                mConnectCallback.onConnect(true, name);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, getClass().getSimpleName() + ".onServiceDisconnected() : name=" + name);
            Log.e(TAG, "mContext.unbindService(this)");
            // Unbinding this dead connection stops Android from reconnecting it on its own; any
            // rebind below makes a fresh ZolozServiceConnection with a new latch.
            try {
                mContext.unbindService(this);
            } catch (Throwable e) {
                Log.w(TAG, "", e);
            } finally {
                Log.d(TAG, "countDownLatch.countDown() 2");
                // Counted down here as well, so a worker still blocked in bindService wakes up
                // instead of waiting out the full TIMEOUT.
                countDownLatch.countDown();

                mServiceConnection = null;
                mSmileToPayService = null;
            }

            // Both callback arguments are null, so every pending detect and verify callback,
            // including feature callbacks, is failed with DISCONNECT_ERROR and both maps are
            // emptied.
            handleException(ZCodeConstants.DISCONNECT_ERROR, null, null);

            // A rebind happens only if something still needs events: a connect callback,
            // registered smile event listeners, or a remembered detection.
            boolean keepAlive = false;

            if (mConnectCallback != null) {
                mConnectCallback.onConnect(false, name);
                keepAlive = true;
            }

            if (!mSmileEventCallback.isEmpty()) {
                keepAlive = true;
            }

            if (null != lastDetectEntity) {
                keepAlive = true;
            }
            Log.d(TAG, "keepAlive=" + keepAlive);

            if (keepAlive) {
                // Front of queue, so the rebind runs before requests already waiting on the worker
                // thread, and those requests then find a binder.
                mHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        bindService();
                    }
                });
            }
        }

        /**
         * Only logged; no rebind is started from this path.
         */
        @Override
        public void onBindingDied(ComponentName name) {
            Log.w(TAG, getClass().getSimpleName() + ".onBindingDied() : name=" + name);
        }
    }

    /**
     * Must run on the worker thread, because it blocks that thread for up to TIMEOUT seconds. It
     * returns at once if a binder is already held, so repeated queued bind requests do nothing
     * after the first one connects.
     */
    private void bindService() {
        if (null != mSmileToPayService) {
            Log.i(TAG, "bindService : already bind");
            return;
        }

        Intent intent = new Intent();
        intent.setAction(SMILE2PAY_ACTION);
        intent.setPackage(SMILE2PAY_PACKAGE);
        mServiceConnection = new ZolozServiceConnection();


        boolean ret = false;
        try {
            Log.i(TAG, "bindService : begin");
            ret = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            Log.i(TAG, "bindService : ret = " + ret);

            // The result of await is ignored, so a timeout and a successful connect look the same
            // here; callers rely on each do-method rechecking mSmileToPayService.
            if (ret) {
                Log.d(TAG, "serviceConnection.countDownLatch.await(5, TimeUnit.SECONDS) begin.");
                mServiceConnection.countDownLatch.await(TIMEOUT, TimeUnit.SECONDS);
                Log.d(TAG, "serviceConnection.countDownLatch.await(5, TimeUnit.SECONDS) end. mSmileToPayService=" + mSmileToPayService);
            }
        } catch (Throwable e) {
            Log.w(TAG, e);
        }

        // A refused or failed bind still unbinds the new connection object, and the unbind in turn
        // clears both fields.
        if (!ret) {
            unbindService();
        }
    }

    /**
     * Works when no connection exists: the null check skips the unbind, and the finally still
     * clears both the connection and the binder.
     */
    private void unbindService() {
        Log.e(TAG, "mContext.unbindService() serviceConnection=" + mServiceConnection);
        try {
            if (null != mServiceConnection) {
                mContext.unbindService(mServiceConnection);
            }
        } catch (final Throwable e) {
            Log.w(TAG, "", e);
        } finally {
            mServiceConnection = null;
            mSmileToPayService = null;
        }

    }

    /**
     * Merchant info from params replaces mExtInfo before the call unless params is null. Failures
     * arrive as onMetaInfo(null, {subCode, subMsg}), using GET_METAINFO_ERROR2 when something
     * thrown escapes this worker step.
     */
    public void getMetaInfo(final Map<String, Object> params, final MetaInfoCallback metaInfoCallback) {
        final String p = null == params ? "null" : TextUtils.join(",", params.entrySet());
        Log.i(TAG, "getMetaInfo() begin, params=" + p);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setMerchantInfo(params);

                Log.i(TAG, "getMetaInfo() in worker thread begin, params=" + p
                        + ", mSmileToPayService=" + mSmileToPayService);
                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doGetMetaInfo(params, metaInfoCallback);
                            }
                        });
                    } else {
                        doGetMetaInfo(params, metaInfoCallback);
                    }
                } catch (final Throwable e) {
                    Log.w(TAG, e);
                    // Capacity 2 fits the subCode and subMsg entries.
                    Map<String, Object> extInfo = new HashMap<String, Object>(2);
                    extInfo.put("subCode", ZCodeConstants.GET_METAINFO_ERROR2);
                    extInfo.put("subMsg", ZCodeConstants.getMessage(ZCodeConstants.GET_METAINFO_ERROR2));
                    try {
                        metaInfoCallback.onMetaInfo(null, extInfo);
                    } catch (final Throwable ee) {
                        Log.w(TAG, ee);
                    }
                }
            }
        });
    }

    /**
     * Gives one of three outcomes: not connected gives SMILE_SERVICE_ERROR; a remote failure, null
     * or empty reply gives GET_METAINFO_ERROR; otherwise the string is delivered with a null
     * extInfo. Exceptions thrown by the callback are only logged.
     */
    private void doGetMetaInfo(final Map<String, Object> params, final MetaInfoCallback metaInfoCallback) {
        final String p = null == params ? "null" : TextUtils.join(",", params.entrySet());
        Log.i(TAG, "doGetMetaInfo() begin, params=" + p + ", mSmileToPayService="
                + mSmileToPayService);
        if (null == mSmileToPayService) {
            Map<String, Object> extInfo = new HashMap<String, Object>(2);
            extInfo.put("subCode", ZCodeConstants.SMILE_SERVICE_ERROR);
            extInfo.put("subMsg", ZCodeConstants.getMessage(ZCodeConstants.SMILE_SERVICE_ERROR));
            try {
                metaInfoCallback.onMetaInfo(null, extInfo);
            } catch (final Throwable e) {
                Log.w(TAG, e);
            }
        } else {
            String metaInfo = null;
            long start = System.currentTimeMillis();
            try {
                metaInfo = mSmileToPayService.getMetaInfo(params);
            } catch (final Throwable e) {
                Log.w(TAG, e);
                if (e instanceof DeadObjectException
                        || e instanceof TransactionTooLargeException) {
                    unbindService();
                }
            } finally {
                Log.i(TAG, "doGetMetaInfo() end, cost " + (System.currentTimeMillis() - start)
                        + " ms. metaInfo=" + metaInfo);
            }

            // isEmpty covers both a null left by a failed call and an empty reply from the
            // service.
            if (TextUtils.isEmpty(metaInfo)) {
                Map<String, Object> extInfo = new HashMap<String, Object>(2);
                extInfo.put("subCode", ZCodeConstants.GET_METAINFO_ERROR);
                extInfo.put("subMsg", ZCodeConstants.getMessage(ZCodeConstants.GET_METAINFO_ERROR));
                try {
                    metaInfoCallback.onMetaInfo(null, extInfo);
                } catch (final Throwable e) {
                    Log.w(TAG, e);
                }
            } else {
                try {
                    metaInfoCallback.onMetaInfo(metaInfo, null);
                } catch (final Throwable e) {
                    Log.w(TAG, e);
                }
            }

        }
    }

    /**
     * Adds verifyMode to the caller's own map, not a copy, before posting. The callback is stored
     * under ZIM_ID_LOCAL_DETECT, so a second local detect replaces the first one's entry.
     */
    public void detect(final Map<String, Object> params, final DetectCallback detectCallback) {
        final String p = null == params ? "null" : TextUtils.join(",", params.keySet());
        Log.i(TAG, "detect(Local) begin, params=" + p);

        final Map<String, Object> extInfo = null == params ? new HashMap<String, Object>() : params;
        extInfo.put("verifyMode", ZolozConfig.VerifyMode.LOCAL_VERIFY);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "detect(Local) in worker thread begin, params=" + p
                        + ", mSmileToPayService=" + mSmileToPayService);

                // Dropping pending verify callbacks here notifies none of them; from then on only
                // the detect map is failed on errors.
                mVerifyCallbacks.clear();
                mDetectCallbacks.put(ZIM_ID_LOCAL_DETECT, detectCallback);

                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doDetect(ZIM_ID_LOCAL_DETECT, extInfo, detectCallback);
                            }
                        });
                    } else {
                        doDetect(ZIM_ID_LOCAL_DETECT, extInfo, detectCallback);
                    }
                } catch (final Throwable e) {
                    Log.w(TAG, e);
                    handleException(ZCodeConstants.SMILE_APP_ERROR, detectCallback, null);
                }
            }
        });
    }

    /**
     * Remote detect: the caller's map gets verifyMode REMOTE_VERIFY and the callback is keyed by
     * the caller's zimId.
     */
    public void detect(final String zimId, final Map<String, Object> params,
                       final DetectCallback detectCallback) {
        final String p = null == params ? "null" : TextUtils.join(",", params.keySet());
        Log.i(TAG, "detect() begin, zimId=" + zimId + ", params=" + p);

        // An empty or null zimId becomes an exit command instead of a detection. Example:
        // detect("", null, cb) sends command({commandCode=EXIT}), which also clears
        // lastDetectEntity, and cb is never called.
        if (TextUtils.isEmpty(zimId)) {
            Map<String, Object> extInfo = null == params ? new HashMap<String, Object>() : params;
            extInfo.put("commandCode", ZolozConfig.CommandCode.EXIT);
            command(extInfo);
            return;
        }

        final Map<String, Object> extInfo = null == params ? new HashMap<String, Object>() : params;
        extInfo.put("verifyMode", ZolozConfig.VerifyMode.REMOTE_VERIFY);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "detect() in worker thread begin, zimId=" + zimId + ", params=" + p
                        + ", mSmileToPayService=" + mSmileToPayService);

                mVerifyCallbacks.clear();
                mDetectCallbacks.put(zimId, detectCallback);

                try {

                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doDetect(zimId, extInfo, detectCallback);
                            }
                        });
                    } else {
                        doDetect(zimId, extInfo, detectCallback);
                    }
                } catch (final Throwable e) {
                    Log.w(TAG, e);
                    handleException(ZCodeConstants.SMILE_APP_ERROR, detectCallback, null);
                }
            }
        });
    }

    /**
     * Called only on the worker thread. Failures are reported to this detectCallback only, and a
     * successful call leaves its entry in mDetectCallbacks until handleException or a verify or
     * feature call clears it.
     */
    private void doDetect(final String zimId, final Map<String, Object> params, final DetectCallback detectCallback) {
        final String p = null == params ? "null" : TextUtils.join(",", params.keySet());
        Log.i(TAG, "doDetect() begin, zimId=" + zimId + ", params=" + p + ", mSmileToPayService="
                + mSmileToPayService);
        if (null == mSmileToPayService) {
            Log.w(TAG, new IllegalStateException("null == mSmileToPayService"));
            handleException(ZCodeConstants.SMILE_APP_ERROR, detectCallback, null);
        } else {
            long start = System.currentTimeMillis();
            try {
                // The stub's methods run on binder threads and forward each event straight to
                // detectCallback. Nothing here switches threads, so the callback must cope with
                // being called off the main thread.
                mSmileToPayService.detect(zimId, params, new IDetectCallback.Stub() {

                    @Override
                    public void onTriggerEvent(int eventCode, boolean occurred, Bundle extInfo)
                            throws RemoteException {
                        detectCallback.triggerEvent(eventCode, occurred, extInfo);
                    }

                    @Override
                    public void onFaceTrack(List<FaceAttr> faceAttrs, Bundle extInfo)
                            throws RemoteException {
                        detectCallback.faceTrack(faceAttrs, extInfo);
                    }

                    @Override
                    public void onFaceDetect(boolean detect, boolean passed, Bundle extInfo) {
                        detectCallback.faceDetect(detect, passed, extInfo);
                    }

                    @Override
                    public void onFaceVerify(Smile2PayResponse smileResponse) throws RemoteException {
                        detectCallback.faceVerify(smileResponse);
                    }

                    @Override
                    public void onError(String errorCode, String msg, Bundle reserved)
                            throws RemoteException {
                        detectCallback.error(errorCode, msg);
                    }
                });

                // The flag counts only as a real Boolean; a String "true" or any other type is
                // treated as false.
                boolean onlyDetectEntry = false;
                if (null != params) {
                    Object onlyDetectEntryValue = params.get("only_detect_entry");
                    if (onlyDetectEntryValue instanceof Boolean) {
                        onlyDetectEntry = (boolean)onlyDetectEntryValue;
                    }
                }

                if (onlyDetectEntry) { // remembered so the detection is restarted after a reconnect
                    if (null == lastDetectEntity) {
                        lastDetectEntity = new LastDetectEntity();
                    }
                    lastDetectEntity.zimId = zimId;
                    // A shallow copy taken after the remote call succeeds, so later changes to the
                    // caller's map do not change what a reconnect replays. If the call throws,
                    // this block is skipped and nothing is remembered.
                    lastDetectEntity.params = new HashMap(params.size());
                    lastDetectEntity.params.putAll(params);
                    lastDetectEntity.detectCallback = detectCallback;
                }
            } catch (final Throwable e) {
                Log.w(TAG, e);
                // A dead binder or an oversized transaction also drops the binding, so the next
                // request rebinds. Any failure reports SMILE_SERVICE_ERROR to this callback.
                if (e instanceof DeadObjectException
                        || e instanceof TransactionTooLargeException) {
                    unbindService();
                }
                handleException(ZCodeConstants.SMILE_SERVICE_ERROR, detectCallback, null);
            } finally {
                Log.i(TAG, "doDetect() end, zimId=" + zimId + ", cost "
                        + (System.currentTimeMillis() - start) + " ms.");
            }
        }
    }

    /**
     * verifyMode = 1
     */
    public void verify(Map<String, Object> params, final VerifyCallback verifyCallback) {
        final String p = null == params ? "null" : TextUtils.join(",", params.keySet());
        Log.i(TAG, "verify(Local) begin, params=" + p);

        // Like detect, writes verifyMode into the caller's own map. The callback is keyed by
        // ZIM_ID_LOCAL_VERIFY, so it replaces any earlier local verify still pending.
        final Map<String, Object> extInfo = null == params ? new HashMap<String, Object>() : params;
        extInfo.put("verifyMode", ZolozConfig.VerifyMode.LOCAL_VERIFY);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "verify(Local) in worker thread begin: " + " mSmileToPayService="
                        + mSmileToPayService);
                // Pending detect callbacks are dropped here without notice, which means a later
                // error notifies verify callbacks only.
                mDetectCallbacks.clear();
                mVerifyCallbacks.put(ZIM_ID_LOCAL_VERIFY, verifyCallback);
                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doVerify(ZIM_ID_LOCAL_VERIFY, extInfo, verifyCallback);
                            }
                        });
                    } else {
                        doVerify(ZIM_ID_LOCAL_VERIFY, extInfo, verifyCallback);
                    }
                } catch (final Throwable e) {
                    Log.w(TAG, e);
                    handleException(ZCodeConstants.SMILE_APP_ERROR, null, verifyCallback);
                }
            }
        });

    }

    /**
     * Sets zimMode to "lite" instead of a verifyMode and uses ZIM_ID_SPEEDY_VERIFY as both the map
     * key and the zim id sent to the service. Like verify, it writes into the caller's own map.
     */
    public void speedyVerify(Map<String, Object> params, final VerifyCallback verifyCallback) {
        final String p = null == params ? "null" : TextUtils.join(",", params.entrySet());
        Log.i(TAG, "speedyVerify() begin, params=" + p);

        final Map<String, Object> extInfo = null == params ? new HashMap<String, Object>() : params;
        extInfo.put("zimMode", "lite");

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "speedyVerify() in worker thread begin: " + " mSmileToPayService="
                        + mSmileToPayService);

                mDetectCallbacks.clear();
                mVerifyCallbacks.put(ZIM_ID_SPEEDY_VERIFY, verifyCallback);
                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doVerify(ZIM_ID_SPEEDY_VERIFY, extInfo, verifyCallback);
                            }
                        });
                    } else {
                        doVerify(ZIM_ID_SPEEDY_VERIFY, extInfo, verifyCallback);
                    }
                } catch (final Throwable e) {
                    Log.w(TAG, e);
                    handleException(ZCodeConstants.SMILE_APP_ERROR, null, verifyCallback);
                }
            }
        });
    }

    /**
     * verifyMode = 0
     */
    public void verify(final String zimId, Map<String, Object> params, final VerifyCallback verifyCallback) {
        // parseInitParams runs on the worker thread, so any merchant info it installs is applied
        // in order with other queued work. The callback is keyed by the possibly changed zim id.
        final String p = null == params ? "null" : TextUtils.join(",", params.keySet());
        Log.i(TAG, "verify() begin, zimId=" + zimId + ", params=" + p);

        final Map<String, Object> extInfo = null == params ? new HashMap<String, Object>() : params;
        extInfo.put("verifyMode", ZolozConfig.VerifyMode.REMOTE_VERIFY);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "verify() in worker thread begin, zimId=" + zimId + ", params=" + p
                        + ", mSmileToPayService=" + mSmileToPayService);
                final String newZimId = parseInitParams(zimId, extInfo);
                mDetectCallbacks.clear();
                mVerifyCallbacks.put(newZimId, verifyCallback);
                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doVerify(newZimId, extInfo, verifyCallback);
                            }
                        });
                    } else {
                        doVerify(newZimId, extInfo, verifyCallback);
                    }
                } catch (final Throwable e) {
                    Log.w(TAG, e);
                    handleException(ZCodeConstants.SMILE_APP_ERROR, null, verifyCallback);
                }
            }
        });
    }

    /**
     * Called only on the worker thread. A failure reports VERIFY_ERROR to this callback only and
     * clears mLastVerifyCallback.
     */
    private void doVerify(final String zimId, Map<String, Object> params, final VerifyCallback verifyCallback) {
        final String p = null == params ? "null" : TextUtils.join(",", params.keySet());
        Log.i(TAG, "doVerify() begin, zimId=" + zimId + ", params=" + p + ", mSmileToPayService="
                + mSmileToPayService);
        if (null == mSmileToPayService) {
            Log.w(TAG, new IllegalStateException("null == mSmileToPayService"));
            handleException(ZCodeConstants.SMILE_APP_ERROR, null, verifyCallback);
        } else {
            long start = System.currentTimeMillis();
            try {
                // The value is cast when the key is present. A null or non-Boolean value throws
                // inside the try, which is reported as VERIFY_ERROR before any remote call is
                // made.
                final boolean ignoreManyCall = params != null && params.containsKey("ignoreManyCall") ?
                        (boolean)params.get("ignoreManyCall") : false;
                mSmileToPayService.verify(zimId, params, new IVerifyCallback.Stub() {
                    @Override
                    public void onResponse(Smile2PayResponse response) {
                        if (ignoreManyCall) {
                            processResponseForXpaas(zimId, verifyCallback, response);
                        } else {
                            verifyCallback.response(response);
                            mVerifyCallbacks.remove(zimId);
                            mLastVerifyCallback = null;
                        }
                    }
                });
            } catch (final Throwable e) {
                Log.w(TAG, e);
                if (e instanceof DeadObjectException
                        || e instanceof TransactionTooLargeException) {
                    unbindService();
                }
                handleException(ZCodeConstants.VERIFY_ERROR, null, verifyCallback);
                mLastVerifyCallback = null;
            } finally {
                Log.i(TAG, "doVerify() end, cost " + (System.currentTimeMillis() - start) + " ms.");
            }
        }
    }

    /**
     * Runs on the worker thread. Failures call handleException with both callbacks null, so a
     * failed command fails every pending detect and verify callback, not just one.
     */
    public void command(final Map<String, Object> params) {
        final String p = null == params ? "null" : TextUtils.join(",", params.entrySet());
        Log.i(TAG, "command() begin, params=" + p + ", mSmileToPayService=" + mSmileToPayService);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "command() in worker thread begin, params=" + p
                        + ", mSmileToPayService=" + mSmileToPayService);
                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doCommand(params);
                            }
                        });
                    } else {
                        doCommand(params);
                    }
                } catch (final Throwable e) {
                    Log.w(TAG, e);
                    handleException(ZCodeConstants.SMILE_APP_ERROR, null, null);
                }
            }
        });
    }

    /**
     * commandCode is parsed from toString(), so an Integer and its decimal String both work. A
     * value that does not parse as an int is logged and treated as not-exit.
     */
    private void doCommand(final Map<String, Object> params) {
        final String p = null == params ? "null" : TextUtils.join(",", params.entrySet());
        Log.i(TAG, "doCommand() begin, params=" + p + ", mSmileToPayService=" + mSmileToPayService);
        boolean exit = false;
        if (null != params) {
            Object commandCodeValue = params.get("commandCode");
            if (null != commandCodeValue) {
                try {
                    int commandCode = Integer.parseInt(commandCodeValue.toString());
                    exit = (ZolozConfig.CommandCode.EXIT == commandCode);
                } catch (final Throwable e) {
                    Log.w(TAG, e);
                }
            }
        }
        // Cleared before the binder check, so an exit command stops the reconnect replay even when
        // no service is connected.
        if (exit) {
            lastDetectEntity = null;
        }

        if (null == mSmileToPayService) {
            Log.w(TAG, new IllegalStateException("null == mSmileToPayService"));
            handleException(ZCodeConstants.SMILE_APP_ERROR, null, null);
        } else {
            long start = System.currentTimeMillis();
            try {
                mSmileToPayService.command(params);
            } catch (final Throwable e) {
                Log.w(TAG, e);
                if (e instanceof DeadObjectException
                        || e instanceof TransactionTooLargeException) {
                    unbindService();
                }
                handleException(ZCodeConstants.SMILE_SERVICE_ERROR, null, null);
            } finally {
                Log.i(TAG,
                        "doCommand() end, cost " + (System.currentTimeMillis() - start) + " ms.");
            }
        }
    }

    /**
     * A null callback argument fails every entry of that map and empties it. A non-null one is
     * removed by identity (first match only) and notified alone, even if it was never in the map.
     * Errors thrown by a given non-null callback propagate to the caller.
     */
    private void handleException(String subCode, DetectCallback detectCallback,
                                 VerifyCallback verifyCallback) {
        String message = ZCodeConstants.getMessage(subCode);
        if (null == detectCallback) {
            // The iterator removes each entry in its finally block, so a callback that throws is
            // still removed; the clear afterwards also drops anything added while iterating.
            if (!mDetectCallbacks.isEmpty()) {
                for (Iterator<Map.Entry<String, DetectCallback>> iterator = mDetectCallbacks
                        .entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, DetectCallback> entry = iterator.next();
                    String k = entry.getKey();
                    DetectCallback v = entry.getValue();
                    try {
                        v.error(subCode, message);
                    } catch (Throwable e) {
                        Log.w(TAG, "zimId=" + k + ", DetectCallback=" + v, e);
                    } finally {
                        iterator.remove();
                    }
                }
                mDetectCallbacks.clear();
            }
        } else {
            for (Iterator<Map.Entry<String, DetectCallback>> iterator = mDetectCallbacks
                    .entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, DetectCallback> entry = iterator.next();
                if (entry.getValue() == detectCallback) {
                    iterator.remove();
                    break;
                }
            }
            detectCallback.error(subCode, message);
        }

        if (null == verifyCallback) {
            if (!mVerifyCallbacks.isEmpty()) {
                // One shared failure response with the fixed code 1001 and the subCode and message
                // is sent to every pending verify callback.
                Smile2PayResponse response = new Smile2PayResponse(1001,
                        null, subCode, message, null, null);
                for (Iterator<Map.Entry<String, VerifyCallback>> iterator = mVerifyCallbacks
                        .entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, VerifyCallback> entry = iterator.next();
                    String k = entry.getKey();
                    VerifyCallback v = entry.getValue();
                    try {
                        v.response(response);
                    } catch (Throwable e) {
                        Log.w(TAG, "zimId=" + k + ", DetectCallback=" +
                                v, e);
                    } finally {
                        iterator.remove();
                    }
                }
                mVerifyCallbacks.clear();
            }
        } else {
            Smile2PayResponse response = new Smile2PayResponse(1001, null, subCode, message, null,
                    null);
            for (Iterator<Map.Entry<String, VerifyCallback>> iterator = mVerifyCallbacks
                    .entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, VerifyCallback> entry = iterator.next();
                if (entry.getValue() == verifyCallback) {
                    iterator.remove();
                    break;
                }
            }
            verifyCallback.response(response);
        }
    }

    /**
     * Treats this InstallCallback as a FeatureCallback and loads features into the database named
     * "". A null or empty extInfo sends a null FeatureListInfo instead of an empty one.
     */
    public void register(Map<String, Object> extInfo, InstallCallback cb) {
        FeatureListInfo featureListInfo = null;
        if (extInfo != null && !extInfo.isEmpty()) {
            featureListInfo = new FeatureListInfo(null, null, extInfo);
        }
        loadFeature("", featureListInfo, cb);
    }

    /**
     * Always throws; kept only so old callers get a pointer to the three-argument overload.
     */
    @Deprecated
    public void register(int picFormat, CameraPreviewCallback listener) {
        throw new RuntimeException(
                "Please call register(int, Map<String, Object>, CameraPreviewCallback) instead.");
    }

    /**
     * Camera frame registration goes through the same bind-then-queue path. A failure on that path
     * reports ERROR_CODE_CAMERA_INIT with the exception's message.
     */
    public void register(final int frameType, final Map<String, Object> params, final CameraPreviewCallback cameraPreviewCallback) {
        Log.i(TAG, "register() begin, frameType=" + frameType);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "register() in worker thread begin, frameType=" + frameType);
                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doRegister(frameType, params, cameraPreviewCallback);
                            }
                        });
                    } else {
                        doRegister(frameType, params, cameraPreviewCallback);
                    }
                } catch (final Throwable e) {
                    Log.w(TAG, e);
                    cameraPreviewCallback.error(CameraPreviewCallback.ERROR_CODE_CAMERA_INIT, e.getMessage(), null);
                }
            }
        });
    }

    /**
     * The ZolozCamera singleton is initialized with the application context on every call and then
     * registered with the binder held at this moment.
     */
    private void doRegister(final int frameType, final Map<String, Object> params, final CameraPreviewCallback cameraPreviewCallback) {
        Log.i(TAG, "doRegister() begin, frameType=" + frameType);
        if (null == mSmileToPayService) {
            Log.w(TAG, new IllegalStateException("null == mSmileToPayService"));
            cameraPreviewCallback.error(CameraPreviewCallback.ERROR_CODE_CAMERA_INIT, "null == mSmileToPayService", null);
        } else {
            long start = System.currentTimeMillis();
            ZolozCamera zolozCamera = ZolozCamera.getInstance();
            zolozCamera.initZolozCamera(mContext);
            zolozCamera.register(frameType, params, mSmileToPayService, cameraPreviewCallback);
            Log.i(TAG, "doRegister() end, cost " + (System.currentTimeMillis() - start) + " ms.");
        }
    }

    /**
     * Runs on the caller's thread without the worker queue, so it can run before a register that
     * is still queued.
     */
    public void unregister(CameraPreviewCallback cameraPreviewCallback) {
        ZolozCamera zolozCamera = ZolozCamera.getInstance();
        zolozCamera.unregister(cameraPreviewCallback);
    }

    /**
     * Synchronous on the caller's thread; returns null when not connected or when the remote call
     * fails.
     */
    private Bitmap getAvatarByFaceId(final int faceId) {
        Bitmap avatar = null;
        if (null == mSmileToPayService) {
            Log.e(TAG, "getAvatarByFaceId() : null == mSmileToPayService");
        } else {
            try {
                avatar = mSmileToPayService.getAvatarByFaceId(faceId);
            } catch (final Throwable e) {
                Log.w(TAG, e);

                if (e instanceof DeadObjectException
                        || e instanceof TransactionTooLargeException) {
                    unbindService();
                }
            }
        }

        Log.d(TAG, "getAvatarByFaceId() faceId=" + faceId + ", avatar=" + avatar);

        return avatar;
    }

    /**
     * A plain field write on the caller's thread. Setting it also makes later disconnects trigger
     * a rebind.
     */
    public void setConnectCallback(ZolozConnectCallback connectCallback) {
        Log.i(TAG, "setConnectCallback: connectCallback=" + connectCallback);
        mConnectCallback = connectCallback;
    }

    /**
     * The FeatureCallback is stored in mVerifyCallbacks under ZIM_ID_LOAD_FEATURE, so a disconnect
     * can fail it like a verify, and a second load replaces the first one's entry.
     */
    public void loadFeature(final String featureDatabase, final FeatureListInfo featureListInfo, final FeatureCallback featureCallback) {
        Log.i(TAG, "loadFeature() begin, databaseName=" + featureDatabase);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "loadFeature() in worker thread begin, databaseName=" + featureDatabase
                        + ", mSmileToPayService=" + mSmileToPayService);

                mDetectCallbacks.clear();
                mVerifyCallbacks.put(ZIM_ID_LOAD_FEATURE, featureCallback);

                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doLoadFeature(featureDatabase, featureListInfo, featureCallback);
                            }
                        });
                    } else {
                        doLoadFeature(featureDatabase, featureListInfo, featureCallback);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, e);
                    handleException(ZCodeConstants.FEATURE_ERROR, null, featureCallback);
                }
            }
        });
    }

    /**
     * The finally block removes the map entry whether the call succeeds or fails. Any later result
     * depends on what ZolozFeature does with the callback.
     */
    private void doLoadFeature(final String databaseName, final FeatureListInfo featureListInfo,
                               final FeatureCallback callback) {
        Log.i(TAG, "doLoadFeature() begin, databaseName=" + databaseName + ", mSmileToPayService="
                + mSmileToPayService);
        if (null == mSmileToPayService) {
            Log.w(TAG, new IllegalStateException("null == mSmileToPayService"));
            handleException(ZCodeConstants.FEATURE_ERROR, null, callback);
        } else {
            long start = System.currentTimeMillis();
            try {
                ZolozFeature.getInstance().loadFeature(mSmileToPayService, databaseName,
                        featureListInfo, callback);
            } catch (Throwable e) {
                Log.w(TAG, e);
                if (e instanceof DeadObjectException
                        || e instanceof TransactionTooLargeException) {
                    unbindService();
                }
                handleException(ZCodeConstants.FEATURE_ERROR, null, callback);
            } finally {
                mVerifyCallbacks.remove(ZIM_ID_LOAD_FEATURE);
                Log.i(TAG, "doLoadFeature() end, cost " + (System.currentTimeMillis() - start)
                        + " ms.");
            }
        }
    }

    /**
     * Same pattern as loadFeature, with the entry keyed by ZIM_ID_RELEASE_FEATURE and the failure
     * code FEATURE_ERROR.
     */
    public void releaseFeature(final String featureDatabase, final FeatureCallback callback) {
        Log.i(TAG, "releaseFeature() begin, databaseName=" + featureDatabase);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "releaseFeature() in worker thread begin, databaseName="
                        + featureDatabase + ", mSmileToPayService=" + mSmileToPayService);

                mDetectCallbacks.clear();
                mVerifyCallbacks.put(ZIM_ID_RELEASE_FEATURE, callback);

                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doReleaseFeature(featureDatabase, callback);
                            }
                        });
                    } else {
                        doReleaseFeature(featureDatabase, callback);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, e);
                    handleException(ZCodeConstants.FEATURE_ERROR, null, callback);
                }
            }
        });
    }

    /**
     * The entry is removed in finally once ZolozFeature.releaseFeature returns or throws.
     */
    private void doReleaseFeature(final String featureDatabase, final FeatureCallback callback) {
        Log.i(TAG, "doReleaseFeature() begin, databaseName=" + featureDatabase
                + ", mSmileToPayService=" + mSmileToPayService);
        if (null == mSmileToPayService) {
            Log.w(TAG, new IllegalStateException("null == mSmileToPayService"));
            handleException(ZCodeConstants.FEATURE_ERROR, null, callback);
        } else {
            long start = System.currentTimeMillis();
            try {
                ZolozFeature.getInstance().releaseFeature(mSmileToPayService, featureDatabase,
                        callback);
            } catch (Throwable e) {
                Log.w(TAG, e);
                if (e instanceof DeadObjectException
                        || e instanceof TransactionTooLargeException) {
                    unbindService();
                }
                handleException(ZCodeConstants.FEATURE_ERROR, null, callback);
            } finally {
                mVerifyCallbacks.remove(ZIM_ID_RELEASE_FEATURE);
                Log.i(TAG, "doReleaseFeature() end, cost " + (System.currentTimeMillis() - start)
                        + " ms.");
            }
        }
    }

    /**
     * Same pattern as loadFeature, keyed by ZIM_ID_INSERT_FEATURE.
     */
    public void insertFeature(final String databaseName, final FeatureListInfo featureListInfo, final FeatureCallback featureCallback) {
        Log.i(TAG, "insertFeature() begin, databaseName=" + databaseName);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "insertFeature() in worker thread begin, databaseName=" + databaseName
                        + ", mSmileToPayService=" + mSmileToPayService);

                mDetectCallbacks.clear();
                mVerifyCallbacks.put(ZIM_ID_INSERT_FEATURE, featureCallback);

                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doInsertFeature(databaseName, featureListInfo, featureCallback);
                            }
                        });
                    } else {
                        doInsertFeature(databaseName, featureListInfo, featureCallback);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, e);
                    handleException(ZCodeConstants.FEATURE_ERROR, null, featureCallback);
                }
            }
        });
    }

    /**
     * The entry is removed in finally once ZolozFeature.insertFeature returns or throws.
     */
    private void doInsertFeature(final String databaseName, final FeatureListInfo featureListInfo,
                                 final FeatureCallback callback) {
        Log.i(TAG, "doInsertFeature() begin, databaseName=" + databaseName + ", mSmileToPayService="
                + mSmileToPayService);
        if (null == mSmileToPayService) {
            Log.w(TAG, new IllegalStateException("null == mSmileToPayService"));
            handleException(ZCodeConstants.FEATURE_ERROR, null, callback);
        } else {
            long start = System.currentTimeMillis();
            try {
                ZolozFeature.getInstance().insertFeature(mSmileToPayService, databaseName,
                        featureListInfo, callback);
            } catch (Throwable e) {
                Log.w(TAG, e);
                if (e instanceof DeadObjectException
                        || e instanceof TransactionTooLargeException) {
                    unbindService();
                }
                handleException(ZCodeConstants.FEATURE_ERROR, null, callback);
            } finally {
                mVerifyCallbacks.remove(ZIM_ID_INSERT_FEATURE);
                Log.i(TAG, "doInsertFeature() end, cost " + (System.currentTimeMillis() - start)
                        + " ms.");
            }
        }
    }

    /**
     * Removes features for the listed face ids. Same pattern as loadFeature, keyed by
     * ZIM_ID_REMOVE_FEATURE.
     */
    public void removeFeature(final String databaseName, final List<String> faceIDs, final FeatureCallback featureCallback) {
        Log.i(TAG, "insertFeature() begin, databaseName=" + databaseName);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "insertFeature() in worker thread begin, databaseName=" + databaseName
                        + ", mSmileToPayService=" + mSmileToPayService);

                mDetectCallbacks.clear();
                mVerifyCallbacks.put(ZIM_ID_REMOVE_FEATURE, featureCallback);

                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doRemoveFeature(databaseName, faceIDs, featureCallback);
                            }
                        });
                    } else {
                        doRemoveFeature(databaseName, faceIDs, featureCallback);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, e);
                    handleException(ZCodeConstants.FEATURE_ERROR, null, featureCallback);
                }
            }
        });
    }

    /**
     * The entry is removed in finally once ZolozFeature.removeFeature returns or throws.
     */
    private void doRemoveFeature(final String databaseName, final List<String> faceIDs,
                                 final FeatureCallback callback) {
        Log.i(TAG, "doRemoveFeature() begin, databaseName=" + databaseName
                + ", mSmileToPayService=" + mSmileToPayService);
        if (null == mSmileToPayService) {
            Log.w(TAG, new IllegalStateException("null == mSmileToPayService"));
            handleException(ZCodeConstants.FEATURE_ERROR, null, callback);
        } else {
            long start = System.currentTimeMillis();
            try {
                ZolozFeature.getInstance().removeFeature(mSmileToPayService, databaseName, faceIDs,
                        callback);
            } catch (Throwable e) {
                Log.w(TAG, e);
                if (e instanceof DeadObjectException
                        || e instanceof TransactionTooLargeException) {
                    unbindService();
                }
                handleException(ZCodeConstants.FEATURE_ERROR, null, callback);
            } finally {
                mVerifyCallbacks.remove(ZIM_ID_REMOVE_FEATURE);
                Log.i(TAG, "doRemoveFeature() end, cost " + (System.currentTimeMillis() - start)
                        + " ms.");
            }
        }
    }

    /**
     * Sends the order in which feature databases are used. Same pattern as loadFeature, keyed by
     * ZIM_ID_SET_FEATURE_ORDER.
     */
    public void setFeatureOrder(final List<String> facedbOrder, final FeatureCallback callback) {
        Log.i(TAG, "insertFeature() begin");

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "insertFeature() in worker thread begin, mSmileToPayService="
                        + mSmileToPayService);

                mDetectCallbacks.clear();
                mVerifyCallbacks.put(ZIM_ID_SET_FEATURE_ORDER, callback);

                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doSetFeatureOrder(facedbOrder, callback);
                            }
                        });
                    } else {
                        doSetFeatureOrder(facedbOrder, callback);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, e);
                    handleException(ZCodeConstants.FEATURE_ERROR, null, callback);
                }
            }
        });
    }

    /**
     * The entry is removed in finally once ZolozFeature.setFeatureOrder returns or throws.
     */
    private void doSetFeatureOrder(final List<String> facedbOrder,
                                   final FeatureCallback callback) {
        Log.i(TAG, "doSetFeatureOrder() begin, mSmileToPayService=" + mSmileToPayService);
        if (null == mSmileToPayService) {
            Log.w(TAG, new IllegalStateException("null == mSmileToPayService"));
            handleException(ZCodeConstants.FEATURE_ERROR, null, callback);
        } else {
            long start = System.currentTimeMillis();
            try {
                ZolozFeature.getInstance().setFeatureOrder(mSmileToPayService, facedbOrder,
                        callback);
            } catch (Throwable e) {
                Log.w(TAG, e);
                if (e instanceof DeadObjectException
                        || e instanceof TransactionTooLargeException) {
                    unbindService();
                }
                handleException(ZCodeConstants.FEATURE_ERROR, null, callback);
            } finally {
                mVerifyCallbacks.remove(ZIM_ID_SET_FEATURE_ORDER);
                Log.i(TAG, "doSetFeatureOrder() end, cost " + (System.currentTimeMillis() - start)
                        + " ms.");
            }
        }
    }

    /**
     * Binds on the worker thread: bindService waits there for onServiceConnected, which the main
     * thread delivers, so the listener methods below may be called from the main thread.
     */
    private final Runnable mBindServiceRunnable = new Runnable() {
        @Override
        public void run() {
            // Posting this runnable several times queues several runs; once the first one
            // connects, the rest return early on the binder check.
            bindService();
        }
    };

    /**
     * Binds through mHandler, so this call returns without waiting for the connection.
     */
    public boolean register(SmileEventCallback listener) {
        // ret is the stub's own answer. A bind is still requested when ret is false, as long as no
        // binder is held.
        boolean ret = mSmileEventCallback.register(listener);
        if (null == mSmileToPayService) {
            mHandler.post(mBindServiceRunnable);
        }
        return ret;
    }

    public boolean unregister(SmileEventCallback listener) {
        // Rebinds only while listeners remain, so removing the last listener never starts a
        // connection.
        boolean ret = mSmileEventCallback.unregister(listener);
        if (!mSmileEventCallback.isEmpty() && null == mSmileToPayService) {
            mHandler.post(mBindServiceRunnable);
        }
        return ret;
    }

    public boolean registerOperationEvent(SmileEventCallback listener) {
        // Same as register(SmileEventCallback), but for the operation stub.
        boolean ret = mOperationEventCallback.register(listener);
        if (null == mSmileToPayService) {
            mHandler.post(mBindServiceRunnable);
        }
        return ret;
    }

    public boolean unregisterOperationEvent(SmileEventCallback listener) {
        // Same rule as unregister(SmileEventCallback): rebinds only while operation listeners
        // remain.
        boolean ret = mOperationEventCallback.unregister(listener);
        if (!mOperationEventCallback.isEmpty() && null == mSmileToPayService) {
            mHandler.post(mBindServiceRunnable);
        }
        return ret;
    }

    /**
     * Scan registration runs on the caller's thread and does not use the worker queue or the
     * binder held here.
     */
    public void register(Map<String, Object> params, ScanCallback cb) {
        if (mZolozScan == null) {
            mZolozScan = new ZolozScan(mContext);
        }

        mZolozScan.register(params, cb);
    }

    public void unregister(ScanCallback cb) {
        if (mZolozScan != null) {
            mZolozScan.unregister(cb);
        }
    }

    /**
     * A failure on the worker path reports EVENT_CODE_SERVICE_ERROR only when queryCallback is
     * non-null.
     */
    public void query(final int action, final Map<String, Object> params, final QueryCallback queryCallback) {
        Log.i(TAG,
                "query() begin, action=" + action + " params:"
                        + (params != null ? TextUtils.join(",", params.entrySet()) : null));

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "query() in worker thread begin");
                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doQuery(action, params, queryCallback);
                            }
                        });
                    } else {
                        doQuery(action, params, queryCallback);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, e);
                    if (queryCallback != null) {
                        queryCallback.onError(QueryCallback.EVENT_CODE_SERVICE_ERROR, QueryCallback.EVENT_MSG_SERVICE_ERROR);
                    }
                }
            }
        });
    }

    /**
     * Puts callback into the single mQueryCallback slot before the remote call. Example: query A
     * and then query B before A answers leaves B in the slot, so A's answer goes to B and B's
     * later answer is dropped.
     */
    private void doQuery(final int action, final Map<String, Object> params, final QueryCallback callback) {
        Log.i(TAG, "doQuery() begin");
        if (mSmileToPayService == null && callback != null) {
            callback.onError(QueryCallback.EVENT_CODE_SERVICE_ERROR, QueryCallback.EVENT_MSG_SERVICE_ERROR);
        } else {
            try {
                mQueryCallback = callback;
                mSmileToPayService.query(action, params,
                        new IQueryCallback.Stub() {
                            @Override
                            public void onQuery(Map result) {
                                handleSuccessQuery(result);
                            }

                            @Override
                            public void onError(int code, String message) {
                                handleFailedQuery(code, message);
                            }
                        });
            } catch (Exception e) {
                Log.w(TAG, e);
                handleFailedQuery(QueryCallback.EVENT_CODE_SERVICE_ERROR, QueryCallback.EVENT_MSG_SERVICE_ERROR);
            }
        }
    }

    /**
     * Clearing the slot makes the first reply win; a second onQuery or onError for the same query
     * is ignored.
     */
    private void handleSuccessQuery(Map result) {
        Log.i(TAG, "handleSuccessQuery()...result:" + (result != null ? result.size() : -1));
        if (mQueryCallback != null) {
            mQueryCallback.onQuery(result);
            mQueryCallback = null;
        }
    }

    private void handleFailedQuery(int code, String message) {
        Log.i(TAG, "handleFailedQuery()...code:" + code + " message:" + message);
        if (mQueryCallback != null) {
            mQueryCallback.onError(code, message);
            mQueryCallback = null;
        }
    }

    /**
     * Integer-typed general call, using the service's call method. Errors on the worker path go
     * straight to this callback with SMILE_APP_ERROR.
     */
    public void call(final int type, final Map<String, Object> params, final GeneralCallback callback) {

        Log.i(TAG,
                "call() begin, type=" + type + " params:"
                        + (params != null ? TextUtils.join(",", params.entrySet()) : null));

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "call() in worker thread begin");
                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doCall(type, params, callback);
                            }
                        });
                    } else {
                        doCall(type, params, callback);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, e);
                    handleFailedCall(ZCodeConstants.SMILE_APP_ERROR, callback);
                }
            }
        });
    }

    /**
     * Stores callback in mGeneralCallback, which doCancel and the String overloads share. onEvent
     * may forward any number of events to whichever callback is in the slot; onResponse delivers
     * once and clears it.
     */
    private void doCall(int type, Map<String, Object> params, final GeneralCallback callback) {
        Log.i(TAG, "doCall() begin");
        if (mSmileToPayService == null && callback != null) {
            handleFailedCall(ZCodeConstants.SMILE_APP_ERROR, callback);
        } else {
            try {
                mGeneralCallback = callback;
                mSmileToPayService.call(type, params,
                        new IGeneralCallback.Stub() {
                            @Override
                            public void onResponse(GeneralResponse response) {
                                handleSuccessCall(response);
                            }

                            @Override
                            public void onEvent(Map map) {
                                if (mGeneralCallback != null) {
                                    mGeneralCallback.onEvent(map);
                                }
                            }
                        });
            } catch (Exception e) {
                // A failed remote call is reported with VERIFY_ERROR to the given callback
                // directly, bypassing the slot.
                Log.w(TAG, e);
                handleFailedCall(ZCodeConstants.VERIFY_ERROR, callback);
            }
        }
    }

    /**
     * Integer-typed cancel through the service's cancel method. It shares mGeneralCallback with
     * call, so a pending call's later response reaches this cancel's callback, or is dropped if
     * the cancel's response cleared the slot first.
     */
    public void cancel(final int type, final Map<String, Object> params, final GeneralCallback callback) {
        Log.i(TAG,
                "cancel() begin, type=" + type + " params:"
                        + (params != null ? TextUtils.join(",", params.entrySet()) : null));

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "cancel() in worker thread begin");
                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doCancel(type, params, callback);
                            }
                        });
                    } else {
                        doCancel(type, params, callback);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, e);
                    handleFailedCall(ZCodeConstants.SMILE_APP_ERROR, callback);
                }
            }
        });
    }

    /**
     * Same flow as doCall(int, ...), but calls the service's cancel method.
     */
    private void doCancel(int type, Map<String, Object> params, final GeneralCallback callback) {
        Log.i(TAG, "doCall() begin");
        if (mSmileToPayService == null && callback != null) {
            handleFailedCall(ZCodeConstants.SMILE_APP_ERROR, callback);
        } else {
            try {
                mGeneralCallback = callback;
                mSmileToPayService.cancel(type, params,
                        new IGeneralCallback.Stub() {
                            @Override
                            public void onResponse(GeneralResponse response) {
                                handleSuccessCall(response);
                            }

                            @Override
                            public void onEvent(Map map) {
                                if (mGeneralCallback != null) {
                                    mGeneralCallback.onEvent(map);
                                }
                            }
                        });
            } catch (Exception e) {
                Log.w(TAG, e);
                handleFailedCall(ZCodeConstants.VERIFY_ERROR, callback);
            }
        }
    }

    /**
     * String-typed general call, routed to callV2 on the service; otherwise the same as the
     * integer overload.
     */
    public void call(final String type, final Map<String, Object> params, final GeneralCallback callback) {

        Log.i(TAG,
                "call() begin, type=" + type + " params:"
                        + (params != null ? TextUtils.join(",", params.entrySet()) : null));

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "call() in worker thread begin");
                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doCall(type, params, callback);
                            }
                        });
                    } else {
                        doCall(type, params, callback);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, e);
                    handleFailedCall(ZCodeConstants.SMILE_APP_ERROR, callback);
                }
            }
        });
    }

    /**
     * Same flow as doCall(int, ...), but calls callV2.
     */
    private void doCall(String type, Map<String, Object> params, final GeneralCallback callback) {
        Log.i(TAG, "doCall() begin");
        if (mSmileToPayService == null && callback != null) {
            handleFailedCall(ZCodeConstants.SMILE_APP_ERROR, callback);
        } else {
            try {
                mGeneralCallback = callback;
                mSmileToPayService.callV2(type, params,
                        new IGeneralCallback.Stub() {
                            @Override
                            public void onResponse(GeneralResponse response) {
                                handleSuccessCall(response);
                            }

                            @Override
                            public void onEvent(Map map) {
                                if (mGeneralCallback != null) {
                                    mGeneralCallback.onEvent(map);
                                }
                            }
                        });
            } catch (Exception e) {
                Log.w(TAG, e);
                handleFailedCall(ZCodeConstants.VERIFY_ERROR, callback);
            }
        }
    }

    /**
     * String-typed cancel, routed to cancelV2 on the service.
     */
    public void cancel(final String type, final Map<String, Object> params, final GeneralCallback callback) {
        Log.i(TAG,
                "cancel() begin, type=" + type + " params:"
                        + (params != null ? TextUtils.join(",", params.entrySet()) : null));

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "cancel() in worker thread begin");
                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doCancel(type, params, callback);
                            }
                        });
                    } else {
                        doCancel(type, params, callback);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, e);
                    handleFailedCall(ZCodeConstants.SMILE_APP_ERROR, callback);
                }
            }
        });
    }

    /**
     * Same flow as doCancel(int, ...), but calls cancelV2.
     */
    private void doCancel(String type, Map<String, Object> params, final GeneralCallback callback) {
        Log.i(TAG, "doCall() begin");
        if (mSmileToPayService == null && callback != null) {
            handleFailedCall(ZCodeConstants.SMILE_APP_ERROR, callback);
        } else {
            try {
                mGeneralCallback = callback;
                mSmileToPayService.cancelV2(type, params,
                        new IGeneralCallback.Stub() {
                            @Override
                            public void onResponse(GeneralResponse response) {
                                handleSuccessCall(response);
                            }

                            @Override
                            public void onEvent(Map map) {
                                if (mGeneralCallback != null) {
                                    mGeneralCallback.onEvent(map);
                                }
                            }
                        });
            } catch (Exception e) {
                Log.w(TAG, e);
                handleFailedCall(ZCodeConstants.VERIFY_ERROR, callback);
            }
        }
    }

    /**
     * Builds a failed GeneralResponse with the subCode and its message. A null callback means
     * nothing is reported.
     */
    private void handleFailedCall(String subCode, GeneralCallback callback) {
        if (callback != null) {
            GeneralResponse response = new GeneralResponse(false, subCode, ZCodeConstants.getMessage(subCode), null);
            callback.response(response);
        }
    }

    /**
     * Delivers once and clears the slot, so later responses are ignored until another call or
     * cancel fills it again.
     */
    private void handleSuccessCall(GeneralResponse response) {
        if (mGeneralCallback != null) {
            mGeneralCallback.response(response);
            mGeneralCallback = null;
        }
    }

    /**
     * A cached value counts only if it parses as JSON and has both "sn" and "bizTid". Otherwise
     * the cache is cleared and the service is asked again.
     */
    public void getBoothMetaInfo(final Map<String, Object> params, final BoothMetaInfoCallback metaInfoCallback) {
        Log.i(TAG, "getBoothMetaInfo() begin, params:" + (params != null ? TextUtils.join(",", params.entrySet()) : null));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "getBoothMetaInfo() in worker thread begin");

                if (!TextUtils.isEmpty(boothMetaInfo)) {
                    try {
                        JSONObject jsonObject = new JSONObject(boothMetaInfo);
                        if (jsonObject.has("sn") && jsonObject.has("bizTid")) {
                            metaInfoCallback.metaInfo(boothMetaInfo, null);
                            return;
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, e);
                    }
                }
                boothMetaInfo = null;

                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doGetBoothMetaInfo(params, metaInfoCallback);
                            }
                        });
                    } else {
                        doGetBoothMetaInfo(params, metaInfoCallback);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, e);
                    if (null != metaInfoCallback) {
                        metaInfoCallback.error(BoothCallback.ERROR_CODE_SERVICE_ERROR, "smile服务连接异常: " + android.util.Log.getStackTraceString(e));
                    }
                }
            }
        });
    }

    /**
     * The local boothMetaInfo shadows the cache field; the cache is written only at the end
     * through this.boothMetaInfo.
     */
    private void doGetBoothMetaInfo(Map<String, Object> params, BoothMetaInfoCallback metaInfoCallback) {
        Log.i(TAG, "doGetBoothMetaInfo() begin");
        if (mSmileToPayService == null && metaInfoCallback != null) {
            metaInfoCallback.error(BoothCallback.ERROR_CODE_SERVICE_ERROR, "smile服务连接异常");
        } else {

            String boothMetaInfo;
            try {
                // Params are converted to a Bundle for the remote call, so their values must be
                // types that Converter.mapToBundle can carry.
                boothMetaInfo = mSmileToPayService.getBoothMetaInfo(Converter.mapToBundle(params));
                Log.i(TAG, "doGetBoothMetaInfo() end: boothMetaInfo=" + boothMetaInfo);
            } catch (Exception e) {
                Log.w(TAG, e);
                if (null != metaInfoCallback) {
                    metaInfoCallback.error(BoothCallback.ERROR_CODE_SERVICE_ERROR, "smile服务连接异常: " + android.util.Log.getStackTraceString(e));
                }
                return;
            }

            SdkInfo sdkInfo = SdkInfo.getInstance(mContext);
            JSONObject jsonObject = null;
            try {
                if (null == boothMetaInfo) {
                    if (null != metaInfoCallback) {
                        metaInfoCallback.error(BoothCallback.ERROR_CODE_BIZ, "null == boothMetaInfo");
                    }
                    return;
                }

                // Adds this app's package name and version code to the service's JSON. Example:
                // {"sn":"x","bizTid":"y"} is delivered with appName and appVersion added, and that
                // enriched string is cached; a reply without bizTid is delivered but not cached.
                jsonObject = new JSONObject(boothMetaInfo);
                jsonObject.put("appName", sdkInfo.getAppPackageName());
                jsonObject.put("appVersion", sdkInfo.getAppVersionCode());
            } catch (Throwable e) {
                Log.w(TAG, e);
                if (null != metaInfoCallback) {
                    metaInfoCallback.error(BoothCallback.ERROR_CODE_BIZ, android.util.Log.getStackTraceString(e));
                }
                return;
            }


            if (null == jsonObject) {
                if (null != metaInfoCallback) {
                    metaInfoCallback.error(BoothCallback.ERROR_CODE_BIZ, "null == jsonObject");
                }
                return;
            }

            if (null != metaInfoCallback) {
                metaInfoCallback.metaInfo(jsonObject.toString(), null);
            }

            if (jsonObject.has("sn") && jsonObject.has("bizTid")) {
                this.boothMetaInfo = jsonObject.toString();
            }
        }
    }

    public void boothCreate(final ViewGroup rootView, final ViewGroup.LayoutParams layoutParams, final Map<String, Object> params,
                            final BoothCallback callback) {
        Log.i(TAG, "boothCreate() begin, layoutParams=" + layoutParams + " params:" + (params != null ? TextUtils.join(",", params.entrySet()) : null));
        // The only argument check that throws. Every later problem is reported through
        // callback.error(ERROR_CODE_PARAMS, ...) and returns without binding.
        if (null == callback) {
            throw new RuntimeException("BoothCallback is essential, can't be null.");
        }
        if (null == rootView) {
            callback.error(BoothCallback.ERROR_CODE_PARAMS, "ViewGroup rootView is essential, can't be null.");
            return;
        }
        if (null == layoutParams) {
            callback.error(BoothCallback.ERROR_CODE_PARAMS, "ViewGroup.LayoutParams layoutParams is essential, can't be null.");
            return;
        }
        if (null == params || params.isEmpty()) {
            callback.error(BoothCallback.ERROR_CODE_PARAMS, "contentData is essential, can't be empty: params="
                    + (null == params ? null : "[]"));
            return;
        }

        // contentData must be non-null with a non-empty string form, and must also be a String; an
        // Integer, for example, fails the type check below.
        Object contentData = params.get("contentData");
        if (null == contentData || TextUtils.isEmpty(contentData.toString())) {
            callback.error(BoothCallback.ERROR_CODE_PARAMS, "contentData is essential, can't be empty.");
            return;
        }

        if (!(contentData instanceof String)) {
            callback.error(BoothCallback.ERROR_CODE_PARAMS, "contentData should be 'java.lang.String' Type.");
            return;
        }

        // Written into the caller's own map: the package of rootView's context, which may differ
        // from mContext's package.
        params.put("packageName", rootView.getContext().getPackageName());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "boothCreate() in worker thread begin");

                try {
                    if (null == mSmileToPayService) {
                        // Queued at the front before binding. onServiceConnected then puts its
                        // setup runnable ahead of it, so install and register run first and booth
                        // creation runs next, ahead of any older queued work.
                        mHandler.postAtFrontOfQueue(new Runnable() {
                            @Override
                            public void run() {
                                doBoothCreate(rootView, layoutParams, params, callback);
                            }
                        });
                        bindService();
                    } else {
                        doBoothCreate(rootView, layoutParams, params, callback);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, e);
                    callback.error(BoothCallback.ERROR_CODE_SERVICE_ERROR, "smile服务连接异常: " + android.util.Log.getStackTraceString(e));
                }
            }
        });

    }

    /**
     * mBoothCallback is set before boothInvoke, so a missing binder or a failed remote call is
     * reported to this new callback.
     */
    private void doBoothCreate(final ViewGroup rootView, final ViewGroup.LayoutParams layoutParams, final Map<String, Object> params,
                               final BoothCallback callback) {

        Log.i(TAG, "doBoothCreate() begin");
        this.mBoothCallback = callback;

        boothInvoke(BoothView.BOOTH_COMMAND_CREATE, params, new IBoothCallback.Stub() {
            @Override
            public void onError(int errorCode, String errorMsg, Bundle param) throws RemoteException {
                if (null != mBoothCallback) {
                    mBoothCallback.error(errorCode, errorMsg);
                }
            }

            @Override
            public void onEvent(int eventCode, Bundle param) throws RemoteException {
                if (null != mBoothCallback) {
                    // Service events are passed to the booth callback through error(eventCode,
                    // null), the same method used for real errors.
                    mBoothCallback.error(eventCode, null);
                }
            }
        });

        // Runs on the UI thread at the front of its queue. The BoothView is created and added
        // whether or not the create command reached the service.
        mMainHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                BoothView boothView = new BoothView(rootView.getContext(), ZolozImpl.this);
                callback.setBoothView(boothView);
                rootView.addView(boothView, layoutParams);
            }
        });

    }

    /**
     * Here bindService runs before the front-of-queue post, so the resume command lands ahead of
     * the setup runnable that onServiceConnected queued. Errors go to mBoothCallback only if one
     * is set.
     */
    public void boothResume(final Map<String, Object> params) {
        Log.i(TAG, "boothResume() begin, params:" + (params != null ? TextUtils.join(",", params.entrySet()) : null));

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "boothResume() in worker thread begin");

                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.postAtFrontOfQueue(new Runnable() {
                            @Override
                            public void run() {
                                boothInvoke(BoothView.BOOTH_COMMAND_RESUME, params, null);
                            }
                        });
                    } else {
                        boothInvoke(BoothView.BOOTH_COMMAND_RESUME, params, null);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, e);
                    if (null != mBoothCallback) {
                        mBoothCallback.error(BoothCallback.ERROR_CODE_SERVICE_ERROR, "smile服务连接异常: " + android.util.Log.getStackTraceString(e));
                    }
                }

            }
        });
    }

    /**
     * Same order as boothResume: bind first, then the pause command at the front of the queue.
     */
    public void boothPause(final Map<String, Object> params) {
        Log.i(TAG, "boothPause() begin, params:" + (params != null ? TextUtils.join(",", params.entrySet()) : null));

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "boothPause() in worker thread begin");

                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.postAtFrontOfQueue(new Runnable() {
                            @Override
                            public void run() {
                                boothInvoke(BoothView.BOOTH_COMMAND_PAUSE, params, null);
                            }
                        });
                    } else {
                        boothInvoke(BoothView.BOOTH_COMMAND_PAUSE, params, null);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, e);
                    if (null != mBoothCallback) {
                        mBoothCallback.error(BoothCallback.ERROR_CODE_SERVICE_ERROR, "smile服务连接异常: " + android.util.Log.getStackTraceString(e));
                    }
                }
            }
        });
    }

    /**
     * After the destroy command, the booth callback is released and the slot cleared; on an
     * exception the callback gets an error instead of release and the slot is still cleared.
     */
    public void boothDestroy(final Map<String, Object> params) {
        Log.i(TAG, "boothDestroy() begin, params:" + (params != null ? TextUtils.join(",", params.entrySet()) : null));

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "boothDestroy() in worker thread begin");
                try {
                    if (null == mSmileToPayService) {
                        bindService();
                        mHandler.postAtFrontOfQueue(new Runnable() {
                            @Override
                            public void run() {
                                boothInvoke(BoothView.BOOTH_COMMAND_DESTROY, params, null);
                                if (null == mBoothCallback) {
                                    Log.w(TAG, "null == mBoothCallback  1.");
                                } else {
                                    mBoothCallback.release();
                                    mBoothCallback = null;
                                }

                            }
                        });
                    } else {
                        boothInvoke(BoothView.BOOTH_COMMAND_DESTROY, params, null);
                        if (null == mBoothCallback) {
                            Log.w(TAG, "null == mBoothCallback  2.");
                        } else {
                            mBoothCallback.release();
                            mBoothCallback = null;
                        }
                    }
                } catch (Throwable e) {
                    Log.w(TAG, e);
                    if (null == mBoothCallback) {
                        Log.w(TAG, "null == mBoothCallback  3.");
                    } else {
                        mBoothCallback.error(BoothCallback.ERROR_CODE_SERVICE_ERROR, "smile服务连接异常: " + android.util.Log.getStackTraceString(e));
                        mBoothCallback = null;
                    }
                }

            }
        });
    }

    /**
     * Public and synchronous on the caller's thread. commandCode goes into the Bundle first and
     * params are merged after it, so a "commandCode" key in params overrides boothCommandCode.
     * boothCallback may be null.
     */
    public void boothInvoke(final int boothCommandCode, final Map<String, Object> params, final IBoothCallback.Stub boothCallback) {
        if (mSmileToPayService == null) {
            if (null != mBoothCallback) {
                mBoothCallback.error(BoothCallback.ERROR_CODE_SERVICE_ERROR, "smile服务连接异常");
            }
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("commandCode", boothCommandCode);
        if (null != params && !params.isEmpty()) {
            bundle.putAll(Converter.mapToBundle(params));
        }

        Log.i(TAG, "mSmileToPayService.boothInvoke() begin : boothCommandCode="
                + BoothView.commandCode(boothCommandCode) + ", bundle=" + bundle);

        try {
            mSmileToPayService.boothInvoke(bundle, boothCallback);
        } catch (Exception e) {
            Log.w(TAG, e);
            if (null != mBoothCallback) {
                mBoothCallback.error(BoothCallback.ERROR_CODE_SERVICE_ERROR, "smile服务连接异常: " + android.util.Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Example with ignoreManyCall: A's response has a subCode containing "Z1063", so A and that
     * response are stashed and nothing is delivered. B then gets a success: A.response receives
     * it, every other map entry, including B, gets onError with A's stashed response, and the map
     * is emptied.
     */
    private void processResponseForXpaas(String zimId, VerifyCallback verifyCallback, Smile2PayResponse response) {
        // A null response yields an empty subCode, so it is delivered through the normal branch
        // and is never stashed.
        String subCode = response != null ? response.getSubCode() : "";
        if (subCode.contains("Z1063")) {
            mLastVerifyCallback = verifyCallback;
            mFailedResponse = response;
        } else {
            if (mLastVerifyCallback == null) {
                verifyCallback.response(response);
                mVerifyCallbacks.remove(zimId);
            } else {
                mLastVerifyCallback.response(response);
                for (Map.Entry<String, VerifyCallback> entry :
                        mVerifyCallbacks.entrySet()) {
                    VerifyCallback value = entry.getValue();
                    if (mLastVerifyCallback != value && value != null) {
                        value.onError(entry.getKey(), mFailedResponse);
                    }
                }
                mVerifyCallbacks.clear();
            }
            mLastVerifyCallback = null;
            mFailedResponse = null;
        }
    }

    /**
     * Synchronous on the caller's thread. The querySmileFeature type is answered locally from
     * package meta-data without the binder; every other request needs a connected binder and
     * returns null otherwise.
     */
    public Map querySync(Map params) {
        Log.i(TAG, "querySync(), params:" + (params != null ? TextUtils.join(",", params.entrySet()) : null));
        if (params != null
                && params.containsKey("querySyncType")) {
            Object querySyncType = params.get("querySyncType");
            if ("querySmileFeature".equals(querySyncType)) {
                Map<String, Object> result = new HashMap<String, Object>();
                try {
                    ApplicationInfo smileAppInfo = mContext.getPackageManager()
                            .getApplicationInfo("com.alipay.zoloz.smile", PackageManager.GET_META_DATA);
                    if (smileAppInfo != null && smileAppInfo.metaData != null) {
                        String smileFeature = smileAppInfo.metaData.getString("supportedFeatures", "");
                        // Example: meta-data "a,b" gives [a, b]; a missing key gives "", which
                        // splits into a list with one empty string. If the package is not
                        // installed, the exception is logged and an empty map is returned.
                        String[] supportedFeatures = smileFeature.split(",");
                        List<String> supportedFeatureList = Arrays.asList(supportedFeatures);
                        result.put("smileFeature", supportedFeatureList);
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
                Log.i(TAG, "querySync(), result:" + TextUtils.join(",", result.entrySet()));
                return result;
            }
        }
        if (null == mSmileToPayService) {
            return null;
        }
        try {
            return mSmileToPayService.querySync(params);
        } catch (Throwable e) {
            // When the failure message names that ContentData class, the request is retried once
            // through querySyncV2; any other failure, or a failed retry, returns null.
            if (e.getMessage() != null
                    && e.getMessage().contains("com.alipay.dragonfly.payresult.module.view.bean.ContentData")) {
                try {
                    return mSmileToPayService.querySyncV2(params);
                } catch (Throwable ee) {
                    Log.e(TAG, ee);
                }
            } else {
                Log.e(TAG, e);
            }
        }
        return null;
    }

    /**
     * Acts only when prepareZimIdEnabled is Boolean.TRUE and verifyInitConfig is a JSON object
     * string with at least one key. Example: zimId "" with verifyInitConfig {"a":1} replaces
     * mExtInfo with {a=1} and returns ZIM_ID_PREPARE_VERIFY. A non-String or malformed config is
     * logged and leaves zimId unchanged.
     */
    private String parseInitParams(String zimId, Map<String, Object> params) {
        String newZimId = zimId;
        Object prepareZimIdObj = params != null ? params.get("prepareZimIdEnabled") : null;
        boolean enablePrepareZimId = false;
        if (prepareZimIdObj != null) {
            enablePrepareZimId = Boolean.TRUE.equals(prepareZimIdObj);
        }
        if (enablePrepareZimId && params.containsKey("verifyInitConfig")) {
            Object initConfigObj = params.get("verifyInitConfig");
            try {
                JSONObject jsonInitConfig = new JSONObject((String)initConfigObj);
                if (jsonInitConfig != null && jsonInitConfig.length() > 0) {
                    HashMap<String, Object> initConfigMap = new HashMap<>(jsonInitConfig.length());
                    Iterator iterator = jsonInitConfig.keys();
                    while (iterator.hasNext()) {
                        String key = String.valueOf(iterator.next());
                        initConfigMap.put(key, jsonInitConfig.opt(key));
                    }
                    setMerchantInfo(initConfigMap);
                    // A caller-supplied non-empty zimId is kept even when the init config is
                    // applied.
                    if (TextUtils.isEmpty(newZimId)) {
                        newZimId = ZIM_ID_PREPARE_VERIFY;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        }
        return newZimId;
    }

}
