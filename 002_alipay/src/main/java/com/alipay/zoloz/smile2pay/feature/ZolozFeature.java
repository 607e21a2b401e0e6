/*
 * Singleton that forwards feature database operations to ISmile2PayService and turns the replies
 * into Smile2PayResponse objects for the caller's FeatureCallback. The operations are load,
 * release, insert, remove and ordering. Load and insert marshal the FeatureListInfo into one
 * MemoryFile and send its descriptor. That memory is freed when the service answers through
 * mIFeatureCallback, or right away if sending fails. Only one caller callback and one shared
 * memory region are kept. A new operation started before the last reply replaces the stored
 * callback, and a new load or insert frees the previous region. Local failures report code 1001
 * with FEATURE_ERROR; a successful service reply reports 1000.
 */
package com.alipay.zoloz.smile2pay.feature;

import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.alipay.zoloz.smile2pay.ISmile2PayService;
import com.alipay.zoloz.smile2pay.InstallCallback;
import com.alipay.zoloz.smile2pay.camera.MemoryFileHelper;
import com.alipay.zoloz.smile2pay.internal.ZCodeConstants;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.zoloz.smile2pay.verify.Smile2PayResponse;

import java.util.List;
import java.util.Map;

public class ZolozFeature {
    // 共享内存名字
    private static final String SHARED_MEMORY_NAME = "ZolozFeature";

    /**
     * Created eagerly, so getInstance only returns it.
     */
    private static ZolozFeature sInstance = new ZolozFeature();
    /**
     * Callback for the operation in flight. It is set before each service call and cleared once
     * onResponse has delivered to it.
     */
    private FeatureCallback mZolozFeatureCallback;

    /**
     * The MemoryFile and its descriptor exist together, from writeFeatureList until
     * releaseShareMemory.
     */
    private MemoryFile              mFeatureMF;
    private ParcelFileDescriptor    mParcelFD;

    public static synchronized ZolozFeature getInstance() {
        return sInstance;
    }

    private ZolozFeature() {

    }

    /**
     * 特征数据库初始化，也可以做数据库的更新
     * @param iSmile2PayService
     * @param featureDatabaseName
     * @param featureListInfo
     * @param featureCallback
     */
    public void loadFeature(ISmile2PayService iSmile2PayService,
                            String featureDatabaseName,
                            FeatureListInfo featureListInfo,
                            FeatureCallback featureCallback) {
        // With a null callback, errorCallbackForFeature can only log, so the caller gets no reply
        // at all.
        if (iSmile2PayService == null || featureCallback == null) {
            Log.e("iSmile2PayService or callback is null, fail!");
            errorCallbackForFeature(featureCallback, ZCodeConstants.FEATURE_ERROR);
            return;
        }
        // The count is only logged. A null list counts as 0.
        int size = (null == featureListInfo || null == featureListInfo.faceFeatures) ?
                0 : featureListInfo.faceFeatures.size();
        Log.d("size:" + size);

        // Stored before the remote call, because the reply can arrive on a binder thread as soon
        // as the call is made.
        mZolozFeatureCallback = featureCallback;
        // With no list, the service is called with a null ParcelFeatureInfo, and no shared memory
        // is created.
        if (null == featureListInfo) {
            try {
                iSmile2PayService.loadFeature(featureDatabaseName, null, mIFeatureCallback);
            } catch (RemoteException e) {
                Log.e(e);
                errorCallbackForFeature(featureCallback, ZCodeConstants.FEATURE_ERROR);
            }
        } else {
            // succ records whether the descriptor reached the service. If it did not, the finally
            // block frees the memory and reports FEATURE_ERROR. This covers a thrown exception and
            // also marshalling that produced no data.
            boolean succ = false;
            try {
                int length = writeFeatureList(featureListInfo);
                // mParcelFD is non-null only if this call's writeFeatureList created it, because
                // writeFeatureList first releases any earlier region.
                if (mParcelFD != null) {

                    iSmile2PayService.loadFeature(featureDatabaseName,
                            new ParcelFeatureInfo(mParcelFD, length), mIFeatureCallback);

                    succ = true;
                }
            } catch (Exception e) {
                Log.e(e);

            } finally {
                if (!succ) {
                    releaseShareMemory();
                    errorCallbackForFeature(featureCallback, ZCodeConstants.FEATURE_ERROR);
                }
            }
        }
    }

    /**
     * 全局释放特征数据库
     * @param iSmile2PayService
     * @param featureDatabaseName
     * @param featureCallback
     */
    public void releaseFeature(ISmile2PayService iSmile2PayService,
                               String featureDatabaseName,
                               FeatureCallback featureCallback) {
        // There is no null check on the service here. A null service throws inside the try, and
        // the catch reports that as FEATURE_ERROR.
        Log.d("releaseFeature()...name:" + featureDatabaseName);

        try {
            // Replaces any callback still waiting for an earlier reply.
            mZolozFeatureCallback = featureCallback;
            iSmile2PayService.releaseFeature(featureDatabaseName, mIFeatureCallback);

        } catch (Exception e) {
            errorCallbackForFeature(featureCallback, ZCodeConstants.FEATURE_ERROR);
        }
    }

    /**
     * 插入特征
     * @param iSmile2PayService
     * @param featureDatabaseName
     * @param featureListInfo
     * @param featureCallback
     */
    public void insertFeature(ISmile2PayService iSmile2PayService,
                              String featureDatabaseName,
                              FeatureListInfo featureListInfo,
                              FeatureCallback featureCallback) {
        // Unlike loadFeature, an empty or missing feature list is rejected here.
        if (iSmile2PayService == null || featureCallback == null
                || featureListInfo == null || featureListInfo.faceFeatures == null
                || featureListInfo.faceFeatures.isEmpty()) {
            Log.e("feature or callback is null, fail!");
            errorCallbackForFeature(featureCallback, ZCodeConstants.FEATURE_ERROR);
            return;
        }
        Log.d("size:" + featureListInfo.faceFeatures.size());

        boolean succ = false;
        try {
            // Same handover as in loadFeature: the memory lives until onResponse or the finally
            // block releases it.
            mZolozFeatureCallback = featureCallback;
            int length = writeFeatureList(featureListInfo);
            if (mParcelFD != null) {
                iSmile2PayService.insertFeature(featureDatabaseName, new ParcelFeatureInfo(mParcelFD, length),
                        mIFeatureCallback);
                succ = true;
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            if (!succ) {
                releaseShareMemory();
                errorCallbackForFeature(featureCallback, ZCodeConstants.FEATURE_ERROR);
            }
        }
    }

    /**
     * 按人脸ID删除特征
     * @param iSmile2PayService
     * @param featureDatabaseName
     * @param faceIDs
     * @param featureCallback
     */
    public void removeFeature(ISmile2PayService iSmile2PayService,
                              String featureDatabaseName,
                              List<String> faceIDs,
                              FeatureCallback featureCallback) {
        // Both a null list and an empty list of face IDs are rejected before the service is
        // called.
        if (iSmile2PayService == null || featureCallback == null
                || faceIDs == null || faceIDs.isEmpty()) {
            Log.e("feature or callback is null, fail!");
            errorCallbackForFeature(featureCallback, ZCodeConstants.FEATURE_ERROR);
            return;
        }
        Log.d("size:" + faceIDs.size());

        try {
            mZolozFeatureCallback = featureCallback;
            // The IDs go straight through Binder as a List, with no shared memory involved.
            iSmile2PayService.removeFeature(featureDatabaseName, faceIDs, mIFeatureCallback);
        } catch (Exception e) {
            errorCallbackForFeature(featureCallback, ZCodeConstants.FEATURE_ERROR);
        }
    }

    /**
     * Passes the list to the service as given, after rejecting a null service, a null callback, or
     * a null or empty list.
     */
    public void setFeatureOrder(ISmile2PayService iSmile2PayService,
                                List<String> facedbOrder,
                                FeatureCallback featureCallback) {
        if (iSmile2PayService == null || featureCallback == null
                || facedbOrder == null || facedbOrder.isEmpty()) {
            Log.e("feature or callback is null, fail!");
            errorCallbackForFeature(featureCallback, ZCodeConstants.FEATURE_ERROR);
            return;
        }
        Log.d("size:" + facedbOrder.size());

        try {
            mZolozFeatureCallback = featureCallback;
            // Any exception, including a RemoteException, is turned into a FEATURE_ERROR response.
            iSmile2PayService.setFeatureOrder(facedbOrder, mIFeatureCallback);
        } catch (Exception e) {
            errorCallbackForFeature(featureCallback, ZCodeConstants.FEATURE_ERROR);
        }
    }

    /**
     * Builds a 1001 response whose sub-code and message come from ZCodeConstants. Example:
     * FEATURE_ERROR becomes code 1001, sub-code FEATURE_ERROR, and the message getMessage returns
     * for it.
     */
    private void errorCallbackForFeature(FeatureCallback featureCallback, String subCode) {
        if (featureCallback != null) {
            Log.e("callback is:1001");
            String subMessage = ZCodeConstants.getMessage(subCode);
            Smile2PayResponse response = new Smile2PayResponse(
                    1001, null, subCode, subMessage, null, null);
            featureCallback.response(response);
        } else {
            Log.e("callback is null");
        }
    }

    /**
     * The single Binder callback shared by every operation, which is why it reports to whatever
     * mZolozFeatureCallback currently holds. Shared memory is freed on every reply, even when no
     * caller callback is waiting.
     */
    private IFeatureCallback mIFeatureCallback = new IFeatureCallback.Stub() {
        @Override
        public void onResponse(Map response) {
            releaseShareMemory();
            if (mZolozFeatureCallback != null) {
                Smile2PayResponse smile2PayResponse;
                // The value is removed so it is not passed on in the response map, and it must be
                // a Boolean. If it is missing or false, the failure path is taken.
                Boolean success = (Boolean) response.remove("result");
                if (success != null && success) {
                    smile2PayResponse = new Smile2PayResponse(1000, null, "", "", null, response);
                } else {
                    smile2PayResponse = constructFailedResponse(response);
                }

                Log.i("callback is:" + smile2PayResponse);
                mZolozFeatureCallback.response(smile2PayResponse);
                // Cleared so a reply is delivered only once. Events that arrive after this are
                // ignored.
                mZolozFeatureCallback = null;
            }
        }

        @Override
        public void onEvent(int code, String message) throws RemoteException {
            // Events are passed on only while an operation's callback is still pending.
            if (mZolozFeatureCallback != null) {
                mZolozFeatureCallback.onEvent(code, message);
            }
        }
    };

    // 将特征列表序列化后写入共享内存，并取得其文件描述符
    private int writeFeatureList(FeatureListInfo featureListInfo) {
        // Returns 0 if marshalling gives no data or fails. Callers decide success by checking
        // mParcelFD, not this length.
        int length = 0;

        try {
            // Frees the previous region first, so only one MemoryFile is ever held.
            releaseShareMemory();
            byte[] data = ParcelUtil.marshall(featureListInfo);
            if (data != null && data.length > 0) {
                length = data.length;

                mFeatureMF = MemoryFileHelper.createMemoryFile(SHARED_MEMORY_NAME, length);

                if (mFeatureMF != null) {
                    // Pinning the memory stops the system from purging it before the service has
                    // read it.
                    mFeatureMF.allowPurging(false);
                    // Copies length bytes from offset 0 of data to offset 0 of the MemoryFile.
                    mFeatureMF.writeBytes(data, 0, 0, length);

                    mParcelFD = MemoryFileHelper.getParcelFileDescriptor(mFeatureMF);
                }
            }
        } catch (Exception e) {
            Log.e(e);
            // Undoes any partial setup, so mParcelFD is null and the caller reports failure.
            releaseShareMemory();
        }
        return length;
    }

    /**
     * Each field is set to null after it is closed, so calling this again does nothing.
     */
    private void releaseShareMemory() {
        Log.i("releaseShareMemory");
        try {
            if (mParcelFD != null) {
                mParcelFD.close();
                mParcelFD = null;
            }
            if (mFeatureMF != null) {
                mFeatureMF.close();
                mFeatureMF = null;
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private Smile2PayResponse constructFailedResponse(Map result) {

        // Reads the FeatureResult the service placed under "featureResult". If it is absent, the
        // code stays null and the sub-code stays FEATURE_ERROR.
        FeatureResult featureResult = (FeatureResult) result.get("featureResult");
        String subCode = ZCodeConstants.FEATURE_ERROR;

        Integer code = (featureResult != null && featureResult.extInfo != null)
                ? (Integer) featureResult.extInfo.get("code") : null;
        // Example: if extInfo "code" equals InstallCallback.EVENT_CODE_MODEL_LOADING, the sub-code
        // becomes MODEL_LOADING_ERROR. A value equal to EVENT_CODE_AUTHTOKEN_VALIDATING gives
        // AUTHTOKEN_VALIDATING_ERROR, and any other value keeps FEATURE_ERROR.
        if (code != null) {
            if (InstallCallback.EVENT_CODE_MODEL_LOADING == code) {
                subCode = ZCodeConstants.MODEL_LOADING_ERROR;
            } else if (InstallCallback.EVENT_CODE_AUTHTOKEN_VALIDATING == code){
                subCode = ZCodeConstants.AUTHTOKEN_VALIDATING_ERROR;
            }
        }

        // The whole reply map, with "result" already removed, goes to the caller as extra data.
        return new Smile2PayResponse(1001, null,
                subCode, ZCodeConstants.getMessage(subCode), null, result);
    }

}
