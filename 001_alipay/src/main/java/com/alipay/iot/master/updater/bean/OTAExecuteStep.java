/*
 * Describes one stage of an OTA run: which stage it was, the package and version it acted on,
 * whether it succeeded, and when it was created. OTAExecuteLog keeps an ordered list of these.
 * Each one is written to an Android Parcel field by field and read back in the same fixed order.
 */
package com.alipay.iot.master.updater.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class OTAExecuteStep implements Parcelable {

    public enum StepType {
        VERIFY, REMOVE, INSTALL, CHECK, ROLLBACK, RUNNING
    }

    public String pkgName;
    public String verName;
    public boolean success;
    public StepType step;
    public long timestamp;

    public OTAExecuteStep(StepType step, String pkgName, String verName, boolean success) {
        this.pkgName = pkgName;
        this.verName = verName;
        this.step = step;
        this.success = success;
        // The timestamp is taken at construction, in milliseconds since the epoch, and the caller
        // does not supply it.
        this.timestamp = System.currentTimeMillis();
    }

    protected OTAExecuteStep(Parcel in) {
        pkgName = in.readString();
        verName = in.readString();
        // The stage travels as its ordinal, so the writing and reading sides need the same
        // StepType order; for example INSTALL travels as 2 and ROLLBACK as 4.
        step = StepType.values()[in.readInt()];
        success = in.readByte() != 0;
        timestamp = in.readLong();
    }

    public static final Creator<OTAExecuteStep> CREATOR = new Creator<OTAExecuteStep>() {
        @Override
        public OTAExecuteStep createFromParcel(Parcel in) {
            return new OTAExecuteStep(in);
        }

        @Override
        public OTAExecuteStep[] newArray(int size) {
            return new OTAExecuteStep[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pkgName);
        dest.writeString(verName);
        dest.writeInt(step.ordinal());
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeLong(timestamp);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("pkgName: ").append(pkgName)
                .append(", verName: ").append(verName)
                .append(", step: ").append(step.name())
                .append(", success: ").append(success);
        return sb.toString();
    }

}
