/*
 * The base of a bound Android service that runs BPaaS components inside the app itself. A client
 * binds, registers a LocalServiceCallback tagged with its package name, and calls
 * invokeLocalService. The binder records which package started each call id and then runs the
 * subclass's localService. Results and events go back through onResult and onEvent, which deliver
 * only to callbacks whose package matches the one recorded for that id. onResult then drops the id
 * and onEvent keeps it. An exception thrown by localService becomes a failure result for the same
 * id.
 */
package com.alipay.iot.bpaas.api.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alipay.iot.bpaas.api.LocalServiceInterface;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.utils.BPaaSUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地Service实现，一个应用基于BPaaS的框架能力，可以在自身应用内部实现，而不是一定通过ComponentService挂载后再通过BPaaS调用
 * 而本地Service即提供了这个能力，可以有两个特性：
 * 1.可以在外部调用后添加后台Service的化弄进行后台处理，不要显示卡片
 * 2.应用在展示UI的时候以Activity或SurfaceView形式进行，那么可以进行卡片和UI内容链接
 * 3.其他调用也都BPaaS原有能力一致，可以参加BPaaS接入文档
 */
public abstract class LocalService extends Service {
    public final static String TAG = LocalService.class.getSimpleName();

    /**
     * Keys of the Bundle that buildResult and onFailResult build. OP_DISMISS and OP_PRELOAD are
     * the op strings that command recognizes.
     */
    public static final String KEY_LOCAL_SUCCESS = "success";
    public static final String KEY_LOCAL_SUBCODE = "subCode";
    public static final String KEY_LOCAL_SUBMESSAGE = "subMessage";
    public static final String KEY_LOCAL_RESULT = "result";
    public static final String KEY_KEEP_CALLBACK = "keepCallback";
    public static final String OP_DISMISS = "op_dismiss";
    public static final String OP_PRELOAD = "op_preload";

    /**
     * 注意:这里返回的resultObject为Bundle时,相当于扩展了一层,会自动包裹一层Result,所以实际结果应该在result下,
     * 而增加的扩展信息,比如错误码,error_message等字段,直接作为resultObject的其他参数
     *
     * @param bSuccess      是否调用成功,只表明框架有没有抛异常导致,但是不影响resultObject里面的错误码
     * @param subCode       运行时的错误码
     * @param subMessage    运行时错误时的错误信息
     * @param resultObject  返回的数据,约定原有结果放在result键下,其余增加的字段如错误码等直接添加即可
     * @return              返回包装后的Bundle,直接给BPaas返回
     */
    public static Bundle buildResult(boolean bSuccess, String subCode, String subMessage, Bundle resultObject) {
        // Example: buildResult(false, "E69005", "msg", null) gives {success=false, subCode=E69005,
        // subMessage=msg} with no result key, because a null resultObject is skipped.
        Bundle result = new Bundle();
        result.putBoolean(KEY_LOCAL_SUCCESS, bSuccess);
        result.putString(KEY_LOCAL_SUBCODE, subCode);
        result.putString(KEY_LOCAL_SUBMESSAGE, subMessage);
        if (resultObject != null) {
            result.putBundle(KEY_LOCAL_RESULT, resultObject);
        }

        return result;
    }

    /**
     * LocalService运行需要调用的函数，主要是处理掉本地逻辑
     *
     * @param componentId   // 组件ID
     * @param paramObject   // 组件一些入参
     * @param id            // 调用id
     * @param mPaasAppInfo // 应用信息
     */
    protected abstract void localService(String componentId, Bundle paramObject, String id, Bundle mPaasAppInfo);

    /**
     * 该组件需要被关闭时的处理函数，主要是销毁组件的一些资源
     *
     * @param componentId   // 组件ID
     * @param mPaasAppInfo // 应用信息
     * @param id            // 调用id
     */
    protected abstract void onDismiss(String componentId, Bundle mPaasAppInfo, String id);

    /**
     * 吊起组件前，需要提前预加载的内容，比如组件html/js等等的预加载
     *
     * @param paramObject   // 组件一些入参
     * @param id            // 调用id
     * @param mPaasAppInfo // 应用信息
     */
    protected void onPreload(String componentId, Bundle paramObject, Bundle mPaasAppInfo, String id) {
    }

    /**
     * 组件运行时结果回调，只发给发起该次调用的应用，回调后移除该调用id
     * resultObject很多时候还需要处理成Bundle传输过去，请参考buildResult
     *
     * @param id           调用id
     * @param componentId  组件ID
     * @param resultObject 返回给BPaas框架的结果
     */
    public synchronized int onResult(String componentId, Bundle resultObject, String id) {
        Log.i(TAG, "onResult componentId=" + componentId + ",id=" + id + ",extras=" + resultObject);
        // Each callback's cookie is the package name stored by registerListener. An id that was
        // never recorded, or was already removed, looks up null, and then only callbacks whose
        // cookie is also null match.
        RemoteCallbackList<LocalServiceCallback> tmpList = mCallbackList;
        String packageName = mOneshotEventIds.get(id);
        // beginBroadcast must be paired with finishBroadcast, and a RemoteCallbackList allows only
        // one broadcast at a time. The synchronized methods here keep broadcasts apart.
        int N = tmpList.beginBroadcast();
        Log.i(TAG,"onResult packageName="+packageName+",N="+N);
        int ret = BPaaSResponse.OK_SUCCESS;
        // A callback that throws only sets the return value to REMOTE_EXCEPTION. The loop goes on
        // to the remaining callbacks.
        for (int i = N - 1; i >= 0; i--) {
            try {
                if (TextUtils.equals(packageName, (String) tmpList.getBroadcastCookie(i))) {
                    tmpList.getBroadcastItem(i).onResult(componentId, resultObject,id);
                }
            } catch (Throwable err) {
                Log.e(TAG, err);
                ret = BPaaSResponse.REMOTE_EXCEPTION;
            }
        }
        try {
            // finishBroadcast is wrapped so that a failure there still lets the id be removed
            // below.
            tmpList.finishBroadcast();
        } catch (Throwable err) {
            Log.e(TAG, err);
        }

        // Removing the mapping makes the result one-shot: any later onResult or onEvent for this
        // id matches no package.
        mOneshotEventIds.remove(id);

        return ret;
    }

    /**
     * 事件回调
     *
     * @param message       事件内容
     * @param mPaasAppInfo 扩展参数
     */
    public synchronized int onEvent(String componentId, EventMessage message, Bundle mPaasAppInfo, String id) {
        // Logging happens only when BPaaSUtils.isPrintLog approves the app info.
        boolean isPrintLog = BPaaSUtils.isPrintLog(mPaasAppInfo);
        if (isPrintLog) {
            Log.i(TAG, "onEvent componentId=" + componentId + ",id=" + id + ",message=" + message + ",extras=" + mPaasAppInfo);
        }
        RemoteCallbackList<LocalServiceCallback> tmpList = mCallbackList;
        // Unlike onResult, this method leaves the id mapping in place, so any number of events can
        // precede the final result.
        String packageName = mOneshotEventIds.get(id);
        int N = tmpList.beginBroadcast();
        if (isPrintLog) {
            Log.i(TAG, "onEvent packageName=" + packageName + ",N=" + N);
        }
        int ret = BPaaSResponse.OK_SUCCESS;
        for (int i = N - 1; i >= 0; i--) {
            try {
                if (TextUtils.equals(packageName, (String) tmpList.getBroadcastCookie(i))) {
                    tmpList.getBroadcastItem(i).onEvent(componentId, message, mPaasAppInfo, id);
                }
            } catch (Throwable err) {
                Log.e(TAG, err);
                ret = BPaaSResponse.REMOTE_EXCEPTION;
            }
        }
        try {
            tmpList.finishBroadcast();
        } catch (Throwable err) {
            Log.e(TAG, err);
        }

        return ret;
    }

    /**
     * 吊起组件界面成功
     *
     * @param componentId 组件ID
     * @param mPaasAppInfo 扩展参数
     */
    public void onCompShow(String componentId, Bundle mPaasAppInfo, String id) {
        // Sends a system event with null content. Delivery follows onEvent's package matching for
        // this id.
        EventMessage message = EventMessage.buildSys(EventMessage.SYS_MESSAGE_TYPE_COMP_SHOW, null);
        onEvent(componentId, message, mPaasAppInfo, id);
    }

    /**
     * Created in onCreate. onBind hands this same binder to every client.
     */
    private LocalServiceImpl mLocalServiceImpl = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mLocalServiceImpl = new LocalServiceImpl();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The Intent is
        // not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mLocalServiceImpl;
    }

    /**
     * Cookies are package names. RemoteCallbackList drops callbacks whose process has died.
     */
    private RemoteCallbackList<LocalServiceCallback> mCallbackList = new RemoteCallbackList<>();

    // 调用id -> 发起调用的应用包名
    private Map<String, String> mOneshotEventIds = new HashMap<>();

    private class LocalServiceImpl extends LocalServiceInterface.Stub {

        @Override
        public void invokeLocalService(String componentId, Bundle mPaasAppInfo, String id) throws RemoteException {
            Log.i(TAG, "invokeLocalService componentId=" + componentId + ",id=" + id);

            // getCallingUid identifies the client only while this binder call is running, so it is
            // read before anything else.
            int callingUid = Binder.getCallingUid();

            String packageName = getPackageManager().getNameForUid(callingUid);
            // Recorded before localService runs, so an onResult sent from within localService
            // already finds the caller. Under the lock that onResult and onEvent hold, as binder
            // threads invoke concurrently.
            synchronized (LocalService.this) {
                mOneshotEventIds.put(id, packageName);
            }

            // Component parameters travel under the "params" key of the app info. paramObject
            // stays null when the app info is null or has no such entry.
            Bundle paramObject = null;
            if (mPaasAppInfo != null) {
                paramObject = mPaasAppInfo.getBundle("params");
            }

            // Any Throwable from the subclass turns into a failure result for this id, so the
            // client still gets a reply.
            try {
                localService(componentId, paramObject, id, mPaasAppInfo);
            } catch (Throwable err) {
                Log.e(TAG, err);
                onFailResult(componentId, id);
            }
        }

        @Override
        public void command(String op, String componentId, Bundle paramObject, Bundle mPaasAppInfo, String id) throws RemoteException {
            // An unknown op does nothing. Exceptions from onDismiss or onPreload are only logged,
            // and no result is sent.
            Log.i(TAG, "command componentId=" + componentId + ",op=" + op);
            try {
                if (TextUtils.equals(OP_DISMISS, op)) {
                    onDismiss(componentId, mPaasAppInfo, id);
                } else if (TextUtils.equals(OP_PRELOAD, op)) {
                    onPreload(componentId, paramObject, mPaasAppInfo, id);
                }
            } catch (Throwable err) {
                Log.e(TAG, err);
            }
        }

        @Override
        public void registerListener(LocalServiceCallback cb) throws RemoteException {
            int callingUid = Binder.getCallingUid();

            String packageName = getPackageManager().getNameForUid(callingUid);
            // The package name is stored as the cookie that onResult and onEvent compare against.
            mCallbackList.register(cb, packageName);
        }

        @Override
        public void unregisterListener(LocalServiceCallback cb) throws RemoteException {
             mCallbackList.unregister(cb);
        }
    }

    /**
     * Throw Exception In localService() function.
     *
     * @param componentId 组件ID
     * @param id 调用id
     */
    private void onFailResult(String componentId, String id) {

        // This matches buildResult(false, ECODE_LOCAL_SERVICE_ERROR, message, null): no result
        // Bundle is included.
        Bundle result = new Bundle();
        result.putBoolean(KEY_LOCAL_SUCCESS, false);
        result.putString(KEY_LOCAL_SUBCODE, BPaaSResponse.ECODE_LOCAL_SERVICE_ERROR);
        result.putString(KEY_LOCAL_SUBMESSAGE, "本地组件调用异常，componentId:" + componentId);

        // Going through onResult means the failure reaches only the package that started the call,
        // and the id mapping is then removed.
        onResult(componentId, result, id);
    }
}
