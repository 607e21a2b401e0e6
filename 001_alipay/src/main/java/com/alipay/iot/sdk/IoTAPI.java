/*
 * A lifecycle contract: initialize with a Context and isvId, then finallize to tear down.
 */
package com.alipay.iot.sdk;

import android.content.Context;

public interface IoTAPI {
    public void initialize(Context context, String isvId);
    public void finallize();
}
