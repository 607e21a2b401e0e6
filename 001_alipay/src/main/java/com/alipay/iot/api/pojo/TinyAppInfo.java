/*
 * Reports a tiny app starting or stopping as a Parcelable: run state, app ID, version, a status
 * code and a message. The protected constructor reads the five fields in the order writeToParcel
 * writes them, and CREATOR wraps that constructor. The nested run-state enum parcels itself as an
 * int and is rebuilt by index.
 */
package com.alipay.iot.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class TinyAppInfo implements Parcelable {
    /**
     * Null until set; parcelled through writeParcelable, so null survives a round trip as null.
     */
    public RunStateType stateType;

    public String appId;

    public String version;

    public int status;

    public String message;

    /**
     * Read order must stay in step with writeToParcel: state, appId, version, status, message.
     */
    protected TinyAppInfo(Parcel in) {
        stateType = in.readParcelable(RunStateType.class.getClassLoader());
        appId = in.readString();
        version = in.readString();
        status = in.readInt();
        message = in.readString();
    }

    /**
     * Empty constructor for senders that set the public fields directly.
     */
    public TinyAppInfo() {
    }

    public static final Creator<TinyAppInfo> CREATOR = new Creator<TinyAppInfo>() {
        @Override
        public TinyAppInfo createFromParcel(Parcel in) {
            return new TinyAppInfo(in);
        }

        @Override
        public TinyAppInfo[] newArray(int size) {
            return new TinyAppInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(stateType, flags);
        dest.writeString(appId);
        dest.writeString(version);
        dest.writeInt(status);
        dest.writeString(message);
    }
    /**
     * START writes 0 and STOP writes 1, matching their ordinals, which CREATOR relies on when it
     * indexes values().
     */
    public enum RunStateType implements Parcelable{
        START(0),
        STOP(1);

        private int mValue;
        RunStateType(int value){
            this.mValue = value;
        }

        public static final Creator<RunStateType> CREATOR = new Creator<RunStateType>() {
            @Override
            public RunStateType createFromParcel(Parcel in) {
                // Any value other than 0 or 1 throws ArrayIndexOutOfBoundsException.
                return RunStateType.values()[in.readInt()];
            }

            @Override
            public RunStateType[] newArray(int size) {
                return new RunStateType[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Writes mValue rather than ordinal(), so renumbering a constant breaks the read side.
            parcel.writeInt(mValue);
        }
    }

    @Override
    public String toString() {
        return "TinyAppInfo{" +
                "stateType=" + stateType +
                ", appId='" + appId + '\'' +
                ", version='" + version + '\'' +
                ", status=" + status +
                ", message='" + message + '\'' +
                '}';
    }
}
