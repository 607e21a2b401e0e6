// Stand-in of BifrostActivateServiceFactory from the vendor's Bifrost transport library (RPC
// channel).
package com.alipay.android.iot.iotsdk.transport.bifrost.api;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class BifrostActivateServiceFactory {

    private static volatile BifrostActivateInfo sActivated;

    /**
     * Activation succeeds when the gateway accepts a connection at the info's host and port; the
     * RPC proxies then send their calls there.
     */
    private static final BifrostActivateService sInstance = new BifrostActivateService() {
        @Override
        public boolean activate(BifrostActivateInfo info) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(info.getHost(), info.getPort()), 5000);
            } catch (IOException e) {
                return false;
            }
            sActivated = info;
            return true;
        }
    };

    public static BifrostActivateService getInstance() {
        return sInstance;
    }

    /**
     * The info of the last successful activation; null before one.
     */
    public static BifrostActivateInfo getActivated() {
        return sActivated;
    }
}
