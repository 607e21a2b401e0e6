/*
 * Implements UtilityAPI by passing requests to another process through APIManager's IPC client.
 * Only GetNtpTime does any work; initialize and finallize are empty.
 */
package com.alipay.iot.sdk.utility;

import android.content.Context;
import android.util.Log;

import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.service.proto.Utility;

import java.lang.reflect.InvocationTargetException;

/**
 * 供用户调用的API 的实现
 */
public class UtilityAPIImpl implements UtilityAPI {

    private static final String TAG = "Utility API";

    @Override
    public void initialize(Context applicationContext, String isvId) {

    }

    /**
     * Makes a blocking IPC call with no request body and a timeout argument of 2000, and decodes
     * the reply as UtilityGetNtpTimeResp. A null reply or any reflection exception returns 0, so 0
     * also means the call failed.
     */
    @Override
    public long GetNtpTime() {
        try {
            Utility.UtilityGetNtpTimeResp rspMsg = (Utility.UtilityGetNtpTimeResp) APIManager.getInstance().getIpcClientAPI().
                    NanoIpcCallWithPb("utility_get_ntp_time", null,
                            Utility.UtilityGetNtpTimeResp.class, 2000);
            if(rspMsg == null){
                return 0;
            }
            Log.d(TAG, rspMsg.toString());
            return rspMsg.getTime();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void finallize() {

    }
}
