/*
 * Holds the three strings XPConnectImpl parses from each received message.
 */
package com.alipay.iot.sdk.xpconnect;

/**
 * 下行消息
 */

public class DownMessage {
    String method;
    String body;
    String evertything;
}
