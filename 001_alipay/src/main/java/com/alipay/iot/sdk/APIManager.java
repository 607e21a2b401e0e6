/*
 * Serves as the single process-wide entry point of the IoT SDK. One instance holds every API
 * object, prepares the native layer and binds to the IoT service app. initialize sets up native
 * state. It then either binds at once or first runs environment detection on a worker thread,
 * which drives main-thread dialogs through mDialogHandler and ends by posting MSG_RUN_SDK_INIT.
 * Once bound, a poll thread waits for a device id and reconnects API objects according to the
 * remote SDK version. It then reports the outcome once through the InitFinishCallback on the main
 * thread. Disconnects schedule rebinds every second, and deinitialize reverses setup.
 */
package com.alipay.iot.sdk;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.alipay.iot.sdk.apiv2.IoTSDKApiV2;
import com.alipay.iot.sdk.apiv2.IoTSDKApiV2Impl;
import com.alipay.iot.sdk.app.AppAPI;
import com.alipay.iot.sdk.app.AppAPIImpl;
import com.alipay.iot.sdk.app.TinyAppAPI;
import com.alipay.iot.sdk.app.TinyAppAPIImpl;
import com.alipay.iot.sdk.appconfig.AppConfigAPI;
import com.alipay.iot.sdk.appconfig.AppConfigAPIImpl;
import com.alipay.iot.sdk.appdistribution.AppDistributionAPI;
import com.alipay.iot.sdk.appdistribution.AppDistributionAPIImpl;
import com.alipay.iot.sdk.bussiness.BizNetworkAPI;
import com.alipay.iot.sdk.bussiness.BizNetworkImpl;
import com.alipay.iot.sdk.bussiness.IoTKitAPI;
import com.alipay.iot.sdk.bussiness.IoTKitAPIImpl;
import com.alipay.iot.sdk.coll.CollectionAPI;
import com.alipay.iot.sdk.coll.CollectionAPIImpl;
import com.alipay.iot.sdk.config.ConfigAPI;
import com.alipay.iot.sdk.config.ConfigAPIImpl;
import com.alipay.iot.sdk.datadriver.DataDriverAPI;
import com.alipay.iot.sdk.datadriver.DataDriverAPIImpl;
import com.alipay.iot.sdk.device.DeviceAPI;
import com.alipay.iot.sdk.device.DeviceAPIImpl;
import com.alipay.iot.sdk.firmware.FirmwareAPI;
import com.alipay.iot.sdk.firmware.FirmwareAPIImpl;
import com.alipay.iot.sdk.inspect.InspectAPI;
import com.alipay.iot.sdk.inspect.InspectAPIImpl;
import com.alipay.iot.sdk.ipc.IpcClientAPI;
import com.alipay.iot.sdk.ipc.IpcClientAPIImpl;
import com.alipay.iot.sdk.message.MessageAPI;
import com.alipay.iot.sdk.message.MessageAPIImpl;
import com.alipay.iot.sdk.newofflinepay.NewOfflinePayAPI;
import com.alipay.iot.sdk.newofflinepay.NewOfflinePayAPIImpl;
import com.alipay.iot.sdk.offlinepay.OfflinePayAPI;
import com.alipay.iot.sdk.offlinepay.OfflinePayAPIImpl;
import com.alipay.iot.sdk.ota.OTAAPI;
import com.alipay.iot.sdk.ota.OTAAPIImpl;
import com.alipay.iot.sdk.payment.PaymentAPI;
import com.alipay.iot.sdk.payment.PaymentAPIImpl;
import com.alipay.iot.sdk.resource.ResourceAPI;
import com.alipay.iot.sdk.resource.ResourceAPIImpl;
import com.alipay.iot.sdk.security.SecurityAPI;
import com.alipay.iot.sdk.security.SecurityAPIImpl;
import com.alipay.iot.sdk.utility.UtilityAPI;
import com.alipay.iot.sdk.utility.UtilityAPIImpl;
import com.alipay.iot.sdk.utils.AccessUtils;
import com.alipay.iot.sdk.utils.AlipayIoTLogger;
import com.alipay.iot.sdk.utils.DetectionIotSystem;
import com.alipay.iot.sdk.utils.ErrorCode;
import com.alipay.iot.sdk.utils.FileUtils;
import com.alipay.iot.sdk.utils.SystemUtils;
import com.alipay.iot.sdk.voice.VoiceAPI;
import com.alipay.iot.sdk.voice.VoiceAPIImpl;
import com.alipay.iot.sdk.xpconnect.XPConnectAPI;
import com.alipay.iot.sdk.xpconnect.XPConnectImpl;
import com.alipay.iot.service.IWorker2ServiceInterface;
import com.alipay.iot.service.general.IGeneralInterface;
import com.alipay.iot.util.SystemTools;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class APIManager {

    private static final String TAG = APIManager.class.getSimpleName();

    /**
     * Thrown by initialize when the context is null or isvId is empty.
     */
    public static class APIInitException extends Exception {
        public APIInitException(String exceptionDesc) {
            super(exceptionDesc);
        }
    }

    /**
     * Main-looper handler used to deliver InitFinishCallback results, so the callback runs on the
     * UI thread whichever thread produced the result.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Message codes handled by mDialogHandler; SHOW_AUTHOR_DIALOG also doubles as the mode passed
     * to startDetection.
     */
    private static final int SHOW_ALERT_DIALOG = 1;
    private static final int SHOW_AUTHOR_DIALOG = 2;
    private static final int MSG_RUN_SDK_INIT = 3;
    private static final int MSG_SHOW_ERROR_T = 4;
    private static final int MSG_DETECTION_CORRECT = 5;
    /**
     * Counts failed retries for MSG_DETECTION_CORRECT. It lives on the instance, so the
     * MAX_TRY_COUNT limit is shared by all such messages, though each message still makes one
     * attempt because its loop is a do-while.
     */
    private int detectionFailedTryCount = 0;
    private static final int MAX_TRY_COUNT = 3;

    private static final String GENERAL_SERVICE_NAME = "general";
    /**
     * One dialog is reused for both the error text and the accessibility prompt; mDialogHandler
     * builds it lazily on the main thread.
     */
    private AlertDialog alertDialog = null;
    /**
     * One worker with an unbounded queue runs detection, so a detection submitted while another is
     * still looping waits its turn.
     */
    private ExecutorService mSingleThreadPool = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Runs the one-second delayed rebind attempts and detection-level retries off the main thread.
     */
    private ScheduledExecutorService mRebindThreadPool = Executors.newScheduledThreadPool(1);
    /**
     * Set by the first startDetection; initialize treats a non-null value as detection already
     * done and binds directly.
     */
    private Future<?> mFuture;
    /**
     * Set by the poll thread once a device id appears; cleared when the service disconnects.
     */
    private boolean isActivated = false;
    /**
     * Last detection code seen, so a detection_error report is sent only when the code changes
     * between rounds.
     */
    private int detectionResult = 0;
    /**
     * Countdown of blocked detection rounds before the error dialog shows; reset to 3 after each
     * dialog or after an exception.
     */
    private int detectionResultTimes = 3;
    /**
     * When true, the first detection check is skipped and treated as result 0; later rounds in the
     * blocking loop still run detection.
     */
    private static boolean sIoTNoDetection = false;

    public boolean getIsActivated() {
        return isActivated;
    }

    /**
     * These getters return the objects created with the manager, so they are non-null even before
     * initialize. Only the ones listed in sdkInitialize are initialized, though.
     */
    public OfflinePayAPI getOfflinePayAPI() {
        return offlinePay;
    }

    public NewOfflinePayAPI getNewOfflinePayAPI() {
        return newOfflinePay;
    }

    public PaymentAPI getPaymentAPI() {
        return payment;
    }

    public IpcClientAPI getIpcClientAPI() {
        return ipc;
    }
    public InspectAPI getInspectAPI() {
        return inspect;
    }
    public OTAAPI getOtaAPI() {
        return ota;
    }

    public DeviceAPI getDeviceAPI() {
        return device;
    }

    public AppAPI getAppAPI() {
        return app;
    }

    public CollectionAPI getCollectionAPI() {
        return collection;
    }

    public SecurityAPI getSecurityApi() {
        return security;
    }

    public UtilityAPI getUtilityAPI() {
        return utility;
    }

    public VoiceAPI getVoiceAPI() {
        return voice;
    }

    public ConfigAPI getConfigAPI() {
        return config;
    }

    public FirmwareAPI getFirmwareAPI() {
        return firmwareOta;
    }

    public AppConfigAPI getAppConfigAPI() {
        return appConfig;
    }

    public DataDriverAPI getDataDriverAPI() {
        return dataDriver;
    }

    public TinyAppAPI getTinyAppAPI() {
        return tinyAppAPI;
    }

    public AppDistributionAPI getAppDistributionAPI() {
        return appDistributionAPI;
    }

    public MessageAPI getMessageAPI() {
        return messageAPI;
    }

    public XPConnectAPI getXpConnectAPI() {
        return xpConnectAPI;
    }

    public BizNetworkAPI getBizNetworkAPI() {
        return bizNetworkAPI;
    }

    public IoTKitAPI getIoTKitAPI() {
        return ioTKitAPI;
    }

    public  ResourceAPI getResourceAPI() {
        return resourceAPI;
    }

    public IoTSDKApiV2 getIoTSDKApiV2() {
        return ioTSDKApiV2;
    }

    /**
     * Forwards straight to the native reporter; if the JNI library never loaded, the call throws
     * UnsatisfiedLinkError.
     */
    public void mdapReport(String subType, String eventId, String msg) {
        nativeMdapReport(subType, eventId, msg);
    }

    private IWorker2ServiceInterface getBinderInterface() {
        return mBinderPoolInterface;
    }
    /**
     * Null until the service connects and null again after a disconnect, so callers must check it.
     */
    public IGeneralInterface getGeneralInterface() {
        return generalInterface;
    }

    /**
     * Returns the firmware API for any non-null class and null for null; the class value is
     * otherwise ignored.
     */
    @Deprecated
    public FirmwareAPI getDynamicAPI(Class<FirmwareAPI> clazz) {
        if (clazz == null) {
            return null;
        }
        return firmwareOta;
    }



    public enum DetectionLevel {
        LOW,
        MIDDLE,
        HIGH
    }
    /**
     * Stores the level through SystemUtils. A nonzero return posts MSG_DETECTION_CORRECT with the
     * ordinal, which retries the same call a second later. initialize reads the stored level, so
     * this must come before initialize to affect that run's detection.
     */
    public void setDetectionLevel(DetectionLevel level) {
        int ret = SystemUtils.setDetectionLevel(level.ordinal());
        if (ret != 0) {
            mDialogHandler.obtainMessage(MSG_DETECTION_CORRECT, level.ordinal()).sendToTarget();
        }
    }

    /**
     * Makes the next detection skip its first check and sets the environment check status in
     * DetectionIotSystem to 0.
     */
    private void setIoTNoDetection() {
        sIoTNoDetection = true;
        DetectionIotSystem.getInstance().setSDKEnvCheckStatus(0);
    }

    /**
     * True only when both install checks return 0 and the profile check passes; the checks
     * short-circuit in that order.
     */
    public boolean isIoTSDKEnvReady(Context context) {
        boolean sdkIsReady = false;
        if ((DetectionIotSystem.getInstance().ifInstallIotService(context) == 0) &&
                (DetectionIotSystem.getInstance().ifInstallIotMaster(context) == 0) &&
                (DetectionIotSystem.getInstance().ifProfileInfoCorrect(context))) {
            sdkIsReady = true;
        }
        return sdkIsReady;
    }


    /**
     * Any call after the first returns at once and keeps the first context, isvId and callback; a
     * different isvId is only logged. Call deinitialize before initializing again.
     */
    public void initialize(Context context, String isvId, InitFinishCallback finishCb) throws APIInitException {
        Log.d(TAG, "initialize context = " + context);
        if (context == null || TextUtils.isEmpty(isvId)) {
            throw new APIInitException("context or isvId is null");
        }
        if (this.context != null) {
            if (!isvId.equals(this.isvId)) {
                AlipayIoTLogger.e(TAG, "initialize multi times with different isvId " + this.isvId + "=>" + isvId);
            }
            return;
        }

        // State is stored before native setup, so a repeated initialize returns early even when
        // native init below failed.
        this.context = context;
        this.isvId = isvId;
        finishCallback = finishCb;

        // Config files go into the Alipay root before that same root is handed to nativeInitEnv.
        FileUtils.copyConfigFiles(SystemUtils.getAlipayRoot(context));
        try {
            Log.d(TAG, "initialize nativeInitEnv");
            nativeInitEnv(SystemUtils.getAlipayRoot(context),
                    SystemUtils.getRuntimeRoot(context), SystemUtils.getLoggerRoot(), getClientInfo(context));
        }catch (UnsatisfiedLinkError e) {
            Log.d(TAG, "initialize UnsatisfiedLinkError");
            try {
                printLog("Init Env IoTSdkClientJni start to reload");
                System.loadLibrary("IoTSdkClientJni");
                nativeInitEnv(SystemUtils.getAlipayRoot(context),
                        SystemUtils.getRuntimeRoot(context), SystemUtils.getLoggerRoot(), getClientInfo(context));
            } catch (Exception loadEx) {
                String msg = loadEx.getMessage();
                printLog("Init Env IoTSdkClientJni load failed error msg: " + msg);
                Log.d(TAG, "Init Env IoTSdkClientJni load failed error msg: " + msg);
            }
        }

        // Same single reload-and-retry as above, this time for SDK init with the device serial
        // number.
        try {
            Log.d(TAG, "initialize nativeInitSdk");
            nativeInitSdk(isvId, SystemUtils.getSerialNumber());
        } catch (UnsatisfiedLinkError e) {
            Log.d(TAG, "initialize nativeInitSdk UnsatisfiedLinkError");
            try {
                printLog("Init Sdk IoTSdkClientJni start to reload");
                System.loadLibrary("IoTSdkClientJni");
                nativeInitSdk(isvId, SystemUtils.getSerialNumber());
            } catch (Exception loadEx) {
                String msg = loadEx.getMessage();
                printLog("Init Sdk IoTSdkClientJni load failed error msg: " + msg);
                Log.d(TAG, "Init Sdk IoTSdkClientJni load failed error msg: " + msg);
            }
        }

        // Maps the stored ordinal to an enum: 0 gives LOW, 1 gives MIDDLE, and anything else,
        // including 2 for HIGH, falls back to LOW.
        if (DetectionLevel.LOW.ordinal() == SystemUtils.getDetectionLevel()) {
            level = DetectionLevel.LOW;
        } else if(DetectionLevel.MIDDLE.ordinal() == SystemUtils.getDetectionLevel()) {
            level = DetectionLevel.MIDDLE;
        } else {
            level = DetectionLevel.LOW;
        }

        // The literal comparison is always false. So the service is bound directly only when
        // mFuture is already set, as on an initialize after deinitialize; a first call always goes
        // through detection.
        if ( "release".equals("debug") || mFuture != null) {   // debug版本，直接拉起sdk
            Log.d(TAG, "initialize startSdkService");
            startSdkService();
        } else {
            Log.d(TAG, "initialize startDetection");
            startDetection(SHOW_AUTHOR_DIALOG);
        }
    }

    /**
     * Chosen in initialize and read by the detection worker for every detection round.
     */
    private DetectionLevel level;

    /**
     * API objects are initialized before binding, so they exist in an initialized state when the
     * poll thread triggers their reconnects.
     */
    private void startSdkService() throws APIInitException {
        Log.d(TAG, "startSdkService");
        sdkInitialize(context, isvId);
        launchSDKAndroidService();
    }

    /**
     * The runnable runs on a binder thread when the service process dies; deinitialize clears it.
     */
    public void registerDeathRecipient(Runnable r) {
        mDeathCallback = r;
    }

    /**
     * Hard-coded client version, also sent to native code inside getClientInfo.
     */
    public String getVersion() {
        return "4.2.0.340200025";
    }

    /**
     * Builds a caret-separated key=value string; for package com.example.pos it yields
     * ClientName=com.example.pos^ClientVersion=4.2.0.340200025.
     */
    private String getClientInfo(Context context) {
        StringBuilder b = new StringBuilder();
        b.append("ClientName=").append(context.getApplicationContext().getPackageName()).append("^");
        b.append("ClientVersion=").append(getVersion());

        return b.toString();
    }

    /**
     * Only forwards the death to the registered callback; rebinding is driven by
     * onServiceDisconnected.
     */
    private final IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            AlipayIoTLogger.i(TAG,"IoT SDK Service died.");
            if (mDeathCallback != null) {
                mDeathCallback.run();
            }
        }
    };

    /**
     * Shared by every bind attempt, so each successful rebind repeats the same setup and starts a
     * new poll thread.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AlipayIoTLogger.i(TAG,"IoT SDK Service connected.");

            // The pool binder hands out named sub-binders. The general one backs the device id,
            // status and version fallbacks below.
            mBinderPoolInterface = IWorker2ServiceInterface.Stub.asInterface(service);
            try {
                IBinder binder = mBinderPoolInterface.queryBinderByName(APIManager.GENERAL_SERVICE_NAME);
                generalInterface = IGeneralInterface.Stub.asInterface(binder);
                // Death is watched on the pool binder itself. A RemoteException from the query
                // also skips linkToDeath and leaves generalInterface unchanged.
                service.linkToDeath(mDeathRecipient, 0);
            } catch (RemoteException e) {
                AlipayIoTLogger.i(TAG, "register ota linkToDeath listener failed.");
            }
            // Reset so a poll thread started after an earlier deinitialize is not stopped at once.
            exitThread = false;
            // A new poll thread starts on every connection, including rebinds, and replaces the
            // field. It waits for a device id for up to 60 tries 4000 ms apart (about 240 s), or
            // until deinitialize sets exitThread. An interrupt skips that try's sleep but does
            // not end the loop.
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int tryTimes = 60;
                    for (int i = 0; i < tryTimes && !exitThread; i++) {
                        try {
                            if (!TextUtils.isEmpty(getDeviceId())) {
                                isActivated = true;
                                break;
                            }
                            Thread.sleep(4000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (UnsatisfiedLinkError e) {
                            e.printStackTrace();
                            printLog(e.getMessage());
                        }
                    }
                    // Each branch reconnects a different set of API objects, based on how
                    // versionCompare ranks the remote version against 3.7.0, 3.4.1 and 2.7.1 in
                    // that order. An empty version, for example when neither source answered,
                    // always takes the last branch.
                    String version = getIoTSDKVersion();
                    if (!TextUtils.isEmpty(version) && SystemTools.versionCompare(version, "3.7.0") >= 0) {
                        ((AppDistributionAPIImpl)appDistributionAPI).reconnect(mBinderPoolInterface);
                        ((OTAAPIImpl) ota).reconnect(mBinderPoolInterface);
                        ((ResourceAPIImpl)resourceAPI).reconnect(mBinderPoolInterface);
                        ((IoTSDKApiV2Impl)ioTSDKApiV2).reconnect();
                    } else if (!TextUtils.isEmpty(version) && SystemTools.versionCompare(version, "3.4.1") >= 0) {
                        ((AppDistributionAPIImpl)appDistributionAPI).reconnect(mBinderPoolInterface);
                        ((OTAAPIImpl) ota).reconnect(mBinderPoolInterface);
                    } else if (!TextUtils.isEmpty(version) && SystemTools.versionCompare(version, "2.7.1") >= 0) {
                        ((OTAAPIImpl) ota).reconnect();
                        ((AppDistributionAPIImpl)appDistributionAPI).reconnect(mBinderPoolInterface);
                    } else {
                        ((OTAAPIImpl) ota).reconnect();
                        ((TinyAppAPIImpl) tinyAppAPI).registerReconnect();
                    }
                    AlipayIoTLogger.i(TAG, "sdk init finished, result = " + isActivated);
                    AlipayIoTLogger.i(TAG, "sdk init finished, deviceid = " + getDeviceId());
                    // The flag is copied to a final local before posting. The callback is cleared
                    // after its call, so later rebinds do not report again.
                    final boolean result = isActivated;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (finishCallback != null) {
                                finishCallback.initFinished(result);
                                finishCallback = null;
                            }
                        }
                    });
                }
            });
            thread.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the remote handles and the activation flag, then schedules a rebind one
            // second later.
            mBinderPoolInterface = null;
            generalInterface = null;
            isActivated = false;
            AlipayIoTLogger.i(TAG,"IoT SDK Service disconnected.");
            serviceRebindHandle();
        }
    };

    /**
     * Asks the local device API first and falls back to the general interface only when that gives
     * an empty id. A RemoteException returns whatever was read so far, possibly null.
     */
    private String getDeviceId() {
        String deviceid = null;
        try {
            if (device != null)
                deviceid = device.getDeviceId();
            if (TextUtils.isEmpty(deviceid) && generalInterface != null)
                deviceid = generalInterface.getDeviceId();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return deviceid;
    }

    /**
     * Online means a status of 1 from either source, checking the local device API first.
     */
    private boolean isOnline() {
        try {
            if (device != null && device.getDeviceStatus() == 1)
                return true;
            if (generalInterface != null && generalInterface.getDeviceStatus() == 1)
                return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same local-first, remote-fallback order as getDeviceId; returns null or empty when neither
     * answers.
     */
    private String getIoTSDKVersion() {
        String version = null;
        try {
            if (device != null)
                version = device.getIoTSDKVersion();
            if (TextUtils.isEmpty(version) && generalInterface != null)
                version = generalInterface.getIoTSDKVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Binds only once a device id is readable. Otherwise, or when bindService throws, it
     * reschedules itself, repeating every second with no limit; a false return from bindService
     * here is not checked.
     */
    private void bindServiceRetry() {
        Intent intent = new Intent();
        intent.setAction("com.alipay.iot.service");
        intent.setPackage("com.alipay.iot.service");
        try {
            if (!TextUtils.isEmpty(getDeviceId())) {
                context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                serviceRebindHandle();
            }
        } catch (Exception e) {
            AlipayIoTLogger.e(TAG, "startService failed", e);
            serviceRebindHandle();
        }
    }

    /**
     * Each call schedules exactly one bind attempt, one second later, on mRebindThreadPool.
     */
    private void serviceRebindHandle() {
        mRebindThreadPool.schedule(new Runnable() {
            @Override
            public void run() {
                bindServiceRetry();
            }
        },1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns early while a pool binder is held. When bindService reports failure, it falls back
     * to the one-second retry loop.
     */
    public void launchSDKAndroidService() throws APIInitException {
        if (mBinderPoolInterface != null) {
            AlipayIoTLogger.i(TAG, "iot service is already connected.");
            return;
        }

        Intent intent = new Intent();
        intent.setAction("com.alipay.iot.service");
        intent.setPackage("com.alipay.iot.service");
        boolean result = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (!result) {
            serviceRebindHandle();
        }
    }

    /**
     * Offline pay, new offline pay, collection, security and data driver objects are created with
     * the manager but are not initialized here.
     */
    private void sdkInitialize(Context context, String isvId) {
        try {
            Log.d(TAG, "sdkInitialize start");
            payment.initialize(context, isvId);
            ipc.initialize(context, isvId);
            inspect.initialize(context, isvId);
            device.initialize(context, isvId);
            app.initialize(context, isvId);
            utility.initialize(context, isvId);
            ota.initialize(context, isvId);
            voice.initialize(context, isvId);
            config.initialize(context, isvId);
            firmwareOta.initialize(context, isvId);
            appConfig.initialize(context, isvId);
            tinyAppAPI.initialize(context, isvId);
            appDistributionAPI.initialize(context, isvId);
            messageAPI.initialize(context, isvId);
            xpConnectAPI.initialize(context, isvId);
            bizNetworkAPI.initialize(context, isvId);
            ioTKitAPI.initialize(context, isvId);
            resourceAPI.initialize(context, isvId);
            ioTSDKApiV2.initialize(context, isvId);
            Log.d(TAG, "sdkInitialize end");
        } catch(UnsatisfiedLinkError e) {
            try {
                printLog("sdkInitialize IoTSdkClientJni start to reload");
                System.loadLibrary("IoTSdkClientJni");
                ota.initialize(context, isvId);
                config.initialize(context, isvId);
                appConfig.initialize(context, isvId);
                tinyAppAPI.initialize(context, isvId);
                appDistributionAPI.initialize(context, isvId);
                resourceAPI.initialize(context, isvId);
            } catch (Exception loadEx) {
                String msg = loadEx.getMessage();
                printLog("sdkInitialize IoTSdkClientJni load failed error msg: " + msg);
            }
        }
    }

    /**
     * No-op before initialize. Stops the poll thread first, waiting up to one second, then drops
     * both callbacks so nothing fires during teardown. It then unbinds, finalizes the API objects
     * and native SDK, and clears context so initialize can run again.
     */
    public void deinitialize() throws InterruptedException {
        if (context == null) return;
        exitThread = true;
        if (thread != null) {
            thread.join(1000);
            thread = null;
        }

        finishCallback = null;
        mDeathCallback = null;
        if (mBinderPoolInterface != null) {
            context.unbindService(mServiceConnection);
            mBinderPoolInterface = null;
        }

        payment.finallize();
        ipc.finallize();
        inspect.finallize();
        device.finallize();
        app.finallize();
        utility.finallize();
        voice.finallize();
        config.finallize();
        firmwareOta.finallize();
        appConfig.finallize();
        tinyAppAPI.finallize();
        appDistributionAPI.finallize();
        messageAPI.finallize();
        xpConnectAPI.finallize();
        bizNetworkAPI.finallize();
        ioTKitAPI.finallize();
        resourceAPI.finallize();
        ioTSDKApiV2.finallize();
        nativeUninitSdk();

        context = null;
    }

    /**
     * Runs on the main thread, and every message first builds the shared dialog if needed. Any
     * exception, including one from dialog creation, is logged and drops that message.
     */
    private Handler mDialogHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Log.d(TAG, "recv msg = " + msg.toString() + ", type = " + msg.what);
                if (alertDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("").setMessage("IoT SDK");
                    alertDialog = builder.create();
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
                switch (msg.what) {
                    case SHOW_ALERT_DIALOG:
                        // obj carries the detection code boxed as an Integer, which ErrorCode
                        // turns into readable text.
                        int errorCode = (int)msg.obj;
                        showAlertDialog(SHOW_ALERT_DIALOG, ErrorCode.getReadableErrorMessage(errorCode));
                        break;
                    case SHOW_AUTHOR_DIALOG:
                        showAlertDialog(SHOW_AUTHOR_DIALOG, "辅助功能授权");
                        break;
                    // Detection is done, so bind now; if startSdkService throws, false is reported
                    // to the callback on the main thread.
                    case MSG_RUN_SDK_INIT:
                        try {
                            startSdkService();
                        } catch (APIInitException e) {
                            Log.d(TAG, "APIInitException = " + e.toString());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (finishCallback != null) {
                                        finishCallback.initFinished(false);
                                        finishCallback = null;
                                    }
                                }
                            });

                            e.printStackTrace();
                        }
                        break;
                    case MSG_SHOW_ERROR_T:
                        String reason = (String)msg.obj;
                        Toast.makeText(context,reason,Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_DETECTION_CORRECT:
                        // Retries setDetectionLevel one second later on the scheduler, 10 ms
                        // apart, stopping at the first 0 result or once the shared failure count
                        // reaches MAX_TRY_COUNT.
                        final int level = (int)msg.obj;
                        mRebindThreadPool.schedule(new Runnable() {
                            @Override
                            public void run() {
                                do {
                                    int ret = SystemUtils.setDetectionLevel(level);
                                    if (ret == 0) {
                                        break;
                                    }
                                    detectionFailedTryCount++;
                                    try {
                                        Thread.sleep(10);
                                    } catch (Exception e) {

                                    }
                                } while(detectionFailedTryCount < MAX_TRY_COUNT);
                            }
                        }, 1, TimeUnit.SECONDS);
                        break;
                }
            } catch (Exception e) {
                AlipayIoTLogger.e(TAG, " Create dialog error " + e.getMessage());
            }
        }
    };

    static {
        // Loaded when the class loads; a failure is only logged because initialize and
        // sdkInitialize reload the library on UnsatisfiedLinkError.
        try {
            System.loadLibrary("IoTSdkClientJni");
            Log.d(TAG, "load library");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            Log.e(TAG, "load library failed!");
        }
    }

    /**
     * Runs detection on the single worker and ends by posting MSG_RUN_SDK_INIT, or nothing when
     * runSDKInit refuses. Only SHOW_AUTHOR_DIALOG is handled; any other type submits a task that
     * does nothing.
     */
    private void startDetection(final int msgType) {
        mFuture = mSingleThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                switch (msgType) {
                    case SHOW_AUTHOR_DIALOG:
                        Log.d(TAG, "initialize startDetection SHOW_AUTHOR_DIALOG");
                        DetectionIotSystem detectionIotSystem = DetectionIotSystem.getInstance();
                        int detectionResultBase = 0;
                        detectionResultBase = sIoTNoDetection ? 0 : detectionIotSystem.startDetection(context, level);
                        nativeMdapReport("c_detection", "detection_level", String.valueOf(level.ordinal()));
                        // Re-runs detection every 10 s while the result still blocks init. With
                        // the countdown at 3, rounds go 3, 2, 1, 0, so the dialog first shows on
                        // the third round, about 20 s after the first check, then every 30 s.
                        while (detectionIotSystem.ifNeedBlockInit(detectionResultBase)) {
                            Log.d(TAG, "detectionIotSystem.ifNeedBlockInit(detectionResultBase)");
                            try {
                                // A code is reported only when it differs from the previous one,
                                // so a code that persists across rounds is sent once.
                                if(detectionResultBase != detectionResult) {
                                    String readableErrorMsg = ErrorCode.DetectionErrorCode.message(detectionResultBase);
                                    nativeMdapReport("c_detection", "detection_error", DetectionIotSystem.getInstance().buildMessage(context, String.valueOf(detectionResultBase), readableErrorMsg));
                                }
                                detectionResult = detectionResultBase;
                                detectionResultTimes--;
                                if (detectionResultTimes == 0) {
                                    detectionResultTimes = 3;
                                    Message msg =  Message.obtain();
                                    msg.what = SHOW_ALERT_DIALOG;
                                    msg.obj = detectionResult;
                                    mDialogHandler.sendMessage(msg);
                                    Log.d(TAG, "initialize startDetection sendMessage  = " + msg.toString());
                                }
                                Thread.sleep(10000);
                                detectionResultBase = detectionIotSystem.startDetection(context, level);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // An exception such as an interrupted sleep resets the countdown,
                                // and the loop re-checks the same result without waiting.
                                detectionResultTimes = 3;
                                Log.d(TAG, "initialize startDetection e = " + e.toString());
                            }
                        }
                        // When authorization is needed, init waits for the accessibility service
                        // named AIInstallService, re-posting the prompt every 60 s until it is
                        // enabled, then posts MSG_RUN_SDK_INIT.
                        if (detectionIotSystem.ifNeedAuthorityConfirm(detectionResultBase)) {
                            Log.d(TAG, "if (detectionIotSystem.ifNeedAuthorityConfirm(detectionResultBase)) ");
                            boolean isAccessibilityEnabled = AccessUtils.isAccessibilityEnabled(context, "AIInstallService");
                            if (isAccessibilityEnabled) {
                                Log.d(TAG, "hh.sendEmptyMessage(MSG_RUN_SDK_INIT);");
                                mDialogHandler.sendEmptyMessage(MSG_RUN_SDK_INIT);
                            }
                            while (!isAccessibilityEnabled) {
                                Log.d(TAG, "!isAccessibilityEnabled");
                                try {
                                    if(detectionResultBase != detectionResult) {
                                        String readableErrorMsg = ErrorCode.DetectionErrorCode.message(detectionResultBase);
                                        nativeMdapReport("c_detection", "detection_error", DetectionIotSystem.getInstance().buildMessage(context, String.valueOf(detectionResultBase), readableErrorMsg));
                                    }
                                    detectionResult = detectionResultBase;
                                    isAccessibilityEnabled = AccessUtils.isAccessibilityEnabled(context, "AIInstallService");
                                    AlipayIoTLogger.d(TAG, "isAccessibilityEnabled: " + isAccessibilityEnabled);
                                    if (isAccessibilityEnabled) {
                                        mDialogHandler.sendEmptyMessage(MSG_RUN_SDK_INIT);
                                    } else {
                                        mDialogHandler.sendEmptyMessage(msgType);
                                        Thread.sleep(60 * 1000);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.d(TAG, "Exception e = " + e.toString());
                                }
                            }
                            

                        } else {
                            // Otherwise runSDKInit decides. On false no message is sent, so this
                            // path neither binds the service nor calls the callback.
                            boolean hh = detectionIotSystem.runSDKInit(detectionResultBase);
                            if (hh) {
                                detectionResultTimes = 3;
                                mDialogHandler.sendEmptyMessage(MSG_RUN_SDK_INIT);
                                Log.d(TAG, "hh.sendEmptyMessage(MSG_RUN_SDK_INIT);");
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Does nothing while the dialog is already visible, so repeated posts do not stack. The error
     * type gets a close button with no action, and the authorization type gets a confirm button
     * that opens accessibility setup. On any failure the text falls back to a toast.
     */
    private void showAlertDialog(int dialogType, String msg) {
        try {
            if (!alertDialog.isShowing()) {
            if (dialogType == SHOW_ALERT_DIALOG) {
                if (alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("关闭");
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                } else {
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            } else {
                if (alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("确定");
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AccessUtils.configAccessibility(context);
                        }
                    });
                } else {
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AccessUtils.configAccessibility(context);
                        }
                    });

                }
            }
            alertDialog.setMessage(msg);
            alertDialog.show();
        }
        } catch (Exception e) {
            AlipayIoTLogger.e(TAG, "Alert dialog error msg " + msg);
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Drops any toast still queued, so only the newest reason is shown.
     */
    public void showErrorToast(String reason) {
        mDialogHandler.removeMessages(MSG_SHOW_ERROR_T);
        mDialogHandler.obtainMessage(MSG_SHOW_ERROR_T, reason).sendToTarget();
    }


    /**
     * Mirrors a message to the BioLog logger through reflection when that class is on the
     * classpath; any failure, including its absence, is ignored.
     */
    private void printLog(String msg) {
        try {
            String tClassName = "com.alipay.mobile.security.bio.utils.BioLog";
            Class<?> tClass = Class.forName(tClassName);
            Method tMethod = tClass.getMethod("e",String.class,String.class);
            tMethod.invoke(null, "IOTSDK", msg);
        } catch (Exception e) {
        }
    }

    /**
     * Implemented in IoTSdkClientJni; calling one before the library loads throws
     * UnsatisfiedLinkError.
     */
    private native void nativeInitSdk(String isvId, String serialNumber);
    private native void nativeUninitSdk();
    private native void nativeInitEnv(String configPath, String mspID, String profile, String clientInfo);
    private native void nativeMdapReport(String cate, String subtype, String msg);

    /**
     * Holder class: the instance is created when getInstance first touches it, and class
     * initialization makes that happen once.
     */
    private static class SingletonInstance {
        private static final APIManager INSTANCE = new APIManager();
    }

    private APIManager() {
    }

    public static synchronized APIManager getInstance() {
        return SingletonInstance.INSTANCE;
    }


    private Context context;
    private String isvId;
    /**
     * Volatile because deinitialize sets it on one thread while the poll thread reads it each
     * round.
     */
    volatile boolean exitThread = false;
    /**
     * The latest poll thread; each connection replaces it with a new one.
     */
    Thread thread;
    /**
     * Cleared after its single call, so it fires at most once per initialize.
     */
    InitFinishCallback finishCallback;
    private Runnable mDeathCallback;
    // 负责绑定SdkService
    private IWorker2ServiceInterface mBinderPoolInterface;
    private IGeneralInterface generalInterface;
    private static final String mServiceName = "com.alipay.iot.service.shell.SdkService";

    private Map<Class, IoTAPI> dynamicAPI = new HashMap<Class, IoTAPI>();

    /**
     * Each API object is created with the manager and kept for the life of the process, across
     * deinitialize and later initialize calls.
     */
    private OfflinePayAPI offlinePay = new OfflinePayAPIImpl();
    private NewOfflinePayAPI newOfflinePay = new NewOfflinePayAPIImpl();
    private PaymentAPI payment = new PaymentAPIImpl();
    private IpcClientAPI ipc = new IpcClientAPIImpl();
    private InspectAPI inspect = new InspectAPIImpl();
    private DeviceAPI device = new DeviceAPIImpl();
    private AppAPI app = new AppAPIImpl();
    private CollectionAPI collection = new CollectionAPIImpl();
    private SecurityAPI security = new SecurityAPIImpl();
    private UtilityAPI utility = new UtilityAPIImpl();
    private OTAAPI ota = new OTAAPIImpl();
    private VoiceAPI voice = new VoiceAPIImpl();
    private ConfigAPI config = new ConfigAPIImpl();
    private FirmwareAPI firmwareOta = new FirmwareAPIImpl();
    private AppConfigAPI appConfig = new AppConfigAPIImpl();
    private DataDriverAPI dataDriver = new DataDriverAPIImpl();
    private TinyAppAPI tinyAppAPI = new TinyAppAPIImpl();
    private AppDistributionAPI appDistributionAPI = new AppDistributionAPIImpl();
    private MessageAPI messageAPI = new MessageAPIImpl();
    private XPConnectAPI xpConnectAPI = new XPConnectImpl();
    private BizNetworkAPI bizNetworkAPI = new BizNetworkImpl();
    private IoTKitAPI ioTKitAPI = new IoTKitAPIImpl();
    private ResourceAPI resourceAPI = new ResourceAPIImpl();
    private IoTSDKApiV2 ioTSDKApiV2 = new IoTSDKApiV2Impl();
}
