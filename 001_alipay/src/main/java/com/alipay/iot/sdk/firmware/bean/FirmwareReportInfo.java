/*
 * Carries one firmware OTA status report as an Android Parcelable: task, firmware ID, version
 * change, start time and status. FirmwareAPIImpl.reportOtaStatus hands it to the OTA API, and the
 * receiving side can rebuild it through CREATOR. Fields are set through the constructor or the
 * setters and read back through the getters.
 */
package com.alipay.iot.sdk.firmware.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class FirmwareReportInfo implements Parcelable {
    private String taskId;
    private String firmwareId;
    private String fromVersion;
    private String toVersion;
    private long startTimestamp;
    private int status;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFirmwareId() {
        return firmwareId;
    }

    public void setFirmwareId(String firmwareId) {
        this.firmwareId = firmwareId;
    }

    public String getFromVersion() {
        return fromVersion;
    }

    public void setFromVersion(String fromVersion) {
        this.fromVersion = fromVersion;
    }

    public String getToVersion() {
        return toVersion;
    }

    public void setToVersion(String toVersion) {
        this.toVersion = toVersion;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public FirmwareReportInfo(String taskId, String firmwareId, String fromVersion, String toVersion,
                              long startTimestamp, int status) {
        this.taskId = taskId;
        this.firmwareId = firmwareId;
        this.fromVersion = fromVersion;
        this.toVersion = toVersion;
        this.startTimestamp = startTimestamp;
        this.status = status;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Parcel values are
     * positional, so changing one order without the other shifts every later field.
     */
    protected FirmwareReportInfo(Parcel in) {
        taskId = in.readString();
        firmwareId = in.readString();
        fromVersion = in.readString();
        toVersion = in.readString();
        startTimestamp = in.readLong();
        status = in.readInt();
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taskId);
        dest.writeString(firmwareId);
        dest.writeString(fromVersion);
        dest.writeString(toVersion);
        dest.writeLong(startTimestamp);
        dest.writeInt(status);
    }

    /**
     * Android uses this to rebuild instances from a parcel and to allocate typed arrays of them.
     */
    public static final Creator<FirmwareReportInfo> CREATOR = new Creator<FirmwareReportInfo>() {
        @Override
        public FirmwareReportInfo createFromParcel(Parcel in) {
            return new FirmwareReportInfo(in);
        }

        @Override
        public FirmwareReportInfo[] newArray(int size) {
            return new FirmwareReportInfo[size];
        }
    };
}
