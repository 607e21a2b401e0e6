package com.alipay.zoloz.smile2pay;

import java.util.Map;

/**
 * Result of Zoloz.getMetaInfo. On success metaInfo is the host's string and extInfo is null; on
 * failure metaInfo is null and extInfo holds "subCode" and "subMsg".
 */
public abstract class MetaInfoCallback {

    public abstract void onMetaInfo(String metaInfo, Map<String, Object> extInfo);
}
