/*
 * Plain outgoing-message holder; sessionId defaults to 0 and header to empty.
 */
package com.alipay.iot.sdk.xpconnect;

/**
 * 上行消息
 */

public class PublishRequest {

    String method;

    String body;

    long sessionId = 0;
    String header = "";
}
