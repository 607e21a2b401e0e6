/*
 * Carries an app's id, package name, version and extra bundle across a Parcel. The Parcel
 * constructor reads the fields in the same order writeToParcel writes them, and CREATOR rebuilds
 * instances from a Parcel, so a field added on one side must be added on the other at the same
 * place.
 */
package com.alipay.iot.bpaas.api.app;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The app that called init, sent to the host with every start and invoke. inited is local state
 * and does not cross the binder.
 */
public class AppInfo implements Parcelable {

    public String appId;
    public String packageName;
    public String appVersion;
    public Bundle extInfo;

    /**
     * Neither the Parcel constructor nor writeToParcel touches it, so every copy rebuilt from a
     * Parcel starts out false.
     */
    public boolean inited;

    public AppInfo(String appId, String packageName, String appVersion, Bundle extInfo) {
        this.appId = appId;
        this.packageName = packageName;
        this.appVersion = appVersion;
        this.extInfo = extInfo;
    }

    protected AppInfo(Parcel in) {
        appId = in.readString();
        packageName = in.readString();
        appVersion = in.readString();
        // The bundle is read with this class's loader so that Parcelables inside it can be
        // resolved.
        extInfo = in.readBundle(AppInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(packageName);
        dest.writeString(appVersion);
        dest.writeBundle(extInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
