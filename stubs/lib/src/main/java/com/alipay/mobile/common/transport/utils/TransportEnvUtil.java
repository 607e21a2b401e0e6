// Stand-in of TransportEnvUtil from the mPaaS network transport library.
package com.alipay.mobile.common.transport.utils;

import android.content.Context;

public class TransportEnvUtil {

    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }
}
