/*
 * Holds the outcome of generating an order code; errorcode starts as RV_UNKNOWN, and both strings
 * start empty rather than null.
 */
package com.alipay.iot.sdk.newofflinepay;

public class GenOrderCodeResult
{
    public ErrorCode errorcode = ErrorCode.RV_UNKNOWN;
    public String    orderCode;
    public String    resultMsg;

    public GenOrderCodeResult()
    {
        orderCode="";
        resultMsg="";
    }
}
