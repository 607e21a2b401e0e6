/*
 * Routes resource calls to one of two backends: a remote interface reached through a binder, or a
 * local ResourceDataController set up in initialize. All calls except the list-based getResource
 * pick the remote path while no lite activation info is stored, and the local path otherwise.
 * Results are int codes, with -102 when the chosen backend is missing and -101 for empty input or
 * a caught failure. reconnect rebinds the remote interface and registers again the delivery
 * callbacks remembered in a map.
 */
package com.alipay.iot.sdk.resource;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alipay.iot.Constants;
import com.alipay.iot.api.pojo.ResourceEventInfo;
import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.lite.LiteActivateInfo;
import com.alipay.iot.sdk.lite.resource.ResourceDataController;
import com.alipay.iot.sdk.utils.AlipayIoTLogger;
import com.alipay.iot.service.IWorker2ServiceInterface;
import com.alipay.iot.service.resource.IResourceInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceAPIImpl implements ResourceAPI {

    private static final String TAG = ResourceAPIImpl.class.getSimpleName();
    /**
     * Bind attempts made by reconnect. With a 500 ms pause after each failure, a run that never
     * connects sleeps about 5 seconds in total.
     */
    private static final int MAX_RECONNECT_COUNT = 10;
    private Context mContext;
    /**
     * Remote backend, null until connectResourceManager succeeds. Every remote-path method returns
     * -102 while it is null.
     */
    private IResourceInterface mResourceInterface;
    /**
     * Delivery callbacks keyed by resource id, filled only on the remote path so reconnect can
     * register them again. A second registration for the same id replaces the earlier callback.
     */
    private Map<String, ResourceDeliveryCallback> mResourceHandleCallback = new HashMap<String, ResourceDeliveryCallback>();
    private ResourceDataController mResourceLiteData;
    /**
     * A non-null value selects the local controller for later calls.
     */
    private LiteActivateInfo mLiteActivateInfo;

    /**
     * Must run before the other calls, because they read the package name from mContext as the biz
     * code.
     */
    @Override
    public void initialize(Context context, String appID) {
        mContext = context;
        mResourceLiteData = new ResourceDataController();
        mResourceLiteData.initial(context);
    }

    @Override
    public boolean activeLiteInfo(@NonNull LiteActivateInfo liteActivateInfo) {
        // The info is stored before the controller check, so even a false result switches later
        // calls to the local path.
        mLiteActivateInfo = liteActivateInfo;
        if(mResourceLiteData == null){
            return false;
        }
        return mResourceLiteData.activeLiteBio(liteActivateInfo);
    }

    @Override
    public int getResource(String resourceId, GetResourceCallback callback) {
        // Codes: -102 when the SDK is not activated or the chosen backend is missing; -101 for an
        // empty package name or resource id, or for any Throwable from the backend.
        if (!APIManager.getInstance().getIsActivated()) {
            return -102;
        }
        String bizCode = mContext.getPackageName();
        if (TextUtils.isEmpty(bizCode)) {
            return -101;
        }
        if (TextUtils.isEmpty(resourceId)) {
            return -101;
        }
        try {

            if(mLiteActivateInfo == null){
                if (this.mResourceInterface == null) {
                    return -102;
                }
                return this.mResourceInterface.getResource(resourceId, bizCode, callback);
            }

            if(mResourceLiteData == null){
                return -102;
            }
            return mResourceLiteData.getResource(resourceId,callback);
        } catch (Throwable e) {
            e.printStackTrace();
            return -101;
        }
    }

    @Override
    public int getResource(String resourceId, List<ResourceRequestInfo> resourceRequestInfoList, boolean needCancelManualControlledDownGrade, GetResourceCallback getResourceCallback) {

        if (!APIManager.getInstance().getIsActivated()) {
            return -102;
        }
        String bizCode = mContext.getPackageName();
        if (TextUtils.isEmpty(bizCode)) {
            return -101;
        }

        try {

            // This overload has no remote path. It needs the local controller and returns -1 when
            // no lite info is stored.
            if(mResourceLiteData == null){
                return -102;
            }

            if(mLiteActivateInfo == null){
                return -1;
            }

            return mResourceLiteData.getResource(resourceId,resourceRequestInfoList,
                    needCancelManualControlledDownGrade,getResourceCallback);
        } catch (Throwable e) {
            return -101;
        }
    }

    @Override
    public int cancelGetResource(String resourceId, GetResourceCallback callback) {
        // Unlike getResource, this does not check activation or resourceId, and it catches only
        // Exception.
        String bizCode = mContext.getPackageName();
        if (TextUtils.isEmpty(bizCode)) {
            return -101;
        }

        try {
            if(mLiteActivateInfo == null){
                if (this.mResourceInterface == null) {
                    return -102;
                }
                return this.mResourceInterface.cancelGetResource(resourceId, bizCode, callback);
            }
            if(mResourceLiteData == null){
                return -102;
            }
            return mResourceLiteData.cancelGetResource(resourceId,callback);
        } catch (Exception e) {
            e.printStackTrace();
            return -101;
        }
    }

    @Override
    public int registerResourceDeliveryNotification(String resourceId, ResourceExtraGetter resourceExtraGetter, ResourceDeliveryCallback notificationHandleCallBack) {
        try {
            String bizCode = mContext.getPackageName();
            if (TextUtils.isEmpty(bizCode)) {
                return -101;
            }
            if (TextUtils.isEmpty(resourceId)) {
                return -101;
            }

            if(mLiteActivateInfo == null){
                // 记录回调，重连后重新注册
                mResourceHandleCallback.put(resourceId, notificationHandleCallBack);
                // The callback is saved before the null check. A registration made while unbound
                // still returns -102, but reconnect replays it.
                if (mResourceInterface == null) {
                    return -102;
                }

                return mResourceInterface.registerResourceDeliveryNotification(resourceId, bizCode, notificationHandleCallBack);
            } else {
                if (mResourceLiteData == null) {
                    return -102;
                }
                // Only the local controller receives the extra getter; the remote call does not
                // take it.
                return mResourceLiteData.registerResourceDeliveryNotification(resourceId, bizCode, resourceExtraGetter, notificationHandleCallBack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -101;
    }

    @Override
    public int unregisterResourceDeliveryNotification(String resourceId) {
        String bizCode = mContext.getPackageName();
        if (TextUtils.isEmpty(bizCode)) {
            return -101;
        }
        if (TextUtils.isEmpty(resourceId)) {
            return -101;
        }

        try {

            if(mLiteActivateInfo == null){
                if (mResourceInterface == null) {
                    return -102;
                }

                int result = mResourceInterface.unregisterResourceDeliveryNotification(resourceId, bizCode);
                // The remembered callback is dropped only when the remote side answers 0, so after
                // a failed unregister reconnect still replays it.
                if (result == 0) {
                    if (mResourceHandleCallback.containsKey(resourceId)) {
                        mResourceHandleCallback.remove(resourceId);
                    }
                }
                return result;
            } else {
                if(mResourceLiteData == null){
                    return -102;
                }
                return mResourceLiteData.unregisterResourceDeliveryNotification(bizCode,resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -101;
    }

    @Override
    public int reportResourceEventState(@NonNull ResourceEventInfo resourceEventInfo) {
        String bizCode = mContext.getPackageName();
        if (TextUtils.isEmpty(bizCode)) {
            return -101;
        }

        try {

            if (mLiteActivateInfo == null) {
                if (mResourceInterface == null) {
                    return -102;
                }
                return mResourceInterface.reportResourceEventState(bizCode, resourceEventInfo);
            }else{
                if(mResourceLiteData == null){
                    return -102;
                }
                // The local report gives no status here, so this path yields 0 whenever no
                // RemoteException is thrown.
                mResourceLiteData.reportResourceEventState(resourceEventInfo);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return -101;
        }
        return 0;
    }

    @Override
    public void finallize() {
        mContext = null;
    }

    /**
     * Queries the resource manager binder and wraps it. Returns true only when the resulting
     * interface is non-null, and false on any exception.
     */
    private boolean connectResourceManager(IWorker2ServiceInterface worker2ServiceAPI) {
        try {
            AlipayIoTLogger.i(TAG, "connectAppDistribution");
            IBinder iBinder = worker2ServiceAPI.queryBinder(Constants.ALIPAY_BINDER_RESOURCE_MANAGER);
            this.mResourceInterface = IResourceInterface.Stub.asInterface(iBinder);
            return this.mResourceInterface != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Tries up to MAX_RECONNECT_COUNT binds, sleeping 500 ms after each failure, then replays
     * every stored callback even if binding never succeeded; on the remote path each such replay
     * returns -102. Replaying puts existing keys back into the map, which replaces values without
     * adding entries, so iterating meanwhile does not throw. An interrupt during a sleep ends the
     * method without any replay.
     */
    public void reconnect(IWorker2ServiceInterface worker2ServiceAPI) {
        try {
            for (int i = 0; i < MAX_RECONNECT_COUNT; i++) {
                if(connectResourceManager(worker2ServiceAPI)){
                    AlipayIoTLogger.i(TAG, "reconnect success ");
                    break;
                }
                Thread.sleep(500);
            }

            if (!mResourceHandleCallback.isEmpty()) {
                AlipayIoTLogger.d(TAG, "resource reconnect callbacks");
                for (Map.Entry<String, ResourceDeliveryCallback> entry : mResourceHandleCallback.entrySet()) {
                    registerResourceDeliveryNotification(entry.getKey(), null, entry.getValue());
                }
            }
        } catch (Exception e) {

        }
    }

}
