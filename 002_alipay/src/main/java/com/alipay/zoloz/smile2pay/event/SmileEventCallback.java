package com.alipay.zoloz.smile2pay.event;

import java.util.Map;

/**
 * Listener for the events the host pushes: smile (service) events through Zoloz.register, user
 * operation events through Zoloz.registerOperationEvent.
 */
public abstract class SmileEventCallback {

    public abstract void onEvent(int eventCode, Map<String, Object> extInfo);
}
