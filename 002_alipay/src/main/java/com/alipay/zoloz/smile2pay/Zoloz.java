/*
 * Exposes the face-payment SDK as a lazily created, process-wide singleton that forwards its
 * instance calls unchanged to one ZolozImpl built in the private constructor; one deprecated
 * overload throws instead. Callers get the object through getInstance and then drive install,
 * registration, detection, verification, queries, generic calls and booth views through it.
 * Results arrive through the supplied callbacks, except that querySync and the event registrations
 * return values directly. The class holds only the singleton reference and the delegate, and it
 * checks no arguments itself.
 */
package com.alipay.zoloz.smile2pay;

import android.content.Context;
import android.view.ViewGroup;

import com.alipay.zoloz.scan2pay.ScanCallback;
import com.alipay.zoloz.smile2pay.booth.BoothCallback;
import com.alipay.zoloz.smile2pay.booth.BoothMetaInfoCallback;
import com.alipay.zoloz.smile2pay.camera.CameraPreviewCallback;
import com.alipay.zoloz.smile2pay.detect.DetectCallback;
import com.alipay.zoloz.smile2pay.event.SmileEventCallback;
import com.alipay.zoloz.smile2pay.feature.FeatureCallback;
import com.alipay.zoloz.smile2pay.feature.FeatureListInfo;
import com.alipay.zoloz.smile2pay.general.GeneralCallback;
import com.alipay.zoloz.smile2pay.internal.ZolozImpl;
import com.alipay.iot.bpaas.api.log.Logger;
import com.alipay.zoloz.smile2pay.verify.VerifyCallback;

import java.util.List;
import java.util.Map;

public final class Zoloz {

    /**
     * 支付宝商户号
     */
    @Deprecated
    public static final String      MERCHANT_INFO_PID                 = "merchantId";

    @Deprecated
    public static final String      MERCHANT_INFO_STORE_CODE          = "storeCode";

    /**
     * 支付宝门店号
     */
    @Deprecated
    public static final String      MERCHANT_INFO_ALIPAY_STORE_CODE   = "alipayStoreCode";

    @Deprecated
    public static final String      MERCHANT_INFO_DEVICE_NUM          = "deviceNum";

    @Deprecated
    public static final String      LADYBIRD_SHOW_CAMERA_PREVIEW      = "ladybird_show_camera_preview";
    @Deprecated
    public static final String      LADYBIRD_SHOW_AVATAR              = "ladybird_show_avatar";
    @Deprecated
    public static final String      LADYBIRD_ONLY_DETECT_ENTRY        = "only_detect_entry";
    @Deprecated
    public static final String      LADYBIRD_INTERVAL_RATE            = "interval_rate";
    @Deprecated
    public static final String      LADYBIRD_CALLBACK_FACE_TRACKING   = "callback_face_tracking";


    @Deprecated
    public static final String      KEY_SMILE_MODE                    = "smile_mode";

    /**
     * The values 0 and 1 declared here are the two smile modes defined next to KEY_SMILE_MODE.
     */
    @Deprecated
    public static final int         SMILE_MODE_DEFAULT_DISPLAY        = 0;

    /**
     * 人脸识别的结果在当前的外部屏幕显示
     */
    @Deprecated
    public static final int         SMILE_MODE_EXT_DISPLAY            = 1;

    /**
     * Init 返回值的 key
     */
    @Deprecated
    public static final String      KEY_INIT_RESP_NAME                = "zim.init.resp";

    @Deprecated
    public static final String      KEY_STOP_DETECT                   = "stopDetectType";

    /**
     * 其他渠道要求停止扫描
     */
    @Deprecated
    public static final String      VALUE_STOP_DETECT_OTHER_PAY       = "stopDetectType_OtherPay";

    /**
     * 手机号
     */
    @Deprecated
    public static final String      KEY_PHONE_NUMBER                  = "phone_number";

    /**
     * Volatile makes a fully constructed instance visible to threads that read it on the unlocked
     * fast path in getInstance.
     */
    private static volatile Zoloz SINGLE_INSTANCE;
    /**
     * Assigned once in the constructor; every forwarding method depends on it.
     */
    private ZolozImpl mZolozImpl;

    /**
     * The context is used only by the call that creates the instance; later calls return the
     * existing object and ignore their argument.
     */
    public static Zoloz getInstance(Context context) {

        // The fast path skips the lock once the instance exists.
        if (null != SINGLE_INSTANCE) {
            return SINGLE_INSTANCE;
        }

        synchronized (Zoloz.class) {
            // The second check inside the lock makes sure that when two threads both pass the
            // first check, only one of them constructs the instance.
            if (null == SINGLE_INSTANCE) {
                SINGLE_INSTANCE = new Zoloz(context);
            }
        }
        return SINGLE_INSTANCE;
    }

    /**
     * Static, so a logger can be set on ZolozImpl before any instance is created.
     */
    public static void setLogger(Logger logger) {
        ZolozImpl.setLogger(logger);
    }

    /**
     * Private, so getInstance is the only way to construct the object.
     */
    private Zoloz(Context context) {
        mZolozImpl = new ZolozImpl(context);
    }

    public void install(Map<String, Object> extInfo) {
        mZolozImpl.install(extInfo);
    }

    /**
     * The register overloads are told apart by their callback type: InstallCallback,
     * CameraPreviewCallback, SmileEventCallback and ScanCallback each go to a matching ZolozImpl
     * method.
     */
    public void register(Map<String, Object> extInfo, InstallCallback callback) {
        mZolozImpl.register(extInfo, callback);
    }

    public void getMetaInfo(Map<String, Object> extInfo, MetaInfoCallback metaInfoCallback) {
        mZolozImpl.getMetaInfo(extInfo, metaInfoCallback);
    }

    public void detect(Map<String, Object> extInfo, DetectCallback detectCallback) {
        mZolozImpl.detect(extInfo, detectCallback);
    }

    /**
     * Same as the two-argument detect, except that a zimId is also passed through; verify has the
     * same pair of overloads.
     */
    public void detect(String zimId, Map<String, Object> extInfo, DetectCallback detectCallback) {
        mZolozImpl.detect(zimId, extInfo, detectCallback);
    }

    public void verify(Map<String, Object> extInfo, VerifyCallback verifyCallback) {
        mZolozImpl.verify(extInfo, verifyCallback);
    }

    public void speedyVerify(Map<String, Object> extInfo, VerifyCallback verifyCallback) {
        mZolozImpl.speedyVerify(extInfo, verifyCallback);
    }

    public void verify(String zimId, Map<String, Object> extInfo, VerifyCallback verifyCallback) {
        mZolozImpl.verify(zimId, extInfo, verifyCallback);
    }

    public void command(Map<String, Object> extInfo) {
        mZolozImpl.command(extInfo);
    }

    @Deprecated
    public void register(int type, CameraPreviewCallback callback) {
        // Always throws a RuntimeException whose message names the overload that takes an extInfo
        // map, so callers cannot use this form.
        throw new RuntimeException("Please call register(int, Map<String, Object>, CameraPreviewCallback) instead.");
    }

    public void register(int type, Map<String, Object> extInfo, CameraPreviewCallback callback) {
        mZolozImpl.register(type, extInfo, callback);
    }

    public void unregister(CameraPreviewCallback callback) {
        mZolozImpl.unregister(callback);
    }

    public void setConnectCallback(ZolozConnectCallback callback)  {
        mZolozImpl.setConnectCallback(callback);
    }



    @Deprecated
    public void loadFeature(String databaseName, FeatureListInfo info, FeatureCallback callback)  {
        // The deprecated feature-database operations forward the database name, the feature data
        // and the callback unchanged.
        mZolozImpl.loadFeature(databaseName, info, callback);
    }

    @Deprecated
    public void releaseFeature(String databaseName, FeatureCallback callback) {
        mZolozImpl.releaseFeature(databaseName, callback);
    }

    @Deprecated
    public void insertFeature(String databaseName, FeatureListInfo info, FeatureCallback callback) {
        mZolozImpl.insertFeature(databaseName, info, callback);
    }

    @Deprecated
    public void removeFeature(String databaseName, List<String> faceIDs, FeatureCallback callback) {
        mZolozImpl.removeFeature(databaseName, faceIDs, callback);
    }

    @Deprecated
    public void setFeatureOrder(List<String> order, FeatureCallback callback) {
        mZolozImpl.setFeatureOrder(order, callback);
    }

    public boolean register(SmileEventCallback callback) {
        // Returns the impl's boolean result as is; this class adds no meaning to true or false.
        return mZolozImpl.register(callback);
    }

    public boolean unregister(SmileEventCallback callback) {
        return mZolozImpl.unregister(callback);
    }
    
    /**
     * 用户操作事件注册
     */
    public boolean registerOperationEvent(SmileEventCallback callback) {
        // Registers the same callback type as register(SmileEventCallback) but through a separate
        // impl method for operation events.
        return mZolozImpl.registerOperationEvent(callback);
    }
    
    /**
     * 用户操作事件反注册
     */
    public boolean unregisterOperationEvent(SmileEventCallback callback) {
        return mZolozImpl.unregisterOperationEvent(callback);
    }

    public void register(Map<String, Object> extInfo, ScanCallback scanCallback) {
        mZolozImpl.register(extInfo, scanCallback);
    }

    public void unregister(ScanCallback scanCallback) {
        mZolozImpl.unregister(scanCallback);
    }

    public void query(int action, Map<String, Object> param, QueryCallback callback) {
        // The action argument takes the QueryCallback.Action codes, and the outcome goes to the
        // callback's onQuery or onError.
        mZolozImpl.query(action, param, callback);
    }

    public void call(int type, Map<String, Object> param, GeneralCallback callback) {
        // Generic calls are keyed either by an int type or by a String key; each form has a cancel
        // that takes the same arguments.
        mZolozImpl.call(type, param, callback);
    }

    public void cancel(int type, Map<String, Object> param, GeneralCallback callback) {
        mZolozImpl.cancel(type, param, callback);
    }

    public void call(String key, Map<String, Object> param, GeneralCallback callback) {
        mZolozImpl.call(key, param, callback);
    }

    public void cancel(String key, Map<String, Object> param, GeneralCallback callback) {
        mZolozImpl.cancel(key, param, callback);
    }


    public void getBoothMetaInfo(Map<String, Object> config, BoothMetaInfoCallback callback) {
        mZolozImpl.getBoothMetaInfo(config, callback);
    }

    public void boothCreate(ViewGroup parent, ViewGroup.LayoutParams layoutParams,
                            Map<String, Object> config, BoothCallback callback) {
        // Booth views go through create, resume, pause and destroy calls; nothing in this class
        // enforces their order.
        mZolozImpl.boothCreate(parent, layoutParams, config, callback);
    }

    public void boothResume(Map<String, Object> param) {
        mZolozImpl.boothResume(param);
    }

    public void boothPause(Map<String, Object> param) {
        mZolozImpl.boothPause(param);
    }

    public void boothDestroy(Map<String, Object> param) {
        mZolozImpl.boothDestroy(param);
    }

    public Map querySync(Map param) {
        // Uses raw Map types and returns the impl's map directly, unlike query, which reports
        // through a callback.
        return mZolozImpl.querySync(param);
    }
}
