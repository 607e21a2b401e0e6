/*
 * Holds the record of one OTA update run: the task, package and version it targets, its start
 * time, and the ordered steps appended as the run goes on. The record travels through an Android
 * Parcel. writeToParcel writes three strings, a long and then the step list, and the Parcel
 * constructor reads them back in exactly that order, so the two sides must always change together.
 */
package com.alipay.iot.master.updater.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class OTAExecuteLog implements Parcelable {

    public String taskId;
    public String pkgName;
    public String verName;
    public long startTimestamp;

    public OTAExecuteLog(String taskId, String pkgName, String verName, long startTimestamp) {
        this.taskId = taskId;
        this.pkgName = pkgName;
        this.verName = verName;
        this.startTimestamp = startTimestamp;
    }

    /**
     * Returns this log, so several appendStep calls can be chained in one expression.
     */
    public OTAExecuteLog appendStep(OTAExecuteStep step) {
        steps.add(step);
        return this;
    }

    private List<OTAExecuteStep> steps = new ArrayList<>();

    protected OTAExecuteLog(Parcel in) {
        taskId = in.readString();
        pkgName = in.readString();
        verName = in.readString();
        startTimestamp = in.readLong();

        // Replaces the empty list set at declaration with a list built through
        // OTAExecuteStep.CREATOR.
        steps = in.createTypedArrayList(OTAExecuteStep.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taskId);
        dest.writeString(pkgName);
        dest.writeString(verName);
        dest.writeLong(startTimestamp);
        dest.writeTypedList(steps);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Hands out the list itself rather than a copy, so a caller's changes show up in this log.
     */
    public List<OTAExecuteStep> getSteps() {
        return steps;
    }

    public static final Creator<OTAExecuteLog> CREATOR = new Creator<OTAExecuteLog>() {
        @Override
        public OTAExecuteLog createFromParcel(Parcel in) {
            return new OTAExecuteLog(in);
        }

        @Override
        public OTAExecuteLog[] newArray(int size) {
            return new OTAExecuteLog[size];
        }
    };
}
