/*
 * Carries the outcome of a verify, detect or feature call as a Parcelable, so it can cross a
 * Binder boundary or sit inside a Bundle. The public constructor fills the fields directly.
 * writeToParcel and the Parcel constructor must keep the same field order, because the parcel has
 * no field tags. The CREATOR rebuilds an instance from a parcel through that constructor. toString
 * prints every field, including extInfo.
 */
package com.alipay.zoloz.smile2pay.verify;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of verify, detect and the feature calls. code is 1000 on success and 1001 on failure;
 * subCode and subMsg tell the failure.
 */
public class Smile2PayResponse implements Parcelable {

    private int code;

    private String msg;

    private String subCode;

    private String subMsg;

    /**
     * This may be null, since Parcel.writeBundle writes a null marker and readBundle gives null
     * back for it.
     */
    private Bundle result;

    /**
     * extInfo entries are copied, so later changes to the caller's map do not show here.
     */
    private final Map<String, Object> extInfo = new HashMap<String, Object>();

    public Smile2PayResponse(int code, String msg, String subCode, String subMsg, Bundle result,
                             Map<String, Object> extInfo) {
        this.code = code;
        this.msg = msg;
        this.subCode = subCode;
        this.subMsg = subMsg;
        this.result = result;
        // A null or empty argument leaves the final map empty rather than null, so writeToParcel
        // and toString never see a null extInfo.
        if (null != extInfo && !extInfo.isEmpty()) {
            this.extInfo.putAll(extInfo);
        }
    }

    /**
     * Reads in the order writeToParcel writes: int, three strings, Bundle, map.
     */
    protected Smile2PayResponse(Parcel in) {
        this.code = in.readInt();
        this.msg = in.readString();
        this.subCode = in.readString();
        this.subMsg = in.readString();
        // The class loader is needed so any custom Parcelable values inside the Bundle can be
        // rebuilt when it is unparcelled.
        this.result = in.readBundle(Smile2PayResponse.class.getClassLoader());
        // readMap fills the map that already exists instead of replacing it, which is what allows
        // extInfo to stay final.
        in.readMap(this.extInfo, Smile2PayResponse.class.getClassLoader());
    }

    /**
     * Android finds this through a public static field that must be named CREATOR.
     */
    public static final Parcelable.Creator<Smile2PayResponse> CREATOR = new Parcelable.Creator<Smile2PayResponse>() {
        @Override
        public Smile2PayResponse createFromParcel(Parcel source) {
            return new Smile2PayResponse(source);
        }

        @Override
        public Smile2PayResponse[] newArray(int size) {
            return new Smile2PayResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.code);
        dest.writeString(this.msg);
        dest.writeString(this.subCode);
        dest.writeString(this.subMsg);
        dest.writeBundle(this.result);
        // writeMap writes each value with Parcel.writeValue, so an extInfo value of a type Parcel
        // cannot write makes this throw.
        dest.writeMap(this.extInfo);
    }

    public String getSubCode() {
        return subCode;
    }

    @Override
    public String toString() {
        // VerifyCallback logs this text, and FaceDatabaseTest pulls "uid=" out of it with a regex,
        // so changing the format affects both.
        return "Smile2PayResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", subCode='" + subCode + '\'' +
                ", subMsg='" + subMsg + '\'' +
                ", result=" + result +
                ", extInfo=" + extInfo +
                '}';
    }
}
