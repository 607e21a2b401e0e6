/*
 * Carries the success flag, sub-code, sub-message and extra map of a call result across processes
 * as a Parcelable. writeToParcel and the Parcel constructor must keep the same field order, or
 * every field after the first mismatch is read wrongly.
 */
package com.alipay.zoloz.smile2pay.general;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of Zoloz.call and Zoloz.cancel.
 */
public class GeneralResponse implements Parcelable {

    private boolean success;

    private String subCode;

    private String subMsg;

    /**
     * extInfo entries are copied, so later changes to the caller's map do not show here.
     */
    private final Map<String, Object> extInfo = new HashMap<String, Object>();

    public GeneralResponse(boolean success, String subCode, String subMsg, Map<String, Object> extInfo) {
        this.success = success;
        this.subCode = subCode;
        this.subMsg = subMsg;
        // A null or empty map leaves extInfo as the empty map it starts as, so extInfo is never
        // null.
        if (null != extInfo && !extInfo.isEmpty()) {
            this.extInfo.putAll(extInfo);
        }
    }

    /**
     * Reads in the order writeToParcel writes: boolean as byte, two strings, map.
     */
    protected GeneralResponse(Parcel in) {
        this.success = in.readByte() != 0;
        this.subCode = in.readString();
        this.subMsg = in.readString();
        // readMap fills the existing final map instead of replacing it, and it restores values
        // with this class's class loader.
        in.readMap(this.extInfo, GeneralResponse.class.getClassLoader());
    }

    public static final Parcelable.Creator<GeneralResponse> CREATOR = new Parcelable.Creator<GeneralResponse>() {
        @Override
        public GeneralResponse createFromParcel(Parcel source) {
            return new GeneralResponse(source);
        }

        @Override
        public GeneralResponse[] newArray(int size) {
            return new GeneralResponse[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean travels as one byte, 1 or 0, which the constructor reads back as != 0.
        dest.writeByte((byte) (this.success ? 1 : 0));
        dest.writeString(this.subCode);
        dest.writeString(this.subMsg);
        dest.writeMap(this.extInfo);
    }

    @Override
    public String toString() {
        return "GeneralResponse{" +
                "success=" + success +
                ", subCode='" + subCode + '\'' +
                ", subMsg='" + subMsg + '\'' +
                ", extInfo=" + extInfo +
                '}';
    }
}
