/*
 * Reports a resource task's progress as a Parcelable: which delivery stage it is in, the task ID,
 * sub-status, stage flag and an error code and message. writeToParcel and the protected
 * constructor move the six fields in one fixed order, with the stage enum parcelled as an int. A
 * default-built instance starts with flag 0 and an empty code and message rather than nulls.
 */
package com.alipay.iot.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class ResourceEventInfo implements Parcelable {
    /**
     * Left null by the no-argument constructor; writeParcelable then writes a null marker and the
     * reader gets null back.
     */
    public DeliveryState stateType;
    /**
     * 当前任务ID
     */
    public String taskId;

    /**
     * 阶段子状态
     */
    public int status;

    /**
     * 阶段性状态
     */
    public int flag = 0;

    /** 异常码*/
    public String code = "";

    /** 异常信息 */
    public String message = "";

    /**
     * Values read here replace the field defaults, so code and message can come back null if the
     * sender had set them to null.
     */
    protected ResourceEventInfo(Parcel in) {
        stateType = in.readParcelable(DeliveryState.class.getClassLoader());
        taskId = in.readString();
        status = in.readInt();
        flag = in.readInt();
        code = in.readString();
        message = in.readString();
    }

    /**
     * Keeps the initialisers: stateType null, taskId null, status 0, flag 0, code and message
     * empty.
     */
    public ResourceEventInfo() {
    }

    public static final Creator<ResourceEventInfo> CREATOR = new Creator<ResourceEventInfo>() {
        @Override
        public ResourceEventInfo createFromParcel(Parcel in) {
            return new ResourceEventInfo(in);
        }

        @Override
        public ResourceEventInfo[] newArray(int size) {
            return new ResourceEventInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(stateType, flags);
        dest.writeString(taskId);
        dest.writeInt(status);
        dest.writeInt(flag);
        dest.writeString(code);
        dest.writeString(message);
    }

    /**
     * Seven stages numbered 0 to 6, each mValue equal to its ordinal; the CREATOR relies on that
     * when it indexes values() by the parcelled int.
     */
    public enum DeliveryState implements Parcelable {
        RES_PREPARE(0),
        RES_DOWNLOADING(1),
        RES_DOWNLOADED(2),
        RES_VERIFYING(3),
        RES_VERIFIED(4),
        RES_INSTALLING(5),
        RES_INSTALLED(6);

        private int mValue;

        DeliveryState(int value) {
            this.mValue = value;
        }

        public static final Creator<DeliveryState> CREATOR = new Creator<DeliveryState>() {
            @Override
            public DeliveryState createFromParcel(Parcel in) {
                // An int outside 0 to 6 throws ArrayIndexOutOfBoundsException.
                return DeliveryState.values()[in.readInt()];
            }

            @Override
            public DeliveryState[] newArray(int size) {
                return new DeliveryState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Writes mValue, not ordinal(); the two match only while numbering follows declaration
            // order.
            parcel.writeInt(mValue);
        }
    }

    @Override
    public String toString() {
        return "ResourceEventInfo{" +
                "stateType=" + stateType +
                ", taskId='" + taskId + '\'' +
                ", status=" + status +
                ", flag=" + flag +
                ", code='" + code + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
