/*
 * Holds one device's identity (type, product key, device name, xp id), its local and remote online
 * flags, per-service package names and listeners, and a property map. The maps are created with
 * the object, and their getters hand out the live instances, so callers change the device by
 * editing them. equals and hashCode rest on product key and device name alone, and
 * XpDeviceManager's removal depends on that. Parceling carries the ids, both flags and the
 * properties, in an order that writeToParcel and the Parcel constructor must keep identical.
 */
package com.alipay.iot.sdk.xconnect;

import android.os.Parcel;
import android.os.Parcelable;

import com.alipay.iot.sdk.xconnect.ack.CloudBusListener;

import java.util.HashMap;

/**
 * xp的设备信息
 */
public class XpDevice implements Parcelable {

    /**
     * xp唯一标识
     */
    private String mXpId;

    /**
     * 设备分类
     */
    private String mDeviceType;
    /**
     * 产品Key
     */
    private String mProductKey;

    /**
     * 设备名称
     */
    private String mDeviceName;

    /**
     * 包名
     */
    private String mPkg;

    /**
     * Package names keyed by service key. getPkgByServiceKey returns null for a key never added,
     * and adding the same key again replaces the earlier package.
     */
    private HashMap<String, String> mServicePkg = new HashMap<>();
    /**
     * Holds at most one listener per service key; a second add for the same key replaces the
     * first.
     */
    private HashMap<String, CloudBusListener> mServiceListener = new HashMap<>();

    /**
     * 是否远端在线
     */
    private boolean mConnectStateRemote;

    /**
     * 是否本地在线
     */
    private boolean mConnectStateLocal;

    private HashMap<String, String> mProperties = new HashMap<>();

    /**
     * Uses the xp id as product key and device name too. For example, new XpDevice("t", "abc") has
     * all three set to "abc", so it equals any device whose product key and device name are both
     * "abc".
     */
    public XpDevice(String deviceType, String xpId) {
        this.mDeviceType = deviceType;
        this.mProductKey = xpId;
        this.mDeviceName = xpId;
        this.mXpId = xpId;
        mConnectStateLocal = false;
        mConnectStateRemote = false;
    }

    /**
     * Leaves the xp id null until setXpId is called, for example by
     * XpDeviceManager.setXpDeviceXpId after a product key and device name match.
     */
    public XpDevice(String deviceType, String productKey, String deviceName) {
        this.mDeviceType = deviceType;
        this.mProductKey = productKey;
        this.mDeviceName = deviceName;
        mConnectStateLocal = false;
        mConnectStateRemote = false;
    }

    /**
     * Copies listener and property entries into this object's own maps, so later puts or removes
     * on the source's maps do not reach the copy. The listener objects themselves are shared.
     */
    public XpDevice(XpDevice xpDevice) {
        this.mXpId = xpDevice.getXpId();
        this.mDeviceType = xpDevice.getDeviceType();
        this.mProductKey = xpDevice.getProductKey();
        this.mDeviceName = xpDevice.getDeviceName();
        this.mConnectStateRemote = xpDevice.getConnectStateRemote();
        this.mConnectStateLocal = xpDevice.getConnectStateLocal();
        this.mServiceListener.putAll(xpDevice.getServiceListener());
        this.mProperties.putAll(xpDevice.getProperties());
    }

    public String getXpId() {
        return mXpId;
    }

    public void setXpId(String xpId) {
        this.mXpId = xpId;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public String getProductKey() {
        return mProductKey;
    }

    public void setProductKey(String productKey) {
        mProductKey = productKey;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public String getPkg() {
        return mPkg;
    }

    public void setPkg(String pkg) {
        mPkg = pkg;
    }

    public String getPkgByServiceKey(String serviceKey) {
        return mServicePkg.get(serviceKey);
    }

    public void addServicePkg(String serviceKey, String apk) {
        mServicePkg.put(serviceKey, apk);
    }

    public void removeServicePkg(String serviceKey) {
        mServicePkg.remove(serviceKey);
    }

    /**
     * Returns the internal map itself, not a copy, as do getServiceListener and getProperties;
     * edits through them change this device.
     */
    public HashMap<String, String> getServicePkg() {
        return mServicePkg;
    }

    public void addServiceListener(String serviceKey, CloudBusListener listener) {
        mServiceListener.put(serviceKey, listener);
    }

    public void removeServiceListener(String serviceKey) {
        mServiceListener.remove(serviceKey);
    }

    public HashMap<String, CloudBusListener> getServiceListener() {
        return mServiceListener;
    }

    public boolean getConnectStateRemote() {
        return mConnectStateRemote;
    }

    public void setConnectStateRemote(boolean connectStateRemote) {
        mConnectStateRemote = connectStateRemote;
    }

    public boolean getConnectStateLocal() {
        return mConnectStateLocal;
    }

    public void setConnectStateLocal(boolean connectStateLocal) {
        mConnectStateLocal = connectStateLocal;
    }

    public HashMap<String, String> getProperties() {
        return mProperties;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Shows listeners and properties only as key sets, and labels the two flags as online states
     * rather than by their field names.
     */
    @Override public String toString() {
        return "XpDevice{"
            + "mXpId='"
            + mXpId
            + '\''
            + ", mDeviceType='"
            + mDeviceType
            + '\''
            + ", mProductKey='"
            + mProductKey
            + '\''
            + ", mDeviceName='"
            + mDeviceName
            + '\''
            + ", mOnlineStateRemote="
            + mConnectStateRemote
            + ", mOnlineStateLocal="
            + mConnectStateLocal
            + ", mPkg='"
            + mPkg
            + '\''
            + ", mServicePkg="
            + mServicePkg
            + ", mServiceListener="
            + mServiceListener.keySet()
            + ", mProperties="
            + mProperties.keySet()
            + '}';
    }

    /**
     * Writes four strings, two one-byte flags and the property map in the exact order the Parcel
     * constructor reads them. The package name, service packages and listeners are not written, so
     * a device rebuilt from a parcel has a null package and empty service maps.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mXpId);
        dest.writeString(this.mDeviceType);
        dest.writeString(this.mProductKey);
        dest.writeString(this.mDeviceName);
        dest.writeByte(this.mConnectStateRemote ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mConnectStateLocal ? (byte) 1 : (byte) 0);
        dest.writeMap(this.mProperties);
    }

    protected XpDevice(Parcel in) {
        this.mXpId = in.readString();
        this.mDeviceType = in.readString();
        this.mProductKey = in.readString();
        this.mDeviceName = in.readString();
        // Any non-zero byte reads back as true; writeToParcel writes only 1 or 0.
        this.mConnectStateRemote = in.readByte() != 0;
        this.mConnectStateLocal = in.readByte() != 0;
        this.mProperties.putAll(in.readHashMap(HashMap.class.getClassLoader()));
    }

    public static final Parcelable.Creator<XpDevice> CREATOR = new Parcelable.Creator<XpDevice>() {
        @Override public XpDevice createFromParcel(Parcel source) {
            return new XpDevice(source);
        }

        @Override public XpDevice[] newArray(int size) {
            return new XpDevice[size];
        }
    };

    /**
     * Compares product key and device name only. Type, xp id and flags are ignored, so two devices
     * that differ only in type are equal.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        XpDevice xpDevice = (XpDevice) o;

        return mProductKey.equals(xpDevice.mProductKey) && mDeviceName.equals(xpDevice.mDeviceName);
    }

    /**
     * Hashes the same two fields as equals, treating null as 0, so equal devices share a hash
     * code.
     */
    @Override public int hashCode() {
        int result = 17;
        result = 31 * result + (mProductKey != null ? mProductKey.hashCode() : 0);
        result = 31 * result + (mDeviceName != null ? mDeviceName.hashCode() : 0);
        return result;
    }
}
