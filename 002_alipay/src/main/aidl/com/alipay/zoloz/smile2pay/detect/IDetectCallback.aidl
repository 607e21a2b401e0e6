package com.alipay.zoloz.smile2pay.detect;

import com.alipay.zoloz.smile2pay.detect.FaceAttr;
import com.alipay.zoloz.smile2pay.verify.Smile2PayResponse;

interface IDetectCallback {

    void onTriggerEvent(int eventCode, boolean occurred, in Bundle extInfo);

    void onFaceTrack(in List<FaceAttr> faceAttrs, in Bundle extInfo);

    void onFaceDetect(boolean detect, boolean passed, in Bundle extInfo);

    void onFaceVerify(in Smile2PayResponse response);

    void onError(String errorCode, String msg, in Bundle reserved);
}
