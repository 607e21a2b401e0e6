package com.alipay.zoloz.smile2pay;

import com.alipay.zoloz.smile2pay.booth.IBoothCallback;
import com.alipay.zoloz.smile2pay.camera.CameraParams;
import com.alipay.zoloz.smile2pay.camera.ICameraCallback;
import com.alipay.zoloz.smile2pay.detect.IDetectCallback;
import com.alipay.zoloz.smile2pay.event.ISmileEventCallback;
import com.alipay.zoloz.smile2pay.feature.IFeatureCallback;
import com.alipay.zoloz.smile2pay.feature.ParcelFeatureInfo;
import com.alipay.zoloz.smile2pay.general.IGeneralCallback;
import com.alipay.zoloz.smile2pay.query.IQueryCallback;
import com.alipay.zoloz.smile2pay.verify.IVerifyCallback;

/**
 * The host's face pay service (action com.alipay.zoloz.smile2pay.Smile2PayService). Results come
 * back through the callback binders.
 */
interface ISmile2PayService {

    void install(in Map extInfo);

    void register(ISmileEventCallback callback);

    void registerOperation(in Map extInfo, ISmileEventCallback callback);

    String getMetaInfo(in Map extInfo);

    void detect(String zimId, in Map extInfo, IDetectCallback callback);

    void verify(String zimId, in Map extInfo, IVerifyCallback callback);

    void command(in Map extInfo);

    Bitmap getAvatarByFaceId(int faceId);

    void query(int action, in Map params, IQueryCallback callback);

    void call(int type, in Map params, IGeneralCallback callback);

    void cancel(int type, in Map params, IGeneralCallback callback);

    void callV2(String key, in Map params, IGeneralCallback callback);

    void cancelV2(String key, in Map params, IGeneralCallback callback);

    Map querySync(in Map params);

    Map querySyncV2(in Map params);

    String getBoothMetaInfo(in Bundle config);

    void boothInvoke(in Bundle params, IBoothCallback callback);

    /**
     * Fills cameraParams with the frame size, format and the shared memory the frames are
     * written to. Returns 0 on success.
     */
    int initCamera2(int frameType, in Map params, out CameraParams cameraParams, ICameraCallback callback);

    int releaseCamera(int frameType, in Map params);

    void loadFeature(String databaseName, in ParcelFeatureInfo info, IFeatureCallback callback);

    void releaseFeature(String databaseName, IFeatureCallback callback);

    void insertFeature(String databaseName, in ParcelFeatureInfo info, IFeatureCallback callback);

    void removeFeature(String databaseName, in List<String> faceIDs, IFeatureCallback callback);

    void setFeatureOrder(in List<String> order, IFeatureCallback callback);
}
