package com.alipay.iot.sdk.device;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.apiv2.IoTSDKApiV2;
import com.alipay.iot.service.general.IGeneralInterface;

/**
 * Reads the device's identity and status from the service's general binder; all but the device
 * id through IoTSDKApiV2Impl, which reads the same values. While that binder is missing, or a call
 * fails, getters return null (0 for status), except getDeviceId, which then returns the last id
 * read.
 */
public class DeviceAPIImpl implements DeviceAPI {
    private static final String TAG = "Device API";

    /**
     * APIManager drops the general binder on disconnect and rebinds only once getDeviceId is
     * non-empty, so the id read while connected is kept for that.
     */
    private volatile String mDeviceId;

    private static IoTSDKApiV2 general() {
        return APIManager.getInstance().getIoTSDKApiV2();
    }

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
        return general().getDeviceSn();
    }

    @Override
    public String getApdidToken() {
        return general().getApdidToken();
    }

    /**
     * 1 means online; 0 also covers a missing binder and a failed call.
     */
    @Override
    public int getDeviceStatus() {
        return general().getDeviceStatus();
    }

    @Override
    public String getSupplierId() {
        return general().getSupplierId();
    }

    @Override
    public String getProductKey() {
        return general().getProductKey();
    }

    @Override
    public String getItemId() {
        return general().getItemId();
    }

    @Override
    public String getIoTSDKVersion() {
        return general().getIoTSDKVersion();
    }

    @Override
    public String getIotDid() {
        return general().getIotDid();
    }

    /**
     * The general binder has no call for this, so there is nothing to send; it is only logged.
     */
    @Override
    public void disconnectMqtt() {
        Log.w(TAG, "disconnectMqtt: not offered by the service");
    }
}
