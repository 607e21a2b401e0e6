package com.alipay.iot.sdk.newofflinepay;

/**
 * Starts as RV_UNKNOWN; only a service reply replaces it.
 */
public class InitResult
{
    public ErrorCode errorcode = ErrorCode.RV_UNKNOWN;
}
