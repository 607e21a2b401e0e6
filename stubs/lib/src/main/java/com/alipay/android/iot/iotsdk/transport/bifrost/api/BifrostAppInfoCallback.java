// Stand-in of BifrostAppInfoCallback from the vendor's Bifrost transport library.
package com.alipay.android.iot.iotsdk.transport.bifrost.api;

/**
 * Tells the library who is connecting.
 */
public interface BifrostAppInfoCallback {
    String getAppId();

    String getAppKey();

    String getDeviceId();

    String getClientVersion();
}
