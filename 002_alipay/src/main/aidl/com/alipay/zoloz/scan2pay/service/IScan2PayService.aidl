package com.alipay.zoloz.scan2pay.service;

import com.alipay.zoloz.scan2pay.service.IScan2PayCallback;

/**
 * The host's scan pay service (action com.alipay.zoloz.scan2pay.service.Scan2PayService).
 * IScan2PayCallback is the hand-written binder of this SDK; aidl knows it from the declarations
 * file passed with -p.
 */
interface IScan2PayService {

    void regisiterScanPay(in Map extInfo, IScan2PayCallback callback);

    void unregisterScanPay(IScan2PayCallback callback);
}
