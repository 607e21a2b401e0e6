// Stand-in of BifrostLogCatCallback from the vendor's Bifrost transport library.
package com.alipay.android.iot.iotsdk.transport.bifrost.api;

/**
 * Receives the library's log lines.
 */
public interface BifrostLogCatCallback {
    void verbose(String tag, String message);

    void debug(String tag, String message);

    void info(String tag, String message);

    void warn(String tag, String message);

    void error(String tag, String message);

    void fatal(String tag, String message);
}
