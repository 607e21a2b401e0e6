package com.alipay.iot.bpaas.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alipay.iot.bpaas.api.app.AppInfo;
import com.alipay.iot.bpaas.api.component.BpaasComponent;
import com.alipay.iot.bpaas.api.component.ComponentFactory;
import com.alipay.iot.bpaas.api.ipc.IpcListener;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.log.Logger;
import com.alipay.iot.bpaas.api.manager.SubscriberManager;
import com.alipay.iot.bpaas.api.remote.RemoteViewAPI;
import com.alipay.iot.bpaas.api.remote.RemoteViewAPIImpl;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.EventCallback;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;
import com.alipay.iot.bpaas.api.service.impl.BPaaSApiImpl;
import com.alipay.iot.bpaas.api.utils.BPaaSUtils;

import java.util.Map;

/**
 * BPaaSApi implements two method to execute task，async process can execute by {@link  BPaaSApi#startBPaaSService}
 * sync process can execute by {@link  BPaaSApi#invoke}
 *
 * <P>
 * use {@link  BPaaSApi#init} first!!!
 * </p>
 */
public class BPaaSApi {

    public static final String TAG = BPaaSApi.class.getSimpleName();
    /**
     * {@link BPaaSApi#init} extInfo params key,to set the appId, String type
     */
    public static final String KEY_EXT_APP_ID = "appId";
    /**
     * {@link BPaaSApi#init} extInfo params key,to set bPaaS request ipc timeout,string type, the time unit is ms
     */
    public static final String KEY_BPAAS_IPC_TIME_OUT = "__bpaas_ipc_timeout__";
    /**
     * {@link BPaaSApi#init} extInfo params key,to set bPaaS request package name,string type
     */
    public static final String KEY_EXT_APP_PACKAGE_NAME = "packageName";
    /**
     * {@link BPaaSApi#startBPaaSService} params key,to set mini app version,String
     */
    public static final String KEY_EXT_APP_VERSION = "version";
    /**
     * SDK default init timeout,the time unit is ms
     */
    public static final long INIT_TIMEOUT_DEFAULT = 120000;
    /**
     * {@link BPaaSApi#startBPaaSService} extInfo params key,to set mini appId,String type
     */
    public static final String KEY_EXT_TPL_APPID = "ext_tpl_app_id";
    /**
     * {@link BPaaSApi#startBPaaSService} extInfo params key,to set mini app version,String type
     */
    public static final String KEY_EXT_TPL_APPVERSION = "ext_tpl_app_version";
    /**
     * {@link BPaaSApi#startBPaaSService} extInfo params key,to set miniApp displayMode, String type
     */
    public static final String KEY_EXT_TPL_DISPLAYMODE = "ext_tpl_display_mode";

    /**
     * {@link BPaaSApi#startBPaaSService} extInfo params key,to set type,refer to {@link BPaaSApi#TYPE_COMPONENT_BOOTH_VALUE} and {@link BPaaSApi#TYPE_COMPONENT_AD_CONTENT_VALUE}, String type
     */
    public static final String KEY_EXT_TYPE = "type";
    /**
     * {@link BPaaSApi#startBPaaSService} extInfo params key,to set the booth root view
     */
    public static final String KEY_EXT_BOOTH_ROOT_VIEW = "bootRootView";
    /**
     * {@link BPaaSApi#startBPaaSService} extInfo params key,to set the booth token
     */
    public static final String KEY_EXT_BOOTH_TOKEN = "boothToken";
    /**
     * {@link BPaaSApi#startBPaaSService} extInfo params key,to set componentId,String,only for booth
     */
    public static final String KEY_COMPONENT_ID = "componentId";



    /**
     * {@link BPaaSApi#startBPaaSService} extInfo params key,to set componentType,it's booth,String type
     */
    public static final String TYPE_COMPONENT_BOOTH_VALUE = "booth";
    /**
     * {@link BPaaSApi#startBPaaSService} extInfo params key,to set componentType,it's AdContent,String type
     */
    public static final String TYPE_COMPONENT_AD_CONTENT_VALUE = "AdContent";


    /**
     * {@link BPaaSApi#init} extInfo params key,to set miniApp display width,int type
     */
    public static final String KEY_DISPLAY_WIDTH = "displayWidth";
    /**
     * {@link BPaaSApi#init} extInfo params key,to set miniApp display height,int type
     */
    public static final String KEY_DISPLAY_HEIGHT = "displayHeight";
    /**
     * {@link BPaaSApi#init} extInfo params key,to set miniApp display x-axis,int type
     */
    public static final String KEY_DISPLAY_X = "displayX";
    /**
     * {@link BPaaSApi#init} extInfo params key,to set miniApp display y-axis,int type
     */
    public static final String KEY_DISPLAY_Y = "displayY";

    /**
     * {@link BPaaSApi#init}  extInfo params key,to set miniApp bPaaSMonitorId
     */
    public static final String KEY_BPAAS_MONITOR_ID = "bPaaSMonitorId";
    /**
     * {@link BPaaSApi#init}  extInfo params key,to set miniApp bPaaS sessionId
     */
    public static final String KEY_SESSION_ID = "bpaasSessionId";
    /**
     * {@link BPaaSApi#init}  extInfo params key,to set miniApp bpaas Executor
     */
    public static final String KEY_EXECUTOR = "bpaasExecutor";
    /**
     * {@link BPaaSApi#init}  extInfo params key,to set miniAppEvent Disable
     */
    public static final String KEY_DISABLE_EVENT = "bpaasDisableEvent";
    /**
     * {@link BPaaSApi#init}  extInfo params key,sdk use to determine where api is invoked
     */
    public static final String KEY_IS_INNER_INVOKE = "bpaasInnerInvoke";
    /**
     * {@link BPaaSApi#init}  extInfo params key,sdk use to calculate bpaas execute cost time
     */
    public static final String KEY_START_TIMESTAMP = "bpaasStartTimestamp";
    /**
     * {@link BPaaSApi#init}  extInfo params key,sdk use to if allow run high frequency on event
     */
    public static final String KEY_IS_HIGH_FREQUENCY_ON_EVENT = "bpaasHighFrequencyOnEvent";
    /**
     * {@link BPaaSApi#init}  extInfo params key,the high frequency on event is allow, set high frequency on event sampling rate,
     */
    public static final  String KEY_IS_HIGH_FREQUENCY_ON_EVENT_SAMPLING_RATE = "bpaasHighFrequencyOnEventSamplingRate";

    /**
     * extInfo params key for extra bPaaS information
     */
    public static final String KEY_BPAAS_EXTINFO = "__bpaas_extInfo";
    /**
     * Null until the first successful init. Every entry point checks it, and later init calls
     * reuse the instance built from the first context.
     */
    private IBPaaSApi mBPaaSApi;

    /**
     * init SDK
     *
     * @param context               android context
     * @param appId                 the child application's id
     * @param appVersion            The version of miniApp, can be null
     * @param extInfo               extInfo,please config the what you needed. here are some recommend configration:
     *                              <ul>
     *                              <li>{@link BPaaSApi#KEY_BPAAS_IPC_TIME_OUT}<font color=red>&nbsp;&nbsp;&nbsp;&nbsp;sdk default ipcTimeout is 120*1000ms,if this config is set,sdk will override default value!</font></li>
     *                              <li>{@link BPaaSApi#KEY_EXT_APP_PACKAGE_NAME}<font color=red>&nbsp;&nbsp;&nbsp;&nbsp;some app will not set packageName or setting a wrong one,so we recommend you config this!</font></li>
     *                              <li>{@link BPaaSApi#KEY_EXT_APP_VERSION}</li>
     *                              </ul>
     *                              Default the packageName will be setting automatically refer to context
     *
     * @param bPaaSInitCallback     callback init result.
     */
    public void init(Context context, String appId, String appVersion, Bundle extInfo,
                     BPaaSInitCallback bPaaSInitCallback) {
        Log.i(TAG, "init appId=" + appId + ",appVersion=" + appVersion + ",extInfo=" + extInfo);
        // Only context and appId are checked. A null appVersion passes and fails with E69003 only
        // when context is null or appId is empty.
        if (context == null || TextUtils.isEmpty(appId)) {
            Log.e(TAG, "context appId and appVersion can not be null!!");
            if (bPaaSInitCallback != null) {
                bPaaSInitCallback.onFail(BPaaSResponse.ECODE_PARAMS_ERROR);
            }
            return;
        } else {
            // The application context is kept rather than the caller's context, so an Activity is
            // not retained by the singleton.
            mAppContext = context.getApplicationContext();
        }

        // A caller-supplied bundle is changed in place by the puts below.
        if (extInfo == null) {
            extInfo = new Bundle();
        }

        // Always overwrites any appId already in extInfo with the argument.
        extInfo.putString(KEY_EXT_APP_ID, appId);

        // A caller-supplied package name is kept; the context's package is used only when the key
        // is absent.
        if (!extInfo.containsKey(KEY_EXT_APP_PACKAGE_NAME)) {
            extInfo.putString(KEY_EXT_APP_PACKAGE_NAME, context.getPackageName());
        }
        // Always written, so a null appVersion replaces any version the caller put in extInfo.
        extInfo.putString(BPaaSApi.KEY_EXT_APP_VERSION, appVersion);

        // Created once; a second init with another context still uses the instance built from the
        // first.
        if (mBPaaSApi == null) {
            synchronized (this) {
                if (mBPaaSApi == null) {
                    mBPaaSApi = new BPaaSApiImpl(context);
                }
            }
        }

        // 120000 ms, that is two minutes, unless either timeout key below overrides it.
        long timeOut = INIT_TIMEOUT_DEFAULT;

        // The IPC key wins over the deprecated "timeout" key. A String is parsed, an Integer
        // widened, and a Long taken as is. Any other type, or an unparsable string such as "abc",
        // leaves 120000.
        if (extInfo.containsKey(KEY_BPAAS_IPC_TIME_OUT)) {
            try {
                Object value = extInfo.get(KEY_BPAAS_IPC_TIME_OUT);

                if (value instanceof String) {
                    timeOut = Long.parseLong((String) value);
                } else if (value instanceof Integer) {
                    timeOut = (int) value;
                } else if (value instanceof Long) {
                    timeOut = (long) value;
                }


            } catch (Exception e) {
                Log.e(TAG, e);
            }
            Log.i(TAG, "custom timeout " + timeOut);
        } else {
            // 非法会用默认值
            timeOut = extInfo.getLong(KEY_EXT_TIME_OUT, INIT_TIMEOUT_DEFAULT);
        }
        // AppInfo takes the context's package name, while extInfo may carry the caller's own
        // value.
        AppInfo app = new AppInfo(appId, context.getPackageName(), appVersion, extInfo);
        mBPaaSApi.init(appId, app, extInfo, timeOut, bPaaSInitCallback);
        // Runs on every init, so SubscriberManager always holds the same instance this class uses.
        SubscriberManager.getInstance().setBPaaSApi(mBPaaSApi);
    }

    /**
     * {@link BPaaSApi#init} extInfo params key,to set SDK init timeout ,timeunit is ms
     */
    @Deprecated
    public static final String KEY_EXT_TIME_OUT = "timeout";

    /**
     * init SDK,This API is only used by some special applications
     * @param context               android application context
     * @param appId                 appId registered from Alipay
     * @param extInfo               extInfo
     * @param bPaaSInitCallback     callback init result
     */
    public void init(Context context, String appId, Bundle extInfo, BPaaSInitCallback bPaaSInitCallback) {
        // appVersion is null here, so extInfo's version entry is set to null.
        init(context, appId, null, extInfo, bPaaSInitCallback);
    }

    /**
     * Static, so a logger can be set before getInstance or init.
     */
    public static void setLogger(Logger logger) {
        BPaaSApiImpl.setLogger(logger);
    }

    /**
     * async execute bPaaS request
     *
     * @param appId
     * @param serviceCode string service Code
     * @param params      string params
     * @param callback    service callback
     * @return sessionId<font color=red><b>Must Save!!!!!!</b></font>
     */
    public String startBPaaSService(String appId, String serviceCode, Bundle params, BPaaSCallback callback) {
        // Not initialized: the callback gets 1001/E69009 and the returned session id is "". invoke
        // rejects that id with E69016.
        if (mBPaaSApi == null) {
            Log.e(TAG, "should init first!!");
            if (callback != null) {
                BPaaSResponse response = new BPaaSResponse(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_NOT_INIT, null, null);
                callback.onResponse(response);
            }
            return "";
        }

        return mBPaaSApi.startService(appId, serviceCode, params, callback);
    }

    /**
     *
     * 只接受 map params入参
     *
     */
    public String startBPaaSService(String appId, String serviceCode, Map<String, Object> params, BPaaSCallback callback) {
        Log.i(TAG, "[startService] appId=" + appId + ",serviceCode=" + serviceCode + ",params=" + params + ",callback=" + callback);
        if (mBPaaSApi == null) {
            Log.e(TAG, "should init first!!");
            if (callback != null) {
                BPaaSResponse response = new BPaaSResponse(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_NOT_INIT, null, null);
                callback.onResponse(response);
            }
            return "";
        }
        String componentType = "";
        // With null params the type stays "" and the request goes down the plain path with a
        // converted null map.
        if (params != null){
            // The type value must be a String, or the cast throws ClassCastException. The caller's
            // map is also changed in place: its package name is replaced by the app context's.
            // mAppContext is set whenever mBPaaSApi is, because init returns before creating it if
            // context is null.
            componentType = (String) params.get(KEY_EXT_TYPE); // 组件
            //强制使用sdk里的setContext 传的值为准
            params.put(KEY_EXT_APP_PACKAGE_NAME,mAppContext.getPackageName());
        }

        // An empty type keeps the Bundle path and returns its session id. A component request
        // returns "", so no session id reaches the caller.
        if (TextUtils.isEmpty(componentType)){
            //original logic
            return mBPaaSApi.startService(appId, serviceCode, BPaaSUtils.map2Bundle(params), callback);
        }else{
            BpaasComponent component = ComponentFactory.getInstance().getComponent(mBPaaSApi, params);
            component.startService(appId, serviceCode, params, callback);
            return "";
        }
    }
    /**
     * stop bPaaS request
     *
     * @param appId
     * @param serviceCode string service Code
     * @param params      string params
     * @param callback    service callback
     */
    public void stopBPaaSService(String appId, String serviceCode, Bundle params, String sessionId, BPaaSCallback callback) {
        // The component lookup runs before the init check, so the check only guards the plain
        // path. sessionId and callback are not passed to a component's stopService.
        Log.i(TAG, "stopBPaaSService appId=" + appId + ",serviceCode=" + serviceCode + ",params=" + params);
        // 重点： stop兼容处理
        Map<String, Object> paramMap = BPaaSUtils.bundle2Map(params);
        BpaasComponent component = ComponentFactory.getInstance().getComponent(mBPaaSApi, paramMap);
        if (component != null){
            component.stopService(appId, serviceCode, paramMap);
        }else{
            if (mBPaaSApi == null) {
                Log.e(TAG, "should init first!!");
                if (callback != null) {
                    BPaaSResponse response = new BPaaSResponse(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_NOT_INIT, null, null);
                    callback.onResponse(response);
                }
                return;
            }

            mBPaaSApi.stopBPaaSService(sessionId, appId, serviceCode, params, callback);
        }

    }

    /**
     * When no component matches, this delegates to the Bundle overload, which converts back to a
     * map and looks up the component again.
     */
    public void stopBPaaSService(String appId, String serviceCode, Map<String, Object> params, String sessionId, BPaaSCallback callback) {
        Log.i(TAG, "stopBPaaSService appId=" + appId + ",serviceCode=" + serviceCode + ",params=" + params);

        // 重点： stop兼容处理
        BpaasComponent component = ComponentFactory.getInstance().getComponent(mBPaaSApi, params);
        if (component != null){
            component.stopService(appId, serviceCode, params);
        }else{

            Bundle bundle = BPaaSUtils.map2Bundle(params);
            stopBPaaSService(appId, serviceCode, bundle, sessionId, callback);
        }
    }

    /**
     * sync execute bPaaS request
     *
     * @param appId       child application id
     * @param serviceCode component id
     * @param params      string params
     * @param sessionId   session id, must not be empty
     * @param callback    service callback
     */
    public void invoke(String appId, String serviceCode, Map<String, Object> params, String sessionId,
                       BPaaSCallback callback) {
        Log.i(TAG, "invoke appId=" + appId + ",componentId=" + serviceCode + ",params=" + params + ",sessionId=" + sessionId);
        // invoke needs the non-empty session id returned by startBPaaSService. A "" id from a
        // failed or component start is refused with E69016.
        if (mBPaaSApi == null) {
            Log.e(TAG, "should init first!!");
            if (callback != null) {
                BPaaSResponse response = new BPaaSResponse(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_NOT_INIT, null, null);
                callback.onResponse(response);
            }
            return;
        }
        if (TextUtils.isEmpty(sessionId)) {
            Log.e(TAG, "sessionId cannot empty!!");
            if (callback != null) {
                BPaaSResponse response = new BPaaSResponse(BPaaSResponse.RESULT_CODE_FAIL, "E69016", null, null);
                callback.onResponse(response);
            }
            return;
        }
        // false marks a call from outside the SDK; invokeInner passes true.
        mBPaaSApi.invoke(appId, serviceCode, params, sessionId, callback,false);
    }

    /**
     * sdk use this for polyfill
     */
    protected void invokeInner(String appId, String serviceCode, Map<String, Object> params, BPaaSCallback callback){
        // Unlike invoke, no session id is required; "" is passed with the flag set to true.
        if (mBPaaSApi == null) {
            Log.e(TAG, "should init first!!");
            if (callback != null) {
                BPaaSResponse response = new BPaaSResponse(BPaaSResponse.RESULT_CODE_FAIL, BPaaSResponse.ECODE_NOT_INIT, null, null);
                callback.onResponse(response);
            }
            return;
        }
        mBPaaSApi.invoke(appId, serviceCode, params, "", callback,true);
    }

    /**
     * Before init the listener is dropped without being stored, so it must be added again after
     * init.
     */
    protected void addIpcListener(IpcListener listener){
        Log.i(TAG,"addIpcListener listener="+listener+",mBPaaSApiImpl="+mBPaaSApi);
        if (mBPaaSApi != null){
            mBPaaSApi.addIpcListener(listener);
        }
    }
    protected void removeIpcListener(IpcListener listener){
        Log.i(TAG,"removeIpcListener listener="+listener);
        if (mBPaaSApi != null){
            mBPaaSApi.removeIpcListener(listener);
        }
    }


    private Context mAppContext;

    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile BPaaSApi sInstance;

    /**
     * Private; the only instance comes from getInstance.
     */
    private BPaaSApi() {
    }

    public static BPaaSApi getInstance() {
        if (sInstance == null) {
            synchronized (BPaaSApi.class) {
                if (sInstance == null) {
                    sInstance = new BPaaSApi();
                }
            }
        }
        return sInstance;
    }

    private RemoteViewAPI mRemoteViewAPI;
    /**
     * Synchronized so concurrent callers build at most one instance. If construction throws, the
     * error is logged and null is returned, and the next call tries again.
     */
    public synchronized RemoteViewAPI getRemoteViewAPI() {
        if (mRemoteViewAPI == null) {
            try {
                mRemoteViewAPI = new RemoteViewAPIImpl();
            } catch (Throwable e) {
                Log.e(TAG, "create RemoteViewAPI error", e);
            }
        }
        return mRemoteViewAPI;
    }

    /**
     * No init check here; subscriptions go straight to SubscriberManager.
     */
    public void subscribe(String appId,String topic, Bundle extra, EventCallback callback) {
        SubscriberManager.getInstance().subscribe(appId,topic, extra,callback);
    }
    public void unsubscribe(String appId,String topic){
        SubscriberManager.getInstance().unsubscribe(appId,topic);
    }

}
