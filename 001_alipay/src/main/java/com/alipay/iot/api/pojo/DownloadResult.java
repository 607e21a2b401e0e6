/*
 * Carries download progress for a delta package or native app across process boundaries through
 * Android Parcel. Every field is public and written in a fixed order by writeToParcel. The
 * protected constructor reads the fields back in that same order, and CREATOR exposes that
 * constructor to the framework. The nested state enum parcels itself as an int and is rebuilt from
 * it.
 */
package com.alipay.iot.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 增量包或native应用下载进度
 */
public class DownloadResult implements Parcelable {

    /**
     * 下载状态
     */
    public OTADownloadState downloadState;

    /**
     * 应用名或task id
     */
    public String appId;

    public String version;

    /**
     * 支持Native应用更新使用packageName唯一标识
     */
    public String packageName;

    /**
     * 增量包或native应用大小
     */
    public long wholeSize;

    /**
     * 已下载大小
     */
    public long downloaded;

    /**
     * 下载进度百分比
     */
    public int percent;

    /**
     * 下载结果
     */
    public int resultCode;

    /**
     * Empty constructor for senders that fill the public fields directly before parcelling.
     */
    public DownloadResult() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side without the other shifts every later read.
     */
    protected DownloadResult(Parcel in) {
        // Uses the enum's class loader so readParcelable can find OTADownloadState's CREATOR.
        downloadState = in.readParcelable(OTADownloadState.class.getClassLoader());
        appId = in.readString();
        version = in.readString();
        packageName = in.readString();
        wholeSize = in.readLong();
        downloaded = in.readLong();
        percent = in.readInt();
        resultCode = in.readInt();
    }

    public static final Creator<DownloadResult> CREATOR = new Creator<DownloadResult>() {
        @Override
        public DownloadResult createFromParcel(Parcel in) {
            return new DownloadResult(in);
        }

        @Override
        public DownloadResult[] newArray(int size) {
            return new DownloadResult[size];
        }
    };

    /**
     * writeToParcel writes mValue but CREATOR indexes values() by that int, so round trips work
     * only while each constant's mValue equals its ordinal (START 0 through FAILED 3).
     */
    public enum OTADownloadState implements Parcelable{
        START(0),
        DOWNLOADING(1),
        SUCCESS(2),
        FAILED(3);

        private int mValue;
        OTADownloadState(int value){
            this.mValue = value;
        }

        public static final Creator<OTADownloadState> CREATOR = new Creator<OTADownloadState>() {
            @Override
            public OTADownloadState createFromParcel(Parcel in) {
                // An int outside 0 to 3 makes values() throw ArrayIndexOutOfBoundsException
                // instead of returning a state.
                return OTADownloadState.values()[in.readInt()];
            }

            @Override
            public OTADownloadState[] newArray(int size) {
                return new OTADownloadState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(mValue);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the class name before the value, and a null downloadState is
        // written as a null marker, which readParcelable turns back into null.
        dest.writeParcelable(downloadState, flags);
        dest.writeString(appId);
        dest.writeString(version);
        dest.writeString(packageName);
        dest.writeLong(wholeSize);
        dest.writeLong(downloaded);
        // percent is written as given; nothing here derives it from downloaded and wholeSize.
        dest.writeInt(percent);
        dest.writeInt(resultCode);
    }

    @Override
    public String toString() {
        return "DownloadResult{" +
                "downloadState=" + downloadState +
                ", appId='" + appId + '\'' +
                ", version='" + version + '\'' +
                ", packageName='" + packageName + '\'' +
                ", wholeSize=" + wholeSize +
                ", downloaded=" + downloaded +
                ", percent=" + percent +
                ", resultCode=" + resultCode +
                '}';
    }
}
