package com.alipay.iot.bpaas.api;

import com.alipay.iot.bpaas.api.ipc.IpcListener;

/**
 * Gives the SDK's own packages the protected parts of BPaaSApi.
 */
public class InnerApi {

    public static void addIpcListener(IpcListener listener) {
        BPaaSApi.getInstance().addIpcListener(listener);
    }

    public static void removeIpcListener(IpcListener listener) {
        BPaaSApi.getInstance().removeIpcListener(listener);
    }
}
