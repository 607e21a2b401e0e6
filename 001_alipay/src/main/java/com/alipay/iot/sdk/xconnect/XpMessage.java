/*
 * Carries one request or response between xp endpoints. It holds request and session ids, service
 * key and method, a timestamp, header and payload strings, sender and receiver xp ids, and a
 * result with error code and message. Instances come from the Builder, which copies every field at
 * build time, or from a Parcel; all fields stay mutable through setters afterwards. To answer a
 * received message, switchId swaps sender and receiver so the same object can be sent back.
 */
package com.alipay.iot.sdk.xconnect;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 向下服务和向上服务的内容数据
 */
public class XpMessage implements Parcelable {

    /**
     * 请求id
     */
    private long requestId;

    private long sessionId;
    /**
     * 业务唯一标识
     */
    private String serviceKey;
    /**
     * 操作
     */
    private String method;
    /**
     * 时间戳
     */
    private long timeStamp;
    /**
     * 请求头部信息
     */
    private String headers;
    /**
     * 协议数据
     */
    private String payload;
    /**
     * 消息发送方
     */
    private String srcXpId;
    /**
     * 消息接受方
     */
    private String dstXpId;
    /**
     * 消息处理结果
     */
    private boolean success;

    /**
     * Null unless supplied through the builder or setErrorCode; errorMsg behaves the same way.
     */
    private String errorCode;

    private String errorMsg;

    /**
     * Copies each builder field at build time, so changing the builder afterwards does not touch a
     * message already built, and one builder can produce several messages.
     */
    private XpMessage(Builder builder) {
        requestId = builder.requestId;
        sessionId = builder.sessionId;
        serviceKey = builder.serviceKey;
        method = builder.method;
        timeStamp = builder.timeStamp;
        headers = builder.headers;
        payload = builder.payload;
        srcXpId = builder.srcXpId;
        dstXpId = builder.dstXpId;
        success = builder.success;
        errorCode = builder.errorCode;
        errorMsg = builder.errorMsg;
    }

    public long getRequestId() {
        return requestId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public String getMethod() {
        return method;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getHeaders() {
        return headers;
    }

    public String getPayload() {
        return payload;
    }

    public String getSrcXpId() {
        return srcXpId;
    }

    public String getDstXpId() {
        return dstXpId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setServiceKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setSrcXpId(String srcXpId) {
        this.srcXpId = srcXpId;
    }

    public void setDstXpId(String dstXpId) {
        this.dstXpId = dstXpId;
    }

    /**
     * 收到消息，用于交换发送和接收者，发送回去
     */
    public void switchId() {
        // Swaps through a temporary. With src "A" and dst "B", afterwards src is "B" and dst is
        // "A"; calling it twice restores the original order.
        String id = srcXpId;
        srcXpId = dstXpId;
        dstXpId = id;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes twelve values: three longs, eight strings and one byte for success. The Parcel
        // constructor must read them in exactly this order and type, or every later field is
        // misread.
        dest.writeLong(this.requestId);
        dest.writeLong(this.sessionId);
        dest.writeString(this.serviceKey);
        dest.writeString(this.method);
        dest.writeLong(this.timeStamp);
        dest.writeString(this.headers);
        dest.writeString(this.payload);
        dest.writeString(this.srcXpId);
        dest.writeString(this.dstXpId);
        dest.writeByte(this.success ? (byte) 1 : (byte) 0);
        dest.writeString(this.errorCode);
        dest.writeString(this.errorMsg);
    }

    protected XpMessage(Parcel in) {
        this.requestId = in.readLong();
        this.sessionId = in.readLong();
        this.serviceKey = in.readString();
        this.method = in.readString();
        this.timeStamp = in.readLong();
        this.headers = in.readString();
        this.payload = in.readString();
        this.srcXpId = in.readString();
        this.dstXpId = in.readString();
        // Non-zero means true; writeToParcel writes only 1 or 0.
        this.success = in.readByte() != 0;
        this.errorCode = in.readString();
        this.errorMsg = in.readString();
    }

    public static final Parcelable.Creator<XpMessage> CREATOR = new Parcelable.Creator<XpMessage>() {
        @Override
        public XpMessage createFromParcel(Parcel source) {
            return new XpMessage(source);
        }

        @Override
        public XpMessage[] newArray(int size) {
            return new XpMessage[size];
        }
    };

    /**
     * A static factory with the builder's own name, used as
     * XpMessage.Builder().requestId(1).serviceKey(key).build(). Each call returns a fresh builder
     * with nothing set.
     */
    public static Builder Builder() {
        return new Builder();
    }

    /**
     * Unset fields keep Java defaults: 0 for the ids and timestamp, false for success, and null
     * for every string.
     */
    public static final class Builder {
        private long requestId;
        private long sessionId;
        private String serviceKey;
        private String method;
        private long timeStamp;
        private String headers;
        private String payload;
        private String srcXpId;
        private String dstXpId;
        private boolean success;
        private String errorCode;
        private String errorMsg;

        /**
         * Each setter returns this builder so calls can be chained; calling the same setter twice
         * keeps the last value.
         */
        public Builder requestId(long requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder sessionId(long sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder serviceKey(String serviceKey) {
            this.serviceKey = serviceKey;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder timeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public Builder headers(String headers) {
            this.headers = headers;
            return this;
        }

        public Builder payload(String payload) {
            this.payload = payload;
            return this;
        }

        public Builder srcXpId(String srcXpId) {
            this.srcXpId = srcXpId;
            return this;
        }

        public Builder dstXpId(String dstXpId) {
            this.dstXpId = dstXpId;
            return this;
        }

        public Builder success(boolean success) {
            this.success = success;
            return this;
        }

        public Builder errorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder errorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
            return this;
        }

        /**
         * Can be called more than once; each call creates a separate message from the builder's
         * current values.
         */
        public XpMessage build() {
            return new XpMessage(this);
        }
    }

    @Override
    public String toString() {
        // Prints headers and payload in full, so the output grows with the message body.
        return "XpMessage{" +
                "requestId=" + requestId +
                ", sessionId=" + sessionId +
                ", serviceKey='" + serviceKey + '\'' +
                ", method='" + method + '\'' +
                ", timeStamp=" + timeStamp +
                ", headers='" + headers + '\'' +
                ", payload='" + payload + '\'' +
                ", srcXpId='" + srcXpId + '\'' +
                ", dstXpId='" + dstXpId + '\'' +
                ", success=" + success +
                ", errorCode='" + errorCode + '\'' +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }
}
