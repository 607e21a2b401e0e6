// Stand-in of BifrostHostInfo from the vendor's Bifrost transport library.
package com.alipay.android.iot.iotsdk.transport.bifrost.api;

/**
 * A gateway or broker address as "host:port". The callers pass true with ports 443 and 8883 and
 * false with 80 and 1883, so tls is taken to mean a TLS connection. What the second argument means
 * is not known from the callers (they always pass ""); it is kept as given.
 */
public class BifrostHostInfo {

    private String hostPort;

    private String extra;

    private boolean tls;

    public BifrostHostInfo(String hostPort, String extra, boolean tls) {
        this.hostPort = hostPort;
        this.extra = extra;
        this.tls = tls;
    }
}
