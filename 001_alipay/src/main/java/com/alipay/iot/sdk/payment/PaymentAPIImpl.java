/*
 * Implements payment signing by sending one request message over the SDK's IPC client and turning
 * the reply into a string. Every public overload funnels into sign with a credential, a second
 * value and a PaymentMode. On success sign returns the service's signed value; otherwise
 * onSignError builds a JSON failure string with the error code, time, serial number and device
 * tokens. When the SDK is not activated, the error path also reports the event and may show a
 * toast. initialize and finallize do nothing, so the class keeps no state between calls.
 */
package com.alipay.iot.sdk.payment;

import android.app.Application;
import android.content.Context;

import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.utils.AlipayIoTLogger;
import com.alipay.iot.sdk.utils.DetectionIotSystem;
import com.alipay.iot.sdk.utils.ErrorCode;
import com.alipay.iot.sdk.utils.SystemUtils;
import com.alipay.iot.service.proto.PaymentSign;

public class PaymentAPIImpl implements PaymentAPI {

    private static final String TAG = "Payment API";

    /**
     * Integer codes sent as the request's mode. Each variant without an amount carries its base
     * value plus 4, for example FACE_TOKEN 2 and FACE_TOKEN_NOAMOUNT 6.
     */
    public enum PaymentMode{
        PAYMENT_QRCODE(1),
        PAYMENT_QRCODE_NOAMOUNT(5),
        FACE_TOKEN(2),
        FACE_TOKEN_NOAMOUNT(6),
        RECEIVABLE_QRCODE(3),
        RECEIVABLE_QRCODE_NOAMOUNT(7),
        DELEAGETED(4),
        DELEAGETED_NOAMOUNT(8);

        public int value;
        private PaymentMode(int value) {
            this.value = value;
        }
    }

    public static final int SIGN_OK             = 0;
    /**
     * Failure result returned in place of a signature. With errCode 3 the output has errcode "3",
     * and ts is the current time in milliseconds.
     */
    public static final String SIGN_FAIL_TEMPLATE = "{\"terminalType\":\"IOT\",\"errcode\":\"%d\",\"ts\":\"%d\",\"sn\":\"%s\",\"apdidToken\":\"%s\",\"biztid\":\"%s\"}";


    @Override
    public void initialize(Context context, String isvId) {

    }

    @Override
    public void finallize() {

    }

    private String sign(String tid, String amount, PaymentMode mode) {

        // A null credential or amount becomes an empty string, because protobuf builder setters
        // reject null.
        PaymentSign.PaymentSignPassiveReq reqMsg = PaymentSign.PaymentSignPassiveReq.newBuilder().
                setCode(tid != null ? tid : "").setAmount(amount != null ? amount : "")
                .setMode(mode.value).build();

        try {
            AlipayIoTLogger.d(TAG, "payment sign, tid=%s, amount=%s, mode=%s",
                    tid == null ? "" : tid,
                    amount == null ? "" : amount,
                    mode);
            // Blocking IPC call on the named endpoint. A null reply and any thrown exception both
            // end in onSignError with UNKNOWN_IPCERR.
            PaymentSign.PaymentSignPassiveRsp rspMsg =
                    (PaymentSign.PaymentSignPassiveRsp) APIManager.getInstance().getIpcClientAPI().
                            IpcCallWithPb("alipay_payment_sign_passive", reqMsg, PaymentSign.PaymentSignPassiveRsp.class);

            if (null == rspMsg) {
                AlipayIoTLogger.e(TAG, "sign return rspMsg is null");
                return onSignError(ErrorCode.UNKNOWN_IPCERR);
            }
            else {

                AlipayIoTLogger.d(TAG, rspMsg.toString());

                int err = rspMsg.getRvCodeValue();
                // Any nonzero code from the reply is passed through unchanged as errcode in the
                // failure JSON.
                if (err != SIGN_OK) { // 失败
                    return onSignError(rspMsg.getRvCodeValue());
                }
                else { // 成功
                    return rspMsg.getSignedValue();
                }
            }

        } catch (Exception e) {
            AlipayIoTLogger.e(TAG, e.getMessage(), e);
        }

        return onSignError(ErrorCode.UNKNOWN_IPCERR);
    }

    /**
     * Builds the failure string, reading the apdid token and device id afresh on each call. The
     * device id fills the biztid field, and null values become empty fields rather than the text
     * null.
     */
    private String onSignError(int errCode) {

        String apdidToken = APIManager.getInstance().getDeviceAPI().getApdidToken();
        String deviceId = APIManager.getInstance().getDeviceAPI().getDeviceId();
        AlipayIoTLogger.e(TAG, "sign return error, code: " + errCode + ", apdidToken: " + apdidToken + ", deviceId:" + deviceId);
        // 此时服务有可能未激活，提示
        if (!APIManager.getInstance().getIsActivated()) {
            // 埋点
            APIManager.getInstance().mdapReport("c_sign", String.valueOf(ErrorCode.LOCAL_SDK_NOT_ACTIVE_ERROR), "SDK not active");
            // The toast appears only when the environment check says init should be blocked;
            // otherwise the not-activated case is reported but stays silent.
            showAlertDialog(ErrorCode.getReadableErrorMessage(ErrorCode.LOCAL_SDK_NOT_ACTIVE_ERROR));
        }

        return String.format(SIGN_FAIL_TEMPLATE, errCode, System.currentTimeMillis(), SystemUtils.getSerialNumber(), apdidToken != null? apdidToken: "", deviceId != null? deviceId: "");
    }

    @Override
    public String signWithPaymentQrcode(String qrcode, String amount) {
        return sign(qrcode, amount, PaymentMode.PAYMENT_QRCODE);
    }

    @Override
    public String signWithPaymentQrcode(String qrcode) {
        return sign(qrcode, "", PaymentMode.PAYMENT_QRCODE_NOAMOUNT);
    }

    @Override
    public String signWithFaceToken(String faceToken, String amount) {
        return sign(faceToken, amount, PaymentMode.FACE_TOKEN);
    }

    @Override
    public String signWithFaceToken(String faceToken) {
        return sign(faceToken, "", PaymentMode.FACE_TOKEN_NOAMOUNT);
    }

    @Override
    public String signWithDelegated(String personNo, String title) {
        return sign(personNo, title, PaymentMode.PAYMENT_QRCODE);
    }

    @Override
    public String signWithDelegated(String personNo) {
        return sign(personNo, "", PaymentMode.PAYMENT_QRCODE_NOAMOUNT);
    }

    @Override
    public String signWithDelegatedByAgreement(String agreementNo, String title) {
        return sign(agreementNo, title, PaymentMode.DELEAGETED);
    }

    @Override
    public String signWithDelegatedByAgreement(String agreementNo) {
        return sign(agreementNo, "", PaymentMode.DELEAGETED_NOAMOUNT);
    }


    @Override
    public String signWithReceivableQrcode(String tid, String title) {

        return sign(tid, title, PaymentMode.RECEIVABLE_QRCODE);
    }

    @Override
    public String signWithReceivableQrcode(String tid) {
        return sign(tid, "", PaymentMode.RECEIVABLE_QRCODE_NOAMOUNT);
    }

    private void showAlertDialog(String message) {
        if (DetectionIotSystem.getInstance().ifNeedBlockInit(DetectionIotSystem.getInstance().getSDKEnvCheckStatus())) {
            APIManager.getInstance().showErrorToast(message);
        }
    }

    private Context getApplicationContext() {
        Application application = getApplication();
        return application.getApplicationContext();
    }

    /**
     * Finds the running Application through reflection, trying ActivityThread.currentApplication
     * first and AppGlobals.getInitialApplication if that fails or gives null. Failures are only
     * printed, and IllegalStateException is thrown when both yield nothing.
     */
    private Application getApplication() {
        Application application = null;
        try {
            application = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication")
                    .invoke(null, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (application == null) {
            try {
                application = (Application) Class.forName("android.app.AppGlobals")
                        .getMethod("getInitialApplication").invoke(null, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (application == null) {
            throw new IllegalStateException(
                    "AiCCContext is not initialed, it is recommend to init with application context.");
        }
        return application;
    }
}
