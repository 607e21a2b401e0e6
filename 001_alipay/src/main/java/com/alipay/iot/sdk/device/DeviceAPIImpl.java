package com.alipay.iot.sdk.device;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.service.general.IGeneralInterface;

/**
 * Reads the device's identity and status from the service's general binder, as APIManager holds
 * it. While that binder is missing, or a call fails, getters return null (0 for status), except
 * getDeviceId, which then returns the last id read.
 */
public class DeviceAPIImpl implements DeviceAPI {
    private static final String TAG = "Device API";

    /**
     * APIManager drops the general binder on disconnect and rebinds only once getDeviceId is
     * non-empty, so the id read while connected is kept for that.
     */
    private volatile String mDeviceId;

    @Override
    public void initialize(Context context, String isvId) {
    }

    @Override
    public void finallize() {
        mDeviceId = null;
    }

    @Override
    public String getDeviceId() {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return mDeviceId;
        }

        try {
            String deviceId = service.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                mDeviceId = deviceId;
            }
            return deviceId;
        } catch (RemoteException e) {
            return mDeviceId;
        }
    }

    @Override
    public String getDeviceSn() {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return null;
        }

        try {
            return service.getDeviceSn();
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getApdidToken() {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return null;
        }

        try {
            return service.getApdidToken();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * 1 means online; 0 also covers a missing binder and a failed call.
     */
    @Override
    public int getDeviceStatus() {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return 0;
        }

        try {
            return service.getDeviceStatus();
        } catch (RemoteException e) {
            return 0;
        }
    }

    @Override
    public String getSupplierId() {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return null;
        }

        try {
            return service.getSupplierId();
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getProductKey() {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return null;
        }

        try {
            return service.getProductKey();
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getItemId() {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return null;
        }

        try {
            return service.getItemId();
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getIoTSDKVersion() {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return null;
        }

        try {
            return service.getIoTSDKVersion();
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getIotDid() {
        IGeneralInterface service = APIManager.getInstance().getGeneralInterface();
        if (service == null) {
            return null;
        }

        try {
            return service.getIotDid();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * The general binder has no call for this, so there is nothing to send; it is only logged.
     */
    @Override
    public void disconnectMqtt() {
        Log.w(TAG, "disconnectMqtt: not offered by the service");
    }
}
