package com.alipay.zoloz.smile2pay.internal;

import android.os.Bundle;
import android.os.Parcelable;

import com.alipay.iot.bpaas.api.utils.BPaaSUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * Map and Bundle conversions for the binder calls that carry a Bundle.
 */
public final class Converter {

    private Converter() {
    }

    /**
     * null gives null. The result is a new HashMap, so callers may change it.
     */
    public static Map<String, Object> bundleToMap(Bundle bundle) {
        return null == bundle ? null : BPaaSUtils.bundle2Map(bundle);
    }

    /**
     * null gives null. A Bundle keeps the value object itself, so getInt, getString and the like
     * read back what putSerializable stored. Values that are neither Parcelable nor Serializable
     * go in as their toString().
     */
    public static Bundle mapToBundle(Map<String, Object> map) {
        if (null == map) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Parcelable) {
                bundle.putParcelable(entry.getKey(), (Parcelable) value);
            } else if (value instanceof Serializable) {
                bundle.putSerializable(entry.getKey(), (Serializable) value);
            } else {
                bundle.putString(entry.getKey(), null == value ? null : value.toString());
            }
        }
        return bundle;
    }
}
