/*
 * Abstract binder stub that apps extend to receive update batches, single update changes and
 * download results; OTAAPIImpl passes instances to the binder proxy and keeps them per target id
 * for replay.
 */
package com.alipay.iot.sdk.ota;

import com.alipay.iot.api.fota.IFOTAUpdateInfoListener;
import com.alipay.iot.api.pojo.DownloadResult;
import com.alipay.iot.api.pojo.FotaUpdateInfo;

import java.util.List;

public abstract class OTAUpdateInfoHandleListener extends IFOTAUpdateInfoListener.Stub {

    @Override
    public abstract void onFotaUpdateInfoTrigger(List<FotaUpdateInfo> updateInfos);

    @Override
    public abstract void onOtaUpdateChanged(FotaUpdateInfo updateInfo);

    @Override
    public abstract void onDownloadStateChanged(DownloadResult downloadResult);
}
