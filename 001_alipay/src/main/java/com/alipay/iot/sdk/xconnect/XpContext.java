/*
 * Holds the routing data of one bus message: request and session ids, a header string, source and
 * destination xp ids, the service key and the method. It is Parcelable so it can cross process
 * boundaries. It is built from an XpMessage or read from a Parcel, and switchId swaps the
 * endpoints so a reply can be addressed back to the sender.
 */
package com.alipay.iot.sdk.xconnect;

import android.os.Parcel;
import android.os.Parcelable;

public class XpContext implements Parcelable {

    private long requestId;

    private long sessionId;

    private String headers;

    private String srcXpId;

    private String dstXpId;

    private String serviceKey;

    private String method;

    /**
     * Fields are read in exactly the order writeToParcel writes them; reordering either side
     * corrupts every field read after the change.
     */
    protected XpContext(Parcel in) {
        requestId = in.readLong();
        sessionId = in.readLong();
        headers = in.readString();
        srcXpId = in.readString();
        dstXpId = in.readString();
        serviceKey = in.readString();
        method = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(requestId);
        dest.writeLong(sessionId);
        dest.writeString(headers);
        dest.writeString(srcXpId);
        dest.writeString(dstXpId);
        dest.writeString(serviceKey);
        dest.writeString(method);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<XpContext> CREATOR = new Creator<XpContext>() {
        @Override
        public XpContext createFromParcel(Parcel in) {
            return new XpContext(in);
        }

        @Override
        public XpContext[] newArray(int size) {
            return new XpContext[size];
        }
    };

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public String getHeaders() {
        return headers;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public String getSrcXpId() {
        return srcXpId;
    }

    public void setSrcXpId(String srcXpId) {
        this.srcXpId = srcXpId;
    }

    public String getDstXpId() {
        return dstXpId;
    }

    public void setDstXpId(String dstXpId) {
        this.dstXpId = dstXpId;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Swaps source and destination, so src "A" with dst "B" becomes src "B" with dst "A".
     */
    public void switchId() {
        String id = this.srcXpId;
        this.srcXpId = this.dstXpId;
        this.dstXpId = id;
    }

    /**
     * Copies every routing field from the message. serviceKey and method have no setters, so they
     * keep the values set here or read from the Parcel.
     */
    public XpContext(XpMessage xpMessage) {
        this.requestId = xpMessage.getRequestId();
        this.sessionId = xpMessage.getSessionId();
        this.headers = xpMessage.getHeaders();
        this.srcXpId = xpMessage.getSrcXpId();
        this.dstXpId = xpMessage.getDstXpId();
        this.serviceKey = xpMessage.getServiceKey();
        this.method = xpMessage.getMethod();
    }
}
