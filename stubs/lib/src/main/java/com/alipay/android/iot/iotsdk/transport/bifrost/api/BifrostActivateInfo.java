// Stand-in of BifrostActivateInfo from the vendor's Bifrost transport library (RPC channel).
package com.alipay.android.iot.iotsdk.transport.bifrost.api;

/**
 * What an app passes to activate the RPC channel: the host and port of the RPC gateway, which
 * this stand-in reaches over plain HTTP.
 */
public class BifrostActivateInfo {

    private final String host;

    private final int port;

    public BifrostActivateInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
