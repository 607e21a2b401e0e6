package com.alipay.iot.sdk.coll;

/**
 * One key and value of a collected event. The native writer reads the two fields directly.
 */
public class Pair {
    public String key;
    public String value;
}
