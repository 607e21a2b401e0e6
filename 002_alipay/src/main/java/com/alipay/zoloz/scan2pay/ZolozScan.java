package com.alipay.zoloz.scan2pay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alipay.zoloz.scan2pay.service.IScan2PayCallback;
import com.alipay.zoloz.scan2pay.service.IScan2PayService;
import com.alipay.zoloz.smile2pay.internal.ZCodeConstants;
import com.alipay.iot.bpaas.api.log.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Barcode scanning through the Zoloz scan service
 */
public final class ZolozScan {

    private static final String TAG = "Zoloz_Scan";

    /**
     * Zoloz Smile Service Intent Action
     */
    private static final String SCAN2PAY_ACTION = "com.alipay.zoloz.scan2pay.service.Scan2PayService";

    /**
     * Zoloz Service Package Name
     */
    private static final String SMILE2PAY_PACKAGE = "com.alipay.zoloz.smile";

    /**
     * Maximum waiting time for Service Bind
     */
    private static final int TIMEOUT = 15;

    /**
     * The time to re-establish the connection after disconnecting
     */
    private static final int DELAYED_CONNECT_TIME = 1000;

    /***
     * The Context of the host
     */
    private final Context mContext;

    /****
     * The handler of the worker thread used for crossing threads
     */
    private final Handler mHandler;

    /**
     * The callback of the host registered for scanning the code
     */
    private volatile ScanCallback mScanCallback;

    /**
     * The Bind Service object of the scancode
     */
    private IScan2PayService mScanToPayService;

    /**
     * Zoloz scanToPay Callback
     */
    private IScan2PayCallback mScanToPayCallback;

    /**
     * The connection object for the service
     */
    private ScanServiceConnection mServiceConnection;

    /**
     * Sent to the service on every register, and reused across calls.
     */
    private Map<String, Object> mExtInfo = new HashMap<String, Object>();

    public ZolozScan(final Context context) {
        // The application context is kept, so a passed Activity is not retained by the binding.
        mContext = context.getApplicationContext();

        // Initialize and start a labeled and isolated thread
        HandlerThread handlerThread = new HandlerThread("zoloz_scan_instance");
        // A daemon thread does not keep the process's JVM alive on its own.
        handlerThread.setDaemon(true);
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        // One stub is created per instance, so unregisterScanPay receives the same binder that
        // regisiterScanPay got.
        initCallback();
        Log.w(TAG, "HandlerThread(zoloz_scan_instance).start()");
    }

    /**
     * Opening the scanner service is done asynchronously in a worker thread to avoid blocking the UI thread
     *
     * @param scanCallback Barcode scanning results
     */
    public void register(final Map<String, Object> ext, final ScanCallback scanCallback) {

        Log.i(TAG, "register() begin, params:" + (ext == null ? null : TextUtils.join(",", ext.entrySet())));

        // Binding and registration run one after another on the handler thread. bindService blocks
        // this thread while onServiceConnected is delivered on the main thread, so this work must
        // never run on the main looper. mExtInfo is set there too, so it never changes while
        // regisiterScanPay sends it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "register() in worker thread begin");
                try {
                    setExtInfo(ext);

                    // Binding is skipped while a service is already connected.
                    if (null == mScanToPayService) {
                        // Set before the bind, so the connection's success event reaches it.
                        mScanCallback = scanCallback;
                        // Open the scanning service
                        bindService();
                    }

                    // Open scanning
                    doRegister(mExtInfo, scanCallback);

                } catch (Throwable e) {
                    Log.w(TAG, e);
                    // Any throwable, including one from bindService, is reported to the host as
                    // SMILE_APP_ERROR.
                    handleException(ZCodeConstants.SMILE_APP_ERROR, scanCallback);
                }
            }
        });

    }

    /**
     * Method with unregistered scanning service
     *
     * @param scanCallback Barcode scanning results
     */
    public void unregister(final ScanCallback scanCallback) {
        // Posted to the same thread, so it runs after any register that is still pending.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "register() in worker thread begin");
                try {
                    if (null != mScanToPayService) {
                        mScanToPayService.unregisterScanPay(mScanToPayCallback);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, e);
                } finally {
                    // Cleared even when the remote unregister fails, so no further results reach
                    // the host. The binding is let go too; a later register binds again on this
                    // same thread.
                    mScanCallback = null;
                    unbindService();
                }
            }
        });
    }

    /**
     * Opening the scanner service is implemented in a separate thread
     */
    private void doRegister(Map<String, Object> ext, final ScanCallback scanCallback) throws RemoteException {

        Log.i(TAG, "doRegister() begin");

        // Reached when the bind failed or timed out.
        if (null == mScanToPayService) {
            Log.w(TAG, new IllegalStateException("null == mScanToPayService"));
            handleException(ZCodeConstants.SMILE_SERVICE_ERROR, scanCallback);
        } else {

            // mScanCallback is set here after regisiterScanPay returns; a register that binds has
            // already set it, for the connection's success event. Results that arrive earlier go
            // to the callback set before, or find none and are dropped, and the sync variants
            // then return false.
            long start = System.currentTimeMillis();

            // Register the listener, open the scanning service
            mScanToPayService.regisiterScanPay(ext, mScanToPayCallback);

            // Register callback object
            mScanCallback = scanCallback;

            Log.i(TAG, "doRegister() end, cost " + (System.currentTimeMillis() - start) + " ms.");
        }
    }

    /**
     * Initialize the scancode callback object
     */
    private void initCallback() {
        // These methods are called by the remote service on a binder thread, not on the handler
        // thread, so each reads mScanCallback once. V1 results forward a null ext, and onError
        // passes its msg as the code with an empty desc.
        mScanToPayCallback = new IScan2PayCallback.Stub() {
            @Override
            public void onResult(String barcode) throws RemoteException {
                Log.d(TAG, "onResult()...");
                ScanCallback scanCallback = mScanCallback;
                if (scanCallback != null) {
                    scanCallback.onResult(barcode, null);
                }
            }

            @Override
            public void onResultV2(String barcode, String ext) throws RemoteException {
                Log.d(TAG, "onResultV2()...");
                ScanCallback scanCallback = mScanCallback;
                if (scanCallback != null) {
                    scanCallback.onResult(barcode, ext);
                }
            }

            @Override
            public void onError(String msg) throws RemoteException {
                Log.d(TAG, "onError()...error:" + msg);
                ScanCallback scanCallback = mScanCallback;
                if (scanCallback != null) {
                    scanCallback.onEvent(msg, "");
                }
            }

            @Override
            public void onErrorV2(String zcode, String msg) throws RemoteException {
                Log.d(TAG, "onErrorV2()...zcode:" + zcode);
                ScanCallback scanCallback = mScanCallback;
                if (scanCallback != null) {
                    scanCallback.onEvent(zcode, msg);
                }
            }

            // Tells the service whether a host callback received the barcode.
            @Override
            public boolean onSyncResult(String barcode) throws RemoteException {
                Log.d(TAG, "onSyncResult()...");
                ScanCallback scanCallback = mScanCallback;
                if (scanCallback != null) {
                    scanCallback.onResult(barcode, null);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onSyncResultV2(String barcode, String ext) throws RemoteException {
                Log.d(TAG, "onSyncResultV2()...");
                ScanCallback scanCallback = mScanCallback;
                if (scanCallback != null) {
                    scanCallback.onResult(barcode, ext);
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Open service
     */
    private void bindService() {
        // A connection whose bind timed out may still be pending; it is let go before a new one
        // takes its place.
        if (null != mServiceConnection) {
            unbindService();
        }

        Intent intent = new Intent();
        intent.setAction(SCAN2PAY_ACTION);
        // The explicit package limits the Intent to that one app.
        intent.setPackage(SMILE2PAY_PACKAGE);

        mServiceConnection = new ScanServiceConnection();
        boolean ret = false;
        try {
            Log.i(TAG, "bindService : begin");
            ret = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            Log.i(TAG, "bindService : ret = " + ret);

            if (ret) {
                Log.d(TAG, "serviceConnection.countDownLatch.await(" + TIMEOUT + ", TimeUnit.SECONDS) begin.");
                // Returns after a connect, a disconnect or 15 seconds. If it timed out,
                // mScanToPayService is still null and doRegister reports SMILE_SERVICE_ERROR.
                mServiceConnection.countDownLatch.await(TIMEOUT, TimeUnit.SECONDS);
                Log.d(TAG, "serviceConnection.countDownLatch end. ScanToPayService=" + mScanToPayService);
            }

        } catch (Throwable e) {
            Log.w(TAG, e);
        }

        // A failed bind still clears the connection and service references.
        if (!ret) {
            unbindService();
        }
    }

    /**
     * Unbind
     */
    private void unbindService() {
        Log.e(TAG, "unbindService() serviceConnection=" + mServiceConnection);
        try {
            if (null != mServiceConnection) {
                mContext.unbindService(mServiceConnection);
            }
        } catch (Throwable e) {
            Log.w(TAG, "", e);
        } finally {
            // Cleared in finally, so the next register or reconnect binds again.
            mServiceConnection = null;
            mScanToPayService = null;
        }
    }

    private void handleReconnect() {
        Log.i(TAG, "handleReconnect()");
        // Retries 1000 ms later on the handler thread, so it never overlaps a register.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doReconnect();
            }
        }, DELAYED_CONNECT_TIME);
    }

    private void doReconnect() {
        Log.i(TAG, "doReconnect()...mScanToPayService:" + mScanToPayService);

        // Skipped if a register has already reconnected in the meantime.
        if (mScanToPayService == null) {
            try {
                bindService();
                // The new service has no registration yet: the host's callback is registered
                // again, with the ext info of its register.
                if (null != mScanCallback) {
                    doRegister(mExtInfo, mScanCallback);
                }
            } catch (Throwable e) {
                Log.w(TAG, e);
                handleException(ZCodeConstants.SMILE_APP_ERROR, mScanCallback);
            }
        }
    }

    private void setExtInfo(Map<String, Object> ext) {

        String newInfo = null == ext ? "null" : TextUtils.join(",", ext.entrySet());
        String oldInfo = null == mExtInfo ? "null" : TextUtils.join(",", mExtInfo.entrySet());

        Log.d(TAG, "setExtInfo() info=[" + newInfo + "], mExtInfo=[" + oldInfo + "]");

        // A null ext keeps the entries from the previous register.
        if (null != ext) {
            mExtInfo.clear();
            mExtInfo.putAll(ext);
        }

        // These are put after putAll, so they override any value the caller supplied for the same
        // keys.
        mExtInfo.put("scanErrorCallbackV2", true);
        mExtInfo.put("scanResultCallbackV2", true);
    }

    private void handleException(String subCode, ScanCallback scanCallback) {
        Log.i(TAG, "handleException() subCode:" + subCode);
        String subDesc = ZCodeConstants.getMessage(subCode);
        if (scanCallback != null) {
            scanCallback.onEvent(subCode, subDesc);
        }
    }

    private void handleConnected(ScanCallback scanCallback) {
        Log.i(TAG, "handleConnected()");
        if (scanCallback != null) {
            scanCallback.onEvent(ScanCallback.CODE_SUCCESS, "");
        }
    }

    /**
     * The connection object of the service
     */
    private class ScanServiceConnection implements ServiceConnection {

        /**
         * One-shot latch. A new connection object is made for each bind, so every bind waits on a
         * fresh latch.
         */
        CountDownLatch countDownLatch = new CountDownLatch(1);

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.w(TAG, this.getClass().getSimpleName() + ".onServiceConnected() : name=" + name + ", service="
                       + service);

            mScanToPayService = IScan2PayService.Stub.asInterface(service);

            // Services successfully go back to the host
            handleConnected(mScanCallback);

            // Counted down after notifying the host, so a waiting bindService resumes only after
            // that.
            Log.d(TAG, "countDownLatch.countDown()");
            countDownLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, this.getClass().getSimpleName() + ".onServiceDisconnected() : name=" + name);
            // Clears mScanToPayService so that doReconnect binds again.
            unbindService();

            // Releases a worker that is still waiting in bindService.
            countDownLatch.countDown();

            // If the connection is broken, it needs to be returned to the host's Callback object
            handleException(ZCodeConstants.DISCONNECT_ERROR, mScanCallback);
            handleReconnect();
        }
    }

}
