/*
 * Carries parseOutTradeNo's reply: errorcode starts at RV_UNKNOWN and both strings start empty
 * until filled.
 */
package com.alipay.iot.sdk.newofflinepay;

public class ParseOutTradeNoResult
{
    public ErrorCode errorcode = ErrorCode.RV_UNKNOWN;
    public String    outTradeNo;
    public String    resultMsg;

    public ParseOutTradeNoResult()
    {
        outTradeNo="";
        resultMsg="";
    }
}
