/*
 * Keeps an in-memory list of XpDevice entries and answers lookups by linear scan, returning the
 * first match. Devices are found by xp id, by product key and device name, or by all three of
 * type, product key and device name; each contain method is one of these lookups tested against
 * null. addXpDevice refuses a device matching an existing one on all three fields. Removal goes
 * through List.remove and thus XpDevice.equals.
 */
package com.alipay.iot.sdk.xconnect;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备管理器
 */
public class XpDeviceManager {

    private static final String TAG = XpDeviceManager.class.getSimpleName();

    private List<XpDevice> mXpDeviceList = new ArrayList<>();

    public List<XpDevice> getXpDeviceList() {
        return mXpDeviceList;
    }

    public int getSize() {
        return mXpDeviceList.size();
    }

    public boolean contain(String xpId) {
        XpDevice xpDevice = getXpDevice(xpId);
        if(null == xpDevice) {
            return false;
        }
        return true;
    }

    public boolean contain(String dt, String pk, String dn) {
        XpDevice xpDevice = getXpDevice(dt, pk, dn);
        if(null == xpDevice) {
            return false;
        }
        return true;
    }

    public boolean contain(XpDevice xpDevice) {
        return contain(xpDevice.getDeviceType(), xpDevice.getProductKey(), xpDevice.getDeviceName());
    }

    /**
     * Returns 0 after setting the id on the first device that matches product key and device name,
     * whatever its type. Returns -1 for a null or empty xpId or when no device matches.
     */
    public int setXpDeviceXpId(String xpId, String productKey, String deviceName) {
        if(TextUtils.isEmpty(xpId)) {
            return -1;
        }
        XpDevice xpDevice = getXpDevice(productKey, deviceName);
        Log.d(TAG, "setXpDeviceXpId: " + xpDevice);
        if(null != xpDevice) {
            xpDevice.setXpId(xpId);
            return 0;
        }
        return -1;
    }

    /**
     *
     * @param xpDevice 待添加的设备
     * @return
     * 0 成功
     * -1 设备为空
     * -2 设备类型、产品Key或设备名称为空
     * -3 设备已存在
     */
    public int addXpDevice(XpDevice xpDevice) {
        if (xpDevice == null) {
            return -1;
        }

        if(TextUtils.isEmpty(xpDevice.getDeviceType())
            || TextUtils.isEmpty(xpDevice.getProductKey())
            || TextUtils.isEmpty(xpDevice.getDeviceName())) {
            return -2;
        }

        // The duplicate test uses all three fields, so devices that share product key and device
        // name but differ in type are both accepted.
        if (contain(xpDevice.getDeviceType(), xpDevice.getProductKey(), xpDevice.getDeviceName())) {
            return -3;
        }
        mXpDeviceList.add(xpDevice);
        return 0;

    }

    public boolean removeXpDevice(String xpId) {
        XpDevice xpDevice = getXpDevice(xpId);
        return removeXpDevice(xpDevice);

    }

    /**
     * List.remove relies on XpDevice.equals, so this removes the first listed device with the same
     * product key and device name, even if its type or xp id differs.
     */
    public boolean removeXpDevice(XpDevice xpDevice) {
        if (null != xpDevice) {
            return mXpDeviceList.remove(xpDevice);
        }
        return false;
    }

    /**
     * Devices whose xp id is still null are skipped, so a null xpId argument finds nothing.
     */
    public XpDevice getXpDevice(String xpId) {
        for (XpDevice device : mXpDeviceList) {
            // addXpDevice never adds null, but the list returned by getXpDeviceList can be edited
            // directly, hence the null check.
            if (null != device) {
                if (device.getXpId() != null && device.getXpId().equals(xpId)) {
                    return device;
                }
            }
        }
        return null;
    }

    public XpDevice getXpDevice(String pk, String dn) {
        for (XpDevice device : mXpDeviceList) {
            Log.d(TAG, "getXpDevice: " + device);
            if (null != device) {
                if (device.getProductKey().equals(pk) && device.getDeviceName().equals(dn)) {
                    return device;
                }
            }
        }
        return null;
    }

    public XpDevice getXpDevice(String dt, String pk, String dn) {
        for (XpDevice device : mXpDeviceList) {
            if (null != device) {
                if (device.getDeviceType().equals(dt) && device.getProductKey().equals(pk) && device.getDeviceName().equals(dn)) {
                    return device;
                }
            }
        }
        return null;
    }

    protected void clear() {
        mXpDeviceList.clear();
    }

}
