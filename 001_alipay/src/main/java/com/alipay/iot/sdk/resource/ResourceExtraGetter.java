package com.alipay.iot.sdk.resource;

import android.os.Bundle;

/**
 * Supplies the extras sent with each resource query. Only String values are sent.
 */
public interface ResourceExtraGetter {
    Bundle getExtras();
}
