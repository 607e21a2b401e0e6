package com.alipay.iot.sdk.resource;

import android.os.Bundle;

/**
 * A resource asked for by identify and version. The extras Bundle is sent with the query; only
 * String values are sent.
 */
public class ResourceRequestInfo {

    public String identify;

    public String version;

    private Bundle resourceExtra;

    public Bundle getResourceExtra() {
        return resourceExtra;
    }

    public void setResourceExtra(Bundle resourceExtra) {
        this.resourceExtra = resourceExtra;
    }
}
