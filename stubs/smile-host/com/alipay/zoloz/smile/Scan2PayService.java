// Stand-in of the scan pay service of the host app com.alipay.zoloz.smile (action
// com.alipay.zoloz.scan2pay.service.Scan2PayService), for the Robolectric host. It keeps the
// callback of the last regisiterScanPay with the ext info it came with, and sends it the barcodes
// and errors of the scanner in the forms that ext info asks for.
package com.alipay.zoloz.smile;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.alipay.zoloz.scan2pay.service.IScan2PayCallback;
import com.alipay.zoloz.scan2pay.service.IScan2PayService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Scan2PayService extends IScan2PayService.Stub {
    public static final String ACTION = "com.alipay.zoloz.scan2pay.service.Scan2PayService";
    public static final ComponentName COMPONENT = new ComponentName(SmileHost.PACKAGE,
            "com.alipay.zoloz.scan2pay.service.Scan2PayService");
    /**
     * Ext info keys (Boolean): results through onResultV2 with their ext info, errors through
     * onErrorV2 with a code, results through the sync forms, which tell whether the app took them.
     */
    public static final String KEY_RESULT_V2 = "scanResultCallbackV2";
    public static final String KEY_ERROR_V2 = "scanErrorCallbackV2";
    public static final String KEY_SYNC_RESULT = "scanSyncResult";

    private IScan2PayCallback callback;
    private Map extInfo = Collections.emptyMap();
    private int scans;

    @Override
    public synchronized void regisiterScanPay(Map extInfo, IScan2PayCallback callback) {
        this.callback = callback;
        this.extInfo = extInfo == null ? Collections.emptyMap() : new HashMap<>(extInfo);
        scans = 0;
    }

    @Override
    public synchronized void unregisterScanPay(IScan2PayCallback callback) {
        if (this.callback != null && callback != null && this.callback.asBinder() == callback.asBinder()) {
            this.callback = null;
        }
    }

    /**
     * The scanner reads barcode; its ext info is JSON of the code's kind (digits only: "barcode",
     * else "qrcode") and its number since the app registered. False when no app took it: none is
     * registered, or a sync result was refused.
     */
    public synchronized boolean scan(String barcode) throws RemoteException {
        if (callback == null) {
            return false;
        }
        String ext;
        try {
            ext = new JSONObject().put("codeType", barcode.matches("\\d+") ? "barcode" : "qrcode")
                    .put("index", ++scans).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        boolean v2 = asked(KEY_RESULT_V2);
        if (asked(KEY_SYNC_RESULT)) {
            return v2 ? callback.onSyncResultV2(barcode, ext) : callback.onSyncResult(barcode);
        }
        if (v2) {
            callback.onResultV2(barcode, ext);
        } else {
            callback.onResult(barcode);
        }
        return true;
    }

    /**
     * The scanner fails with zcode; false when no app is registered.
     */
    public synchronized boolean error(String zcode, String msg) throws RemoteException {
        if (callback == null) {
            return false;
        }
        if (asked(KEY_ERROR_V2)) {
            callback.onErrorV2(zcode, msg);
        } else {
            callback.onError(msg);
        }
        return true;
    }

    /**
     * The service's process dies: the registration ends and each scan pay connection of the
     * running test's application is told it is lost. The bind intent still leads here.
     */
    public void die() {
        synchronized (this) {
            callback = null;
        }
        for (ServiceConnection connection : SmileHost.connectionsOf("com.alipay.zoloz.scan2pay.")) {
            connection.onServiceDisconnected(COMPONENT);
        }
    }

    private boolean asked(String key) {
        return Boolean.TRUE.equals(extInfo.get(key));
    }
}
