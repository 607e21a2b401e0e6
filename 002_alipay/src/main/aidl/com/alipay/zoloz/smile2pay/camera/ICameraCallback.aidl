package com.alipay.zoloz.smile2pay.camera;

interface ICameraCallback {

    void onCameraError(int errCode, String errMsg, in Bundle extInfo);
}
