// Stand-in of BifrostEnvUtils from the vendor's Bifrost transport library.
package com.alipay.bifrost;

import android.content.Context;

public class BifrostEnvUtils {

    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }
}
