/*
 * Converts between Map, Bundle and fastjson JSONObject, and builds session ids and the per-event
 * log switch. map2Bundle walks the map recursively and turns nested maps into nested Bundles.
 * bundle2Map copies one level only, while bundle2Json recurses into nested Bundles. All methods
 * are static and keep no state.
 */
package com.alipay.iot.bpaas.api.utils;

import android.os.Bundle;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;
import com.alipay.iot.bpaas.api.BPaaSApi;
import com.alipay.iot.bpaas.api.log.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BPaaSUtils {

    private static final String TAG = "BPaaSUtils";

    /**
     * Never null. A nested Map becomes a nested Bundle. Values a Bundle cannot carry across a
     * binder, such as the booth's ViewGroup, are left out.
     */
    public static Bundle map2Bundle(Map<String, Object> map) {
        return toBundle(map);
    }

    /**
     * Both map2Bundle and its own recursion land here; a null map gives an empty Bundle, not null.
     */
    private static Bundle toBundle(Map<?, ?> map) {
        Bundle bundle = new Bundle();
        if (map == null) {
            return bundle;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys of any type become strings, so an Integer key 1 and a String key "1" share one
            // Bundle key, and whichever the iteration reaches later wins.
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            // A null value is still stored, as a null String, so containsKey stays true for that
            // key.
            if (value == null) {
                bundle.putString(key, null);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else if (value instanceof Short) {
                bundle.putShort(key, (Short) value);
            } else if (value instanceof Byte) {
                bundle.putByte(key, (Byte) value);
            } else if (value instanceof Character) {
                bundle.putChar(key, (Character) value);
            } else if (value instanceof Bundle) {
                bundle.putBundle(key, (Bundle) value);
            } else if (value instanceof Parcelable) {
                bundle.putParcelable(key, (Parcelable) value);
            } else if (value instanceof CharSequence) {
                bundle.putCharSequence(key, (CharSequence) value);
            } else if (value instanceof Map) {
                bundle.putBundle(key, toBundle((Map<?, ?>) value));
            } else if (value instanceof Serializable) {
                bundle.putSerializable(key, (Serializable) value);
            } else {
                // Anything else is dropped with a warning instead of failing the whole conversion.
                Log.w(TAG, "map2Bundle skip key=" + key + ", type=" + value.getClass().getName());
            }
        }
        return bundle;
    }

    /**
     * Never null; a null bundle gives an empty map. Values are taken as they are.
     */
    public static Map<String, Object> bundle2Map(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        if (bundle == null) {
            return map;
        }
        for (String key : bundle.keySet()) {
            // Nested Bundles stay Bundles here, unlike in bundle2Json.
            map.put(key, bundle.get(key));
        }
        return map;
    }

    /**
     * Null for a null bundle. A nested Bundle becomes a nested JSONObject.
     */
    public static JSONObject bundle2Json(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // A Bundle nested two deep becomes a JSONObject nested two deep; other values, arrays
            // included, go in unchanged.
            if (value instanceof Bundle) {
                value = bundle2Json((Bundle) value);
            }
            json.put(key, value);
        }
        return json;
    }

    /**
     * A new id for each start, e.g. "appId_serviceCode_3f2a...".
     */
    public static String sessionId(String appId, String serviceCode) {
        // The UUID's dashes are stripped, so the suffix is 32 hex characters after the second
        // underscore.
        return appId + "_" + serviceCode + "_" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Events marked high-frequency (BPaaSApi.KEY_IS_HIGH_FREQUENCY_ON_EVENT) are not logged one by
     * one.
     */
    public static boolean isPrintLog(Bundle bundle) {
        // A null bundle, or one without the flag, is logged; only an explicit true suppresses the
        // log.
        return bundle == null || !bundle.getBoolean(BPaaSApi.KEY_IS_HIGH_FREQUENCY_ON_EVENT, false);
    }
}
