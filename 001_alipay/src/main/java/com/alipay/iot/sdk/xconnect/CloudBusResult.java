package com.alipay.iot.sdk.xconnect;

/**
 * Result of a request, pairing an ErrorCodeEnum with the request id it refers to.
 */
public class CloudBusResult {
    private ErrorCodeEnum mErrorCodeEnum;
    private long requestId;

    public CloudBusResult(ErrorCodeEnum errorCodeEnum, long requestId) {
        this.mErrorCodeEnum = errorCodeEnum;
        this.requestId = requestId;
    }

    public CloudBusResult(ErrorCodeEnum errorCodeEnum) {
        this.mErrorCodeEnum = errorCodeEnum;
        // -1 marks a result that has no request id, for example a failure reported before any id
        // was assigned.
        this.requestId = -1L;
    }

    public ErrorCodeEnum getErrorCodeEnum() {
        return mErrorCodeEnum;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setErrorCodeEnum(ErrorCodeEnum errorCodeEnum) {
        this.mErrorCodeEnum = errorCodeEnum;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        return "CloudBusResult{" +
                "mErrorCodeEnum=" + mErrorCodeEnum +
                ", requestId=" + requestId +
                '}';
    }
}
