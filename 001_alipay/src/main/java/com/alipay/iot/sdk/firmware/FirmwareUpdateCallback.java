package com.alipay.iot.sdk.firmware;

import com.alipay.iot.sdk.firmware.bean.FirmwareUpdateInfo;

public interface FirmwareUpdateCallback {
    /**
     * An update of the firmware is ready.
     */
    void firmwareUpdate(FirmwareUpdateInfo updateInfo);

    /**
     * An update of the firmware is announced, before it is downloaded.
     */
    void handleUpdateBeforeDownload(FirmwareUpdateInfo updateInfo);
}
