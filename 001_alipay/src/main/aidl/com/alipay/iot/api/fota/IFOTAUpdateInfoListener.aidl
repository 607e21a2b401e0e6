package com.alipay.iot.api.fota;

import com.alipay.iot.api.pojo.DownloadResult;
import com.alipay.iot.api.pojo.FotaUpdateInfo;

interface IFOTAUpdateInfoListener {
    void onFotaUpdateInfoTrigger(in List<FotaUpdateInfo> updateInfos);
    void onOtaUpdateChanged(in FotaUpdateInfo updateInfo);
    void onDownloadStateChanged(in DownloadResult downloadResult);
}
