// Stand-in of BifrostActivateServiceFactory from the vendor's Bifrost transport library (RPC
// channel).
package com.alipay.android.iot.iotsdk.transport.bifrost.api;

public class BifrostActivateServiceFactory {

    private static final BifrostActivateService sInstance = new BifrostActivateService() {
        @Override
        public boolean activate(BifrostActivateInfo info) {
            // No RPC transport behind this stand-in yet, so the channel cannot be activated.
            return false;
        }
    };

    public static BifrostActivateService getInstance() {
        return sInstance;
    }
}
