// Stand-in of BifrostActivateInfo from the vendor's Bifrost transport library (RPC channel).
package com.alipay.android.iot.iotsdk.transport.bifrost.api;

/**
 * What an app passes to activate the RPC channel. Holds nothing yet.
 */
public class BifrostActivateInfo {
}
