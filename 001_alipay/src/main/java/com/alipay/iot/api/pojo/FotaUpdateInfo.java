/*
 * Describes one remote upgrade task as a Parcelable: identifiers, package, version, type, perform
 * mode and file size. writeToParcel and the protected constructor move the seven fields in one
 * shared order, and CREATOR hands that constructor to the framework. No field is checked or
 * derived; values pass through as set.
 */
package com.alipay.iot.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class FotaUpdateInfo implements Parcelable {
    /**
     * 远程升级的应用名或task id
     */
    public String appId;

    /**
     * 远程升级的task id
     */
    public String taskId;

    /**
     * 远程升级的包名
     */
    public String packageName;

    /**
     * 远程升级的版本号
     */
    public String version;

    /**
     * 远程升级类型
     */
    public String otaInfoType;

    /**
     * 远程升级方式
     */
    public int performMode;

    /**
     * 远程升级文件大小
     */
    public long size;

    /**
     * Field order here must match writeToParcel exactly, with the int and long read last after the
     * five strings.
     */
    protected FotaUpdateInfo(Parcel in) {
        appId = in.readString();
        taskId = in.readString();
        packageName = in.readString();
        version = in.readString();
        otaInfoType = in.readString();
        performMode = in.readInt();
        size = in.readLong();
    }

    /**
     * Empty constructor for building an instance field by field before sending it.
     */
    public FotaUpdateInfo() {
    }

    public static final Creator<FotaUpdateInfo> CREATOR = new Creator<FotaUpdateInfo>() {
        @Override
        public FotaUpdateInfo createFromParcel(Parcel in) {
            return new FotaUpdateInfo(in);
        }

        @Override
        public FotaUpdateInfo[] newArray(int size) {
            return new FotaUpdateInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are allowed by writeString and come back as null on the reading side.
        dest.writeString(appId);
        dest.writeString(taskId);
        dest.writeString(packageName);
        dest.writeString(version);
        dest.writeString(otaInfoType);
        dest.writeInt(performMode);
        dest.writeLong(size);
    }

    /**
     * Strings are quoted in the output, so a null field prints as 'null' in quotes.
     */
    @Override
    public String toString() {
        return "FotaUpdateInfo{" +
                "appId='" + appId + '\'' +
                ", taskId='" + taskId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", version='" + version + '\'' +
                ", otaInfoType='" + otaInfoType + '\'' +
                ", performMode=" + performMode +
                ", size=" + size +
                '}';
    }
}
