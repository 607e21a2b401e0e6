/*
 * Adapts firmware registration onto the OTA API. Each registerFirmware call records the firmware
 * in firmwareMap under its name and registers that name as an OTA package with a callback. When
 * the OTA service later reports an update, that callback looks the package name up in the map and
 * routes the update to the firmware's own callback or, failing that, to the default one set by
 * setDefaultUpdateCallback. unregisterFirmware finds the name by firmware ID, drops the entry and
 * unregisters it from OTA, and finallize empties the map and the default callback. Status reports
 * pass straight through to the OTA API.
 */
package com.alipay.iot.sdk.firmware;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.firmware.bean.FirmwareReportInfo;
import com.alipay.iot.sdk.firmware.bean.FirmwareUpdateInfo;
import com.alipay.iot.sdk.ota.OTAAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * @brief Firmware接口实现，基于OTA接口
 */
public class FirmwareAPIImpl implements FirmwareAPI {
    private static final String TAG = "FirmwareNewAPI_C";
    /**
     * Per-firmware record, kept so that OTA callbacks, which carry only a package name, can find
     * the firmware's own callback, and so that unregisterFirmware can map an ID back to a name.
     */
    private static class FirmwareRegisterInfo{
        private String firmwareId;
        private String firmwareName;
        private String version;
        private FirmwareUpdateCallback callback;

        private FirmwareRegisterInfo(String id, String name, String version,
                                     FirmwareUpdateCallback callback){
            firmwareId = id;
            firmwareName = name;
            this.version = version;
            this.callback = callback;
        }
    }
    /**
     * Keyed by firmware name, which is also the OTA package name; registering the same name again
     * replaces the earlier entry and its callback.
     */
    private Map<String,FirmwareRegisterInfo> firmwareMap = new HashMap<>();
    private FirmwareUpdateCallback mDefaultCallback;

    /**
     * Flattens the bundle's string values into key=value; pairs, e.g. a bundle holding
     * type=firmware becomes "type=firmware;". An empty bundle gives an empty string and a null
     * bundle gives null.
     */
    private String getExtraInfo(Bundle extras){
        if ( extras != null){
            Set<String> keySet = extras.keySet();
            StringBuilder sb = new StringBuilder();
            for (String key : keySet) {
                String value = extras.getString(key);
                sb.append(key).append("=").append(value).append(";");
            }
            return sb.toString();
        }
        return null;// 默认为null
    }

    @Override
    public void initialize(Context context, String isvId) {
    }

    @Override
    public int registerFirmware(String firmwareId, String firmwareName, String version,
                                String filePath, final FirmwareUpdateCallback callback) {
        FirmwareRegisterInfo frInfo = new FirmwareRegisterInfo(firmwareId, firmwareName, version, callback);
        firmwareMap.put(firmwareName, frInfo);
        Bundle extras = new Bundle();
        extras.putString("type","firmware");
        String otaBiz = getExtraInfo(extras);
        try {
            // The firmware name is passed as the OTA package name, which is what lets the
            // callbacks below find the entry again through updateInfo.packageName. Any Throwable
            // here yields -1, including the NullPointerException raised when getOtaAPI() returns
            // null.
            int rst = APIManager.getInstance().getOtaAPI().register(firmwareName, firmwareId, version,
                    otaBiz, true, filePath, new OTAAPI.OTAUpdateCallback() {
                @Override
                public OTAAPI.OTAInstallType handleUpdate(OTAAPI.UpdateInfo updateInfo) {
                    Log.d(TAG,"handleUpdate updateInfo: "+updateInfo.toString());

                    // Updates without a package name are ignored. An entry without its own
                    // callback falls back to the default callback, and when neither exists nobody
                    // is notified.
                    if(updateInfo.packageName != null){
                        FirmwareRegisterInfo frInfo = firmwareMap.get(updateInfo.packageName);
                        if (frInfo != null && frInfo.callback != null) {
                            frInfo.callback.firmwareUpdate(buildFirmwareUpdateInfo(updateInfo));
                        } else if(mDefaultCallback != null){
                            mDefaultCallback.firmwareUpdate(buildFirmwareUpdateInfo(updateInfo));
                        }
                    }

                    return OTAAPI.OTAInstallType.MANUAL;// firmware's ota is MANUAL
                }

                @Override
                public void handleUpdateBeforeDownload(OTAAPI.UpdateInfo updateInfo) {
                    Log.d(TAG,"handleUpdateBeforeDownload updateInfo: "+updateInfo.toString());

                    if(updateInfo.packageName != null){
                        FirmwareRegisterInfo frInfo = firmwareMap.get(updateInfo.packageName);
                        if (frInfo != null && frInfo.callback != null) {
                            frInfo.callback.handleUpdateBeforeDownload(buildFirmwareUpdateInfo(updateInfo));
                        } else if(mDefaultCallback != null){
                            mDefaultCallback.handleUpdateBeforeDownload(buildFirmwareUpdateInfo(updateInfo));
                        }
                    }
                }
            });
            if(0 == rst) {
                // enable update notification only when registration succeeded
                APIManager.getInstance().getOtaAPI().setNotifyUpdate(firmwareName, true);
            }
            return rst;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return -1;
        }
    }

    /**
     * Copies the OTA update fields one to one, except reset, which becomes 1 for true and 0 for
     * false.
     */
    private FirmwareUpdateInfo buildFirmwareUpdateInfo(OTAAPI.UpdateInfo updateInfo) {
        return new FirmwareUpdateInfo(updateInfo.packageName, updateInfo.version,
                updateInfo.storePath, updateInfo.digest, updateInfo.signature, updateInfo.decryptKey,
                updateInfo.reset ? 1 : 0, updateInfo.silentType, updateInfo.performMode, updateInfo.tipsTitle,
                updateInfo.tipsText,updateInfo.taskId, updateInfo.startTimestamp, updateInfo.upgradeTiming,
                updateInfo.otaInfoType, updateInfo.runtime);
    }

    @Override
    public int unregisterFirmware(String firmwareId) {
        if (firmwareId == null){
            return -1;
        }
        String packageName = null;
        // Linear scan by ID, where the first matching entry gives the name; if none matches,
        // packageName stays null and that null is what gets removed and passed to unregister.
        Set<Map.Entry<String, FirmwareRegisterInfo>> entrySet = firmwareMap.entrySet();
        for (Map.Entry<String, FirmwareRegisterInfo> entry: entrySet) {
            if (entry.getValue().firmwareId.equals(firmwareId)){
                packageName = entry.getValue().firmwareName;
                break;
            }
        }
        firmwareMap.remove(packageName);
        try {
            return APIManager.getInstance().getOtaAPI().unregister(packageName, firmwareId);
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        }

    }

    @Override
    public void setDefaultUpdateCallback(FirmwareUpdateCallback callback) {
        this.mDefaultCallback = callback;

    }

    @Override
    public void finallize() {
        // Only local state is reset; with the map and the default callback emptied, later OTA
        // callbacks for previously registered names reach no callback.
        mDefaultCallback = null;
        firmwareMap.clear();
    }

    @Override
    public int reportOtaStatus(FirmwareReportInfo firmwareReportInfo) {
        // The report is forwarded only when the OTA API exists, and 0 is returned either way.
        if(APIManager.getInstance().getOtaAPI() != null)
            APIManager.getInstance().getOtaAPI().sendFirmwareOtaStatus(firmwareReportInfo);
        return 0;
    }
}
