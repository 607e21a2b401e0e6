/*
 * Reports a monitoring event to another process. mdapUpload packs the type, event, error code and
 * content into a protobuf request and sends it through the shared IPC client under a fixed call
 * name. The single instance is built by the holder class on the first getInstance call.
 */
package com.alipay.iot.sdk.utils;

import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.service.proto.IotMdap;

public class IoTClientMdap {
    private static final String TAG = IoTClientMdap.class.getSimpleName();

    private static class SingletonInstance {
        private static final IoTClientMdap INSTANCE = new IoTClientMdap();
    }

    public static synchronized IoTClientMdap getInstance() {
        return SingletonInstance.INSTANCE;
    }

    public void mdapUpload(String mdapType, String mdapEvent, int code, String mdapContent) {
        IotMdap.iot_mdap_req reqMsg = IotMdap.iot_mdap_req.newBuilder()
                .setMdapErrcode(code)
                .setMdapContent(mdapContent)
                .setMdapEvent(mdapEvent)
                .setMdapType(mdapType)
                .build();
        try {
            AlipayIoTLogger.d(TAG, "sdk client mdap update");
            // The reply is only logged. A null reply or any exception on the IPC path is logged
            // and swallowed, so callers never learn whether the upload worked.
            IotMdap.iot_mdap_resp rspMsg = (IotMdap.iot_mdap_resp) APIManager.getInstance().getIpcClientAPI().
                    IpcCallWithPb("alipay_remote_mdap_call", reqMsg, IotMdap.iot_mdap_resp.class);
            if (rspMsg != null) {
                AlipayIoTLogger.d(TAG, rspMsg.toString());
            }
        } catch (Exception e) {
            AlipayIoTLogger.e(TAG, e.getMessage(), e);
        }
    }
}
