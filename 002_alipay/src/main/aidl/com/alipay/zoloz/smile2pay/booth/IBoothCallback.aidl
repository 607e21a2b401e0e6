package com.alipay.zoloz.smile2pay.booth;

interface IBoothCallback {

    void onError(int errorCode, String errorMsg, in Bundle param);

    void onEvent(int eventCode, in Bundle param);
}
