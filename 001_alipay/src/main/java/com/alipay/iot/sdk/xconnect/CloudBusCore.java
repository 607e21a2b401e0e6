/*
 * Keeps the binding to the remote bus service and drives its login sequence on one worker thread.
 * After the service connects, the worker retries each step every 1000 ms in order: it fetches a
 * token, registers the callback listener, then polls until a gateway device exists, and only then
 * reports initialisation success to CloudBusSDK. Server calls arrive on a binder thread and are
 * reposted to the worker, which passes them to CloudBusSDK as requests or acks. On disconnect the
 * binder is cleared, the SDK cache is cleared, failure is reported and a rebind loop starts.
 */
package com.alipay.iot.sdk.xconnect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

class CloudBusCore {

    private final static String TAG = CloudBusCore.class.getSimpleName();
    /**
     * Lazily created singleton; it is volatile so the double-checked locking in getInstance
     * publishes a fully built object.
     */
    private static volatile CloudBusCore sInstance = null;
    private Context mContext;
    /**
     * Null while unbound; set in onServiceConnected and cleared on disconnect or unBindService.
     * getGatewayDevice turns failures into null, but getGlobalRequestId and clientToServer pass
     * exceptions to their caller.
     */
    private IClientToServer mBinder = null;
    private String mCertificate;
    private String mPkgName;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    /**
     * Session token from the service, sent with every binder call; 0 means no token has been
     * obtained yet.
     */
    private long mToken;
    private static final int MSG_ID_CLIENT_BASE = 0;
    private static final int MSG_ID_SERVER_TO_CLIENT = MSG_ID_CLIENT_BASE + 1;
    private static final int MSG_ID_CHECK_LOGIN_XP = MSG_ID_CLIENT_BASE + 2;
    private static final int MSG_ID_REBIND = MSG_ID_CLIENT_BASE + 3;
    private static final int MSG_ID_GET_TOKEN = MSG_ID_CLIENT_BASE + 4;
    private static final int MSG_ID_REGISTER = MSG_ID_CLIENT_BASE + 5;
    /**
     * While false, WorkerHandler drops every message it handles, including the rebind and login
     * steps; this class never sets it.
     */
    volatile boolean init = false;

    /**
     * Does nothing once bound. Otherwise it requests a bind and schedules itself again in 1000 ms,
     * and removing earlier copies first keeps only one retry pending. The loop ends when
     * onServiceConnected removes the pending rebind.
     */
    public void serviceRebindHandle() {
        if (mBinder != null) {
            return;
        } else {
            bindService();
            mWorkerHandler.removeMessages(MSG_ID_REBIND);
            mWorkerHandler.sendEmptyMessageDelayed(MSG_ID_REBIND, 1000);
        }
    }

    public void unBindService() {
        try {
            // If unregisterListener throws, the unbind is skipped and mBinder keeps its value.
            mBinder.unregisterListener(mPkgName, mDynamicServiceCallback, mToken);
            mContext.unbindService(mServiceConnection);
            mBinder = null;
        } catch (Exception e) {
            Log.e(TAG, "unBindService fail");
        }
    }

    private boolean bindService() {
        // The explicit package plus the action select the service in Constant.SDK_SERVICE_PACKAGE.
        Intent intent = new Intent();
        intent.setAction(Constant.SDK_SERVICE_ACTION);
        intent.setPackage(Constant.SDK_SERVICE_PACKAGE);
        return mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 连接成功的回调
            Log.i(TAG, "onServiceConnected.");
            // Stores the proxy, stops the rebind loop and starts the token step 1000 ms later.
            mBinder = IClientToServer.Stub.asInterface(service);
            mWorkerHandler.removeMessages(MSG_ID_REBIND);
            mWorkerHandler.sendEmptyMessageDelayed(MSG_ID_GET_TOKEN,1000);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // 断开连接的回调
            Log.i(TAG, "onServiceDisconnected.");
            mBinder = null;
            // Posted as a Runnable, so it runs on the worker in order with queued messages but
            // bypasses handleMessage and its init gate.
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    CloudBusSDK.getInstance().clearCache();
                    CloudBusSDK.getInstance().initCallback(false);
                }
            });
            // mBinder is already null, so this starts a fresh bind and the 1000 ms rebind loop.
            serviceRebindHandle();
        }
    };

    public static CloudBusCore getInstance(Context context) {
        if (sInstance == null) {
            synchronized (CloudBusCore.class) {
                if (sInstance == null) {
                    sInstance = new CloudBusCore(context);
                }
            }
        }
        return sInstance;
    }

    private CloudBusCore(Context context) {
        mContext = context;
        // All handler work runs on this one thread, so the login steps and incoming server calls
        // never run at the same time.
        mWorkerThread = new HandlerThread("WorkerThread");
        mWorkerThread.start();
        mWorkerHandler = new WorkerHandler(mWorkerThread.getLooper());
    }

    public Handler getWorkerHandler() {
        return mWorkerHandler;
    }

    public void setCertificate(String certificate) {
        mCertificate = certificate;
    }

    public void setPkgName(String pkgName) {
        mPkgName = pkgName;
    }

    public XpDevice getGatewayDevice() {
        try {
            return mBinder.getGateway(mPkgName, mToken);
        } catch (Exception e) {
            Log.e(TAG, "getGateway fail");
        }
        return null;
    }

    public long getGlobalRequestId() throws RemoteException {
        return mBinder.getGlobalRequestId(mPkgName, mToken);
    }

    /**
     * Wraps the caller's bundle with its timeout under the Constant.BUNDLE and Constant.TIMEOUT
     * keys before the binder call.
     */
    public void clientToServer(String method, Bundle bundle, long requestId, boolean isReq, int timeout)
            throws RemoteException {
        Bundle extras = new Bundle();
        extras.putInt(Constant.TIMEOUT, timeout);
        extras.putBundle(Constant.BUNDLE, bundle);
        mBinder.clientToServer(mPkgName, method, extras, requestId, isReq, mToken);
    }

    /**
     * Runs on a binder thread; it only repackages the call and queues it so CloudBusSDK is always
     * called from the worker.
     */
    private IServerToClient mDynamicServiceCallback = new IServerToClient.Stub() {
        // Forwards server calls to the worker thread
        @Override
        public void serverToClient(String method,
                                   Bundle extras, long requestId, boolean isReq) throws RemoteException {
            Log.d(TAG, "serverToClient :  id: " + requestId + " req: " + isReq);
            Bundle b = new Bundle();
            b.putString("method", method);
            b.putBundle("bundle", extras);
            b.putLong("requestId", requestId);
            b.putBoolean("isReq", isReq);
            // The keys used here must match those read back in the MSG_ID_SERVER_TO_CLIENT case.
            Message message = mWorkerHandler.obtainMessage(MSG_ID_SERVER_TO_CLIENT, b);
            mWorkerHandler.sendMessage(message);
        }
    };

    private class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive before init is true are consumed and lost, not kept for later.
            if (!init) {
                return;
            }
            try {
                switch (msg.what) {
                    case MSG_ID_SERVER_TO_CLIENT:
                        Bundle b = (Bundle) msg.obj;
                        String method = b.getString("method");
                        Bundle bundle = b.getBundle("bundle");
                        long requestId = b.getLong("requestId");
                        boolean isReq = b.getBoolean("isReq");
                        if (isReq) {
                            CloudBusSDK.getInstance().handleBusReqToDevice(method, bundle, requestId);

                        } else {
                            CloudBusSDK.getInstance().handleBusAckToDevice(method, bundle, requestId);
                        }
                        break;
                    case MSG_ID_CHECK_LOGIN_XP: {
                        // Polls once a second until the service reports a gateway device, then
                        // signals success once.
                        XpDevice gatewayDevice = getGatewayDevice();
                        mWorkerHandler.removeMessages(MSG_ID_CHECK_LOGIN_XP);
                        Log.d(TAG, "check login xp...");
                        if (gatewayDevice == null) {
                            mWorkerHandler.sendEmptyMessageDelayed(MSG_ID_CHECK_LOGIN_XP, 1000);
                        } else {
                            CloudBusSDK.getInstance().initCallback(true);
                        }
                        break;
                    }
                    case MSG_ID_REBIND:
                        serviceRebindHandle();
                        break;
                    case MSG_ID_GET_TOKEN:{
                        mWorkerHandler.removeMessages(MSG_ID_GET_TOKEN);
                        // The token is reset first so that a throwing getToken leaves 0, which
                        // schedules another try in 1000 ms.
                        mToken = 0;
                        try {
                            mToken = mBinder.getToken(mPkgName, mCertificate);
                        } catch (Exception e) {
                            Log.e(TAG, "registerListener fail");
                        }
                        if (mToken == 0) {
                            Log.d(TAG, "ce...");
                            mWorkerHandler.sendEmptyMessageDelayed(MSG_ID_GET_TOKEN,1000);
                        } else {
                            mWorkerHandler.sendEmptyMessage(MSG_ID_REGISTER);
                        }
                        break;
                    }
                    case MSG_ID_REGISTER:
                    {
                        mWorkerHandler.removeMessages(MSG_ID_REGISTER);
                        boolean success = false;
                        try {
                            // Success moves on to the gateway check at once; failure or an
                            // exception retries registration in 1000 ms.
                            success = mBinder.registerListener(mPkgName, mDynamicServiceCallback, mToken);
                        } catch (Exception e) {
                            Log.e(TAG, "registerListener fail");
                        }
                        if (success) {
                            mWorkerHandler.sendEmptyMessage(MSG_ID_CHECK_LOGIN_XP);
                        } else {
                            Log.d(TAG, "register...");
                            mWorkerHandler.sendEmptyMessageDelayed(MSG_ID_REGISTER, 1000);
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.i(TAG, "handleMessage fail");
            }
        }
    }
}
