/*
 * Declares the payment signing calls for five credential kinds (payment QR code, face token,
 * delegated person number, agreement number and receivable QR code tid). Each kind has a
 * two-argument and a one-argument overload, and every call returns the signed result as a string.
 */
package com.alipay.iot.sdk.payment;

import com.alipay.iot.sdk.IoTAPI;
import com.alipay.iot.sdk.internal.annotation.IoTTargetApi;

public interface PaymentAPI extends IoTAPI {

    @IoTTargetApi(minServiceVersion = "2.1.1")
    public String signWithPaymentQrcode(String qrcode, String title);

    /**
     * Each one-argument overload is annotated with a later minimum service version (2.2.1) than
     * its two-argument counterpart (2.1.1).
     */
    @IoTTargetApi(minServiceVersion = "2.2.1")
    public String signWithPaymentQrcode(String qrcode);

    @IoTTargetApi(minServiceVersion = "2.1.1")
    public String signWithFaceToken(String faceToken, String title);

    @IoTTargetApi(minServiceVersion = "2.2.1")
    public String signWithFaceToken(String faceToken);

    @IoTTargetApi(minServiceVersion = "2.1.1")
    public String signWithDelegated(String personNo, String title);

    @IoTTargetApi(minServiceVersion = "2.2.1")
    public String signWithDelegated(String personNo);

    @IoTTargetApi(minServiceVersion = "2.1.1")
    public String signWithDelegatedByAgreement(String agreementNo, String title);

    @IoTTargetApi(minServiceVersion = "2.2.1")
    public String signWithDelegatedByAgreement(String agreementNo);

    @IoTTargetApi(minServiceVersion = "2.1.1")
    public String signWithReceivableQrcode(String tid, String title);

    @IoTTargetApi(minServiceVersion = "2.2.1")
    public String signWithReceivableQrcode(String tid);
}
