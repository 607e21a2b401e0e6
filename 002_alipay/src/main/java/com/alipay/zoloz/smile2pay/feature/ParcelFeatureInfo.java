/*
 * Carries a shared memory file descriptor and the byte count of the feature data in it. The bulk
 * data then travels through shared memory, and only these two values go through the Parcel.
 * ZolozFeature builds an instance from the MemoryFile it fills and the length of the marshalled
 * FeatureListInfo.
 */
package com.alipay.zoloz.smile2pay.feature;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

public class ParcelFeatureInfo implements Parcelable {

    /**
     * 共享内存文件描述符
     */
    public ParcelFileDescriptor parcelFD;

    /**
     * 特征数据的长度, 单位字节
     */
    public int length;

    /**
     * Leaves parcelFD null and the length at 0, which describes no data.
     */
    public ParcelFeatureInfo() {
        this.length = 0;
    }

    /**
     * length must match the bytes actually written into the memory behind parcelFD, because the
     * reader has no other way to know the size.
     */
    public ParcelFeatureInfo(ParcelFileDescriptor parcelFD, int length) {
        this.parcelFD = parcelFD;
        this.length = length;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags are passed on, so ParcelFileDescriptor's own handling of them applies when the
        // descriptor is written.
        dest.writeParcelable(this.parcelFD, flags);
        dest.writeInt(this.length);
    }

    protected ParcelFeatureInfo(Parcel in) {
        // Read with ParcelFileDescriptor's loader, in the same order it was written: descriptor
        // first, then length.
        this.parcelFD = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
        this.length = in.readInt();
    }

    public static final Parcelable.Creator<ParcelFeatureInfo> CREATOR = new Parcelable.Creator<ParcelFeatureInfo>() {
        @Override
        public ParcelFeatureInfo createFromParcel(Parcel source) {
            return new ParcelFeatureInfo(source);
        }

        @Override
        public ParcelFeatureInfo[] newArray(int size) {
            return new ParcelFeatureInfo[size];
        }
    };
}
