// Stand-in of BifrostActivateService from the vendor's Bifrost transport library (RPC channel).
package com.alipay.android.iot.iotsdk.transport.bifrost.api;

public interface BifrostActivateService {
    boolean activate(BifrostActivateInfo info);
}
