package com.alipay.zoloz.smile2pay.camera;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * Filled by the host in initCamera2 (an out parameter): frame size, frame format (0, 3 or 4, see
 * ZolozCamera.length) and the shared memory the frames are written to, one status byte followed
 * by one frame.
 */
public class CameraParams implements Parcelable {

    private int width;

    private int height;

    private int frameFormat;

    private ParcelFileDescriptor parcelFileDescriptor;

    public CameraParams() {
    }

    protected CameraParams(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<CameraParams> CREATOR = new Parcelable.Creator<CameraParams>() {
        @Override
        public CameraParams createFromParcel(Parcel source) {
            return new CameraParams(source);
        }

        @Override
        public CameraParams[] newArray(int size) {
            return new CameraParams[size];
        }
    };

    @Override
    public int describeContents() {
        return CONTENTS_FILE_DESCRIPTOR;
    }

    /**
     * Order is width, height, frameFormat, descriptor; readFromParcel reads it back the same way.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.frameFormat);
        dest.writeParcelable(this.parcelFileDescriptor, flags);
    }

    /**
     * Used by the generated proxy to fill the caller's object after initCamera2.
     */
    public void readFromParcel(Parcel in) {
        this.width = in.readInt();
        this.height = in.readInt();
        this.frameFormat = in.readInt();
        this.parcelFileDescriptor = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFrameFormat() {
        return frameFormat;
    }

    public void setFrameFormat(int frameFormat) {
        this.frameFormat = frameFormat;
    }

    public ParcelFileDescriptor getParcelFileDescriptor() {
        return parcelFileDescriptor;
    }

    public void setParcelFileDescriptor(ParcelFileDescriptor parcelFileDescriptor) {
        this.parcelFileDescriptor = parcelFileDescriptor;
    }

    @Override
    public String toString() {
        return "CameraParams{" +
                "width=" + width +
                ", height=" + height +
                ", frameFormat=" + frameFormat +
                ", parcelFileDescriptor=" + parcelFileDescriptor +
                '}';
    }
}
