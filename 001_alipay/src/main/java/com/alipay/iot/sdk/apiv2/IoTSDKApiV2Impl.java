/*
 * Implements the V2 device API by forwarding each call to remote services obtained from
 * APIManager. The general interface handles device identity, data reporting and payment signing,
 * and the FOTA interface from the OTA API handles update registration. A missing service or a
 * RemoteException becomes null, 0, false, a negative code or a silent return rather than an
 * exception. OTA registrations are remembered per package name so reconnect() can replay them. All
 * signing methods go through paymentSign, which parses a "code::::string" reply and builds an
 * error string through onSignError when that fails.
 */
package com.alipay.iot.sdk.apiv2;

import android.content.Context;
import android.os.RemoteException;

import com.alipay.iot.api.fota.FOTAManagerInterface;
import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.ota.OTAAPIImpl;
import com.alipay.iot.sdk.ota.RegisterInfo;
import com.alipay.iot.sdk.payment.PaymentAPIImpl;
import com.alipay.iot.sdk.utils.AlipayIoTLogger;
import com.alipay.iot.sdk.utils.DetectionIotSystem;
import com.alipay.iot.sdk.utils.ErrorCode;
import com.alipay.iot.sdk.utils.SystemUtils;
import com.alipay.iot.service.general.IGeneralInterface;

import java.util.HashMap;
import java.util.Map;

public class IoTSDKApiV2Impl implements IoTSDKApiV2 {
    private static final String TAG = "Payment API";
    /**
     * Keyed by package name, so a second registerOta for the same package replaces the earlier
     * entry and reconnect replays only the latest one. The map is a plain HashMap with no
     * synchronization.
     */
    private Map<String, RegisterInfo> mOtaRegisterInfo = new HashMap<>();

    /**
     * Both lifecycle methods are empty because every method looks up its service from APIManager
     * at call time.
     */
    @Override
    public void initialize(Context context, String iotId) {

    }

    @Override
    public void finallize() {

    }

    @Override
    public String getDeviceId() {
        // The service is fetched on each call; a null here means it is unavailable right now, and
        // the method returns null without trying the remote call.
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return null;
        }

        String deviceId;
        try {
            deviceId = service.getDeviceId();
        } catch (RemoteException e) {
            // A failed remote call gives the same null as a missing service, so callers cannot
            // tell the two apart.
            deviceId = null;
        }

        return deviceId;
    }

    @Override
    public String getDeviceSn() {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return null;
        }

        String deviceSn;
        try {
            deviceSn = service.getDeviceSn();
        } catch (RemoteException e) {
            deviceSn = null;
        }
        return deviceSn;
    }

    @Override
    public String getApdidToken() {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return null;
        }

        String apdidToken;
        try {
            apdidToken = service.getApdidToken();
        } catch (RemoteException e) {
            apdidToken = null;
        }

        return apdidToken;
    }

    @Override
    public int getDeviceStatus() {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            // 0 is returned both when the service is absent and when the remote call throws,
            // matching the interface's note that 0 means the service is unavailable.
            return 0;
        }

        int deviceStatus;
        try {
            deviceStatus = service.getDeviceStatus();
        } catch (RemoteException e) {
            deviceStatus = 0;
        }

        return deviceStatus;
    }

    @Override
    public String getSupplierId() {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return null;
        }

        String supplierId;
        try {
            supplierId = service.getSupplierId();
        } catch (RemoteException e) {
            supplierId = null;
        }

        return supplierId;
    }

    @Override
    public String getProductKey() {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return null;
        }

        String productKey;
        try {
            productKey = service.getProductKey();
        } catch (RemoteException e) {
            productKey = null;
        }

        return productKey;
    }

    @Override
    public String getItemId() {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return null;
        }

        String itemId;
        try {
            itemId = service.getItemId();
        } catch (RemoteException e) {
            itemId = null;
        }

        return itemId;
    }

    @Override
    public String getIoTSDKVersion() {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return null;
        }

        String iotSdkVer;
        try {
            iotSdkVer = service.getIoTSDKVersion();
        } catch (RemoteException e) {
            iotSdkVer = null;
        }

        return iotSdkVer;
    }

    @Override
    public String getIotDid() {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return null;
        }

        String iotDid;
        try {
            iotDid = service.getIotDid();
        } catch(RemoteException e) {
            iotDid = null;
        }
        return iotDid;
    }

    @Override
    public int registerOta(String appid, String packageName, String version, String extra, String downloadDir) {
        // The cast requires getOtaAPI() to return an OTAAPIImpl. The result is -102 when the FOTA
        // interface is missing, -1 on RemoteException, and otherwise the service's own code.
        FOTAManagerInterface fotaService = ((OTAAPIImpl)APIManager.getInstance().getOtaAPI()).getFOTAInterface();
        if (fotaService == null) {
            return -102;
        }

        try {
            // The entry is stored before the remote register call, so it stays in the map even
            // when that call fails or throws, and reconnect will try it again.
            RegisterInfo r = new RegisterInfo(packageName, appid, version, extra, true, downloadDir, null);
            mOtaRegisterInfo.put(packageName, r);
            return fotaService.register(appid, packageName, version, extra, downloadDir);
        } catch (RemoteException e) {
            return -1;
        }
    }

    @Override
    public int unregisterOta(String appid, String packageName) {
        FOTAManagerInterface fotaService = ((OTAAPIImpl)APIManager.getInstance().getOtaAPI()).getFOTAInterface();
        if (fotaService == null) {
            return -102;
        }

        try {
            String key = null;
            // Matches only on package name and ignores appid. Because map keys are package names,
            // this finds the same entry a direct key lookup would.
            for (RegisterInfo one : mOtaRegisterInfo.values()) {
                if (one.packageName.equals(packageName)) {
                    key = one.packageName;
                    break;
                }
            }
            if (key != null) {
                mOtaRegisterInfo.remove(key);
            }

            // The remote unregister is sent even when no local entry was found.
            return fotaService.unregister(appid, packageName);
        } catch (RemoteException e) {
            return -1;
        }
    }

    @Override
    public void checkUpdate() {
        FOTAManagerInterface fotaService = ((OTAAPIImpl)APIManager.getInstance().getOtaAPI()).getFOTAInterface();
        if (fotaService == null) {
            return;
        }

        try {
            // A RemoteException is swallowed, so the caller gets no sign that the check failed.
            fotaService.checkUpdate();
        } catch (RemoteException e) {
            // do nothing
        }
    }

    @Override
    public boolean report(String operationType, String uuid, Map<String, String> keyValues) {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return false;
        }

        try {
            service.reportKeyValue(operationType, uuid, keyValues);
        } catch (RemoteException e) {
            return false;
        }

        // True only means the call did not throw a RemoteException; nothing returned by the
        // service is inspected.
        return true;
    }

    @Override
    public boolean report(String operationType, String uuid, String logData) {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return false;
        }

        try {
            service.report(operationType, uuid, logData);
        } catch (RemoteException e) {
            return false;
        }

        return true;
    }

    @Override
    public boolean reportTransactionData(String amount, String payResult, String deviceId, String tid) {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return false;
        }

        try {
            int errCode = service.reportTransactionData(amount, payResult, deviceId, tid);
            // Only an error code of exactly 0 counts as success.
            return errCode == 0;
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    public String signWithPaymentQrcode(String barcode, String urid) {
        return paymentSign(PaymentAPIImpl.PaymentMode.PAYMENT_QRCODE, barcode, urid);
    }

    @Override
    public String signWithPaymentQrcode(String barcode) {
        // Each no-amount variant passes an empty urid together with the matching _NOAMOUNT mode.
        return paymentSign(PaymentAPIImpl.PaymentMode.PAYMENT_QRCODE_NOAMOUNT, barcode, "");
    }

    @Override
    public String signWithFaceToken(String barcode, String urid) {
        return paymentSign(PaymentAPIImpl.PaymentMode.FACE_TOKEN, barcode, urid);
    }

    @Override
    public String signWithFaceToken(String barcode) {
        return paymentSign(PaymentAPIImpl.PaymentMode.FACE_TOKEN_NOAMOUNT, barcode, "");
    }

    @Override
    public String signWithDelegated(String barcode, String urid) {
        // Uses the same modes as signWithPaymentQrcode, so both methods produce identical requests
        // for the same arguments.
        return paymentSign(PaymentAPIImpl.PaymentMode.PAYMENT_QRCODE, barcode, urid);
    }

    @Override
    public String signWithDelegated(String barcode) {
        return paymentSign(PaymentAPIImpl.PaymentMode.PAYMENT_QRCODE_NOAMOUNT, barcode, "");
    }

    @Override
    public String signWithDelegatedByAgreement(String agreementNo, String urid) {
        // The agreement number travels in the barcode slot of paymentSign.
        return paymentSign(PaymentAPIImpl.PaymentMode.DELEAGETED, agreementNo, urid);
    }

    @Override
    public String signWithDelegatedByAgreement(String agreementNo) {
        return paymentSign(PaymentAPIImpl.PaymentMode.DELEAGETED_NOAMOUNT, agreementNo, "");
    }

    @Override
    public String signWithReceivableQrcode(String barcode, String urid) {
        return paymentSign(PaymentAPIImpl.PaymentMode.RECEIVABLE_QRCODE, barcode, urid);
    }

    @Override
    public String signWithReceivableQrcode(String barcode) {
        return paymentSign(PaymentAPIImpl.PaymentMode.RECEIVABLE_QRCODE_NOAMOUNT, barcode, "");
    }

    // re-registers every known OTA registration
    public void reconnect() {
        if (mOtaRegisterInfo == null || mOtaRegisterInfo.isEmpty()) {
            return;
        }

        // registerOta puts each package name back into the map while values() is being iterated.
        // Because the key already exists, the map's structure does not change, and the loop is not
        // interrupted by a ConcurrentModificationException.
        for (RegisterInfo one : mOtaRegisterInfo.values()) {
            registerOta(one.appid, one.packageName, one.version, one.extra, one.downloadDir);
        }
    }

    /**
     * Returns the signed string on success, an onSignError string on any failure, or null only
     * when the general service is missing.
     */
    private String paymentSign(PaymentAPIImpl.PaymentMode mode, String barcode, String urid) {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return null;
        }

        String ret;
        try {
            // Format is: ret_code::::ret_string
            ret = service.paymentSign(barcode, urid, mode.value);
            if (ret == null) {
                return onSignError(-1001);
            }

            // Example: "0::::abc" splits into ["0","abc"] and returns "abc". "3::::x" goes to
            // onSignError(3). "0::::" loses its trailing empty token, leaving length 1, which is
            // treated as error -1001, as is any reply whose payload itself contains "::::".
            String tokens[] = ret.split("::::");
            if (tokens == null || tokens.length != 2) {
                return onSignError(-1001);
            }

            // A non-numeric code throws NumberFormatException, which the catch below turns into
            // -1001.
            int retCode = Integer.parseInt(tokens[0]);
            String retString = tokens[1];
            if (retCode == 0) {
                ret = retString;
            } else {
                ret = onSignError(retCode);
            }

        } catch (Exception e) {
            // Any exception, remote or parsing, is reported as -1001.
            ret = onSignError(-1001);
        }

        return ret;
    }

    private String onSignError(int errCode) {
        // These two lookups are extra remote calls; either may be null, and the string built below
        // replaces a null with an empty string.
        String apdidToken = getApdidToken();
        String deviceId = getDeviceId();

        AlipayIoTLogger.e(TAG, "sign return error, code: " + errCode + ", apdidToken: " + apdidToken + ", deviceId:" + deviceId);

        // When the SDK is not activated, the failure is also reported through mdapReport with code
        // -102, and the -102 message may be shown to the user.
        if (!APIManager.getInstance().getIsActivated()) {
            APIManager.getInstance().mdapReport("c_sign", String.valueOf(-102), "SDK not active");
            showAlertDialog(ErrorCode.getReadableErrorMessage(-102));
        }

        // Example: code 3 gives
        // {"terminalType":"IOT","errcode":"3","ts":"<millis>","sn":"<serial>","apdidToken":"","biztid":""}
        // when both lookups return null. Values are inserted without escaping, so a quote inside
        // them would break the JSON shape.
        long curTime = System.currentTimeMillis();
        String errString = "{" +
                String.format("\"terminalType\":\"IOT\",\"errcode\":\"%d\",\"ts\":\"%d\",", errCode, curTime) +
                String.format("\"sn\":\"%s\",", SystemUtils.getSerialNumber()) +
                String.format("\"apdidToken\":\"%s\",", apdidToken != null ? apdidToken : "") +
                String.format("\"biztid\":\"%s\"", deviceId != null ? deviceId : "") +
                "}";
        return errString;
    }

    private void showAlertDialog(final String errMsg) {
        // A toast appears only when the environment check status says initialization must be
        // blocked; otherwise the message is dropped.
        int status = DetectionIotSystem.getInstance().getSDKEnvCheckStatus();
        if(DetectionIotSystem.getInstance().ifNeedBlockInit(status)){
            APIManager.getInstance().showErrorToast(errMsg);
        }
    }
}
