package com.alipay.iot.sdk.newofflinepay;

/**
 * Result codes of the offline payment calls. A code the service sends that has no constant here
 * becomes RV_UNKNOWN.
 */
public enum ErrorCode
{
    RV_SUCCESS(0),
    RV_WRONG_PARAM(1),
    RV_UNKNOWN(99),
    ;

    private int code;

    ErrorCode(int code)
    {
        this.code = code;
    }

    public static ErrorCode valueOf(int rvCode)
    {
        for (ErrorCode errorCode : values())
        {
            if (errorCode.code == rvCode)
            {
                return errorCode;
            }
        }
        return RV_UNKNOWN;
    }
}
