/*
 * Carries verifyReceiptCode's reply: errorcode starts at RV_UNKNOWN and both strings start empty
 * until the service answers.
 */
package com.alipay.iot.sdk.newofflinepay;

public class VerifyResult
{
    public ErrorCode errorcode = ErrorCode.RV_UNKNOWN;
    public String receiptCodeStr;
    public String resultMsg;

    public VerifyResult()
    {
        receiptCodeStr="";
        resultMsg="";
    }
}
