/*
 * Callback variant that receives meta info instead of events: onEvent is sealed as an empty no-op,
 * and metaInfo turns the incoming string into URL-safe Base64 before calling onMetaInfo, logging
 * anything thrown.
 */
package com.alipay.zoloz.smile2pay.booth;

import android.text.TextUtils;
import android.util.Base64;

import com.alipay.iot.bpaas.api.log.Log;

import java.util.Map;

public abstract class BoothMetaInfoCallback extends BoothCallback {

    @Override
    protected final void onEvent(int code, Map<String, Object> params) {

    }

    public final void metaInfo(String metaInfo, Map<String, Object> params){
        try{

            // getBytes uses the platform default charset; URL_SAFE uses '-' and '_' in place of
            // '+' and '/', and NO_WRAP keeps the result on one line. A null metaInfo throws here
            // and is only logged.
            String base64Info = Base64.encodeToString(metaInfo.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            onMetaInfo(base64Info, params);
        }catch (Throwable e){
            String strParams = (null == params ? null : TextUtils.join(",", params.entrySet()));
            Log.e(TAG, "metaInfo() metaInfo=[" + metaInfo + "], params=[" + strParams + "]", e);
        }
    }

    protected abstract void onMetaInfo(String base64Info, Map<String, Object> params);
}
