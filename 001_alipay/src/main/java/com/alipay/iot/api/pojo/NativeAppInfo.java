/*
 * Describes an installed or installable native app and crosses processes as a Parcelable.
 * writeToParcel writes eight fields in a fixed order and the public Parcel constructor reads them
 * back in that order, with CREATOR calling it. The boolean flag travels as a single byte, since
 * the code uses no boolean write call.
 */
package com.alipay.iot.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 支持Native应用更新使用packageName唯一标识
 */
public class NativeAppInfo implements Parcelable {
    /**
     * 应用ID
     */
    public String appId;

    public String packageName;

    /**
     * 应用版本号
     */
    public String version;

    /**
     * 是否是主应用程序
     */
    public boolean isMain;

    /**
     * 应用包体积
     */
    public long packageSize;

    /**
     * 应用描述
     */
    public String appDescription;

    /**
     * 应用当前已安装的存放路径
     */
    public String appStorePath;

    /**
     * 应用名称
     */
    public String appName;

    public NativeAppInfo() {
    }

    /**
     * Public, unlike the protected Parcel constructors of the sibling classes, so other code can
     * also build an instance straight from a Parcel positioned at this object's data.
     */
    public NativeAppInfo(Parcel in) {
        appId = in.readString();
        packageName = in.readString();
        version = in.readString();
        // Any nonzero byte reads as true; writeToParcel only ever writes 1 or 0.
        isMain = in.readByte() != 0;
        packageSize = in.readLong();
        appDescription = in.readString();
        appStorePath = in.readString();
        appName = in.readString();
    }

    public static final Creator<NativeAppInfo> CREATOR = new Creator<NativeAppInfo>() {
        @Override
        public NativeAppInfo createFromParcel(Parcel in) {
            return new NativeAppInfo(in);
        }

        @Override
        public NativeAppInfo[] newArray(int size) {
            return new NativeAppInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(packageName);
        dest.writeString(version);
        // Encodes isMain as 1 for true and 0 for false, matching the read side.
        dest.writeByte((byte) (isMain ? 1 : 0));
        dest.writeLong(packageSize);
        // The three trailing strings are read back in this same order: description, store path,
        // name.
        dest.writeString(appDescription);
        dest.writeString(appStorePath);
        dest.writeString(appName);
    }

    @Override
    public String toString() {
        return "NativeAppInfo{" +
                "appId='" + appId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", version='" + version + '\'' +
                ", isMain=" + isMain +
                ", packageSize=" + packageSize +
                ", appDescription='" + appDescription + '\'' +
                ", appStorePath='" + appStorePath + '\'' +
                ", appName='" + appName + '\'' +
                '}';
    }
}
