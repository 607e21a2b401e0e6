package com.alipay.iot.sdk.xconnect;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A service offered on the bus: its key and version. Sent in bundles as "serviceInfo". The version
 * is boxed so a missing one stays null through the parcel.
 */
public class XpService implements Parcelable {

    private String serviceKey;

    private Integer version;

    public XpService(String serviceKey, Integer version) {
        this.serviceKey = serviceKey;
        this.version = version;
    }

    protected XpService(Parcel in) {
        serviceKey = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceKey);
        dest.writeValue(version);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<XpService> CREATOR = new Creator<XpService>() {
        @Override
        public XpService createFromParcel(Parcel in) {
            return new XpService(in);
        }

        @Override
        public XpService[] newArray(int size) {
            return new XpService[size];
        }
    };

    public String getServiceKey() {
        return serviceKey;
    }

    public Integer getVersion() {
        return version;
    }
}
