/*
 * Reads the SDK version string that a given package declares in its manifest meta-data, and uses
 * it to decide whether the call-style IPC is available. updateVersion must run first; until it
 * stores a value, isSupportCaller answers false.
 */
package com.alipay.iot.bpaas.api.ipc.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.utils.StringUtil;

public class BPaaSSdkVersion {

    /**
     * Shared static state for the whole process; null means unknown. If the package has no
     * meta-data, this keeps whatever value it held before.
     */
    private static String sBPaaSSdkVersion;

    private static final String BPAAS_SDK_VERSION = "bpaas_sdk_version";

    static final void updateVersion(Context context, String packageName) {

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                sBPaaSSdkVersion = appInfo.metaData.getString(BPAAS_SDK_VERSION, null);
                Log.i("BPaaSIpcChannel","BPAAS_SDK_VERSION " + sBPaaSSdkVersion);
            }
        } catch (Throwable t) {
            Log.w("BPaaSIpcChannel","get meta info fail", t);
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // so that case ends here with the version cleared.
            sBPaaSSdkVersion = null;
        }
    }

    private static final String SUPPORT_CALLER_VERSION = "3.0.1";
    public static boolean isSupportCaller() {
        // A null version, from a failed lookup or a missing key, counts as unsupported.
        if (sBPaaSSdkVersion != null && StringUtil.compareVersion(sBPaaSSdkVersion, SUPPORT_CALLER_VERSION) >= 0) {
            return true;
        } else {
            return false;
        }
    }

}
