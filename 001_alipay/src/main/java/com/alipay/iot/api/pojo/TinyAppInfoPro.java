/*
 * Extended form of the tiny app run report as a Parcelable, adding a start reason and a flag to
 * the state, ID, version, status and message. writeToParcel and the protected constructor move the
 * seven fields in one fixed order, with CREATOR calling the constructor. It declares its own
 * RunStateType, a separate type from TinyAppInfo's even though the constants and numbers are the
 * same.
 */
package com.alipay.iot.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class TinyAppInfoPro implements Parcelable {
    /**
     * Uses the nested RunStateType of this class; a TinyAppInfo.RunStateType value cannot be
     * assigned here.
     */
    public RunStateType stateType;

    public String appId;

    public String version;

    public int status;

    public String startReason;

    public int flag;

    public String message;

    /**
     * Same order as writeToParcel; startReason and flag come between status and message, so this
     * layout cannot be read as a TinyAppInfo.
     */
    protected TinyAppInfoPro(Parcel in) {
        stateType = in.readParcelable(RunStateType.class.getClassLoader());
        appId = in.readString();
        version = in.readString();
        status = in.readInt();
        // startReason and flag are read as a string then an int, matching the two extra writes
        // below.
        startReason = in.readString();
        flag = in.readInt();
        message = in.readString();
    }

    /**
     * Leaves all fields at Java defaults: null references and zeros.
     */
    public TinyAppInfoPro() {
    }

    public static final Creator<TinyAppInfoPro> CREATOR = new Creator<TinyAppInfoPro>() {
        @Override
        public TinyAppInfoPro createFromParcel(Parcel in) {
            return new TinyAppInfoPro(in);
        }

        @Override
        public TinyAppInfoPro[] newArray(int size) {
            return new TinyAppInfoPro[size];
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
        // The two extra fields are written after status and before message.
        dest.writeString(startReason);
        dest.writeInt(flag);
        dest.writeString(message);
    }

    /**
     * START maps to 0 and STOP to 1; mValue matches the ordinal so the index lookup in CREATOR
     * returns the right constant.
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
                // An int other than 0 or 1 throws ArrayIndexOutOfBoundsException.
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
            // Writes mValue; keep it equal to the ordinal when adding constants.
            parcel.writeInt(mValue);
        }
    }

    @Override
    public String toString() {
        return "TinyAppInfoPro{" +
                "stateType=" + stateType +
                ", appId='" + appId + '\'' +
                ", version='" + version + '\'' +
                ", status=" + status +
                ", startReason='" + startReason + '\'' +
                ", flag=" + flag +
                ", message='" + message + '\'' +
                '}';
    }
}
