package com.alipay.zoloz.smile2pay;

import android.content.ComponentName;

/**
 * Told when the face pay service of the host connects (true) or disconnects (false).
 */
public abstract class ZolozConnectCallback {

    public abstract void onConnect(boolean connected, ComponentName name);
}
