package com.alipay.zoloz.smile2pay.event;

/**
 * Events the host pushes to the app: smile (service) events through register, user operation
 * events through registerOperation.
 */
interface ISmileEventCallback {

    void onEvent(int eventCode, in Map extInfo);
}
