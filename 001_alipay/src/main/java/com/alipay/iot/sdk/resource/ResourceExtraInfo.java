package com.alipay.iot.sdk.resource;

/**
 * One key/value pair of the extras sent with a resource query.
 */
public class ResourceExtraInfo {

    private String key;

    private String value;

    public ResourceExtraInfo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
