/*
 * Caches the host app's package name and version code in one process-wide instance, read from the
 * context once.
 */
package com.alipay.zoloz.smile2pay.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alipay.iot.bpaas.api.log.Log;

/**
 * Package name and version code of the app this SDK runs in, read once.
 */
final class SdkInfo {

    private static final String TAG = "SdkInfo";

    private static SdkInfo sInstance;

    private final String mAppPackageName;

    private int mAppVersionCode;

    /**
     * Synchronized lazy creation: only the first call's context is read, and contexts passed later
     * are ignored.
     */
    static synchronized SdkInfo getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new SdkInfo(context);
        }
        return sInstance;
    }

    private SdkInfo(Context context) {
        mAppPackageName = context.getPackageName();
        try {
            mAppVersionCode = context.getPackageManager().getPackageInfo(mAppPackageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
        }
    }

    String getAppPackageName() {
        return mAppPackageName;
    }

    int getAppVersionCode() {
        return mAppVersionCode;
    }
}
