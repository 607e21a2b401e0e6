/*
 * Bridges a native inspect library to Java. registerCallback starts the native side on first use
 * and records one callback per business code, report turns a bean's fields into a caret-separated
 * string for native code, and native code calls callbackFromNative to notify one or all registered
 * callbacks. The callback map and the init flag are static, so every instance shares them, and
 * they are changed under the class lock. finallize stops the native side and resets the flag but
 * leaves the callbacks registered.
 */
package com.alipay.iot.sdk.inspect;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * @brief Inspect C库java封装
 */
public class InspectAPIImpl implements InspectAPI {
    private static final String TAG = InspectAPIImpl.class.getSimpleName();
    /**
     * Each bizcode holds one callback; registering the same bizcode again replaces it.
     */
    private static Map<String, InspectCallback> callbackMap = new HashMap<>();
    private static boolean inited = false;

    @Override
    public void initialize(Context context, String isvId) {
    }

    @Override
    public void finallize() {
        synchronized(InspectAPIImpl.class) {
            nativeUninitInspect();
            // The next registration initialises native inspect again.
            inited = false;
        }
    }

    @Override
    public void registerCallback(String bizcode, InspectCallback callback) {
        synchronized(InspectAPIImpl.class) {
            if(!inited) {
                nativeInitInspect();
                inited = true;
            }

            callbackMap.put(bizcode, callback);
        }
    }

    @Override
    public void report(String bizcode, Object bean) {
        StringBuilder params = new StringBuilder();
        // Only fields declared on the bean's own class are read, not inherited ones, private ones
        // included.
        Field[] fields = bean.getClass().getDeclaredFields();
        for (Field field: fields) {
            try {
                if (field.getName().contains("$change")||field.getName().contains("serialVersionUID")){
                    continue;
                }
                field.setAccessible(true);
                // Builds "name=value^" per field. A field holding null is skipped.
                Object value = field.get(bean);
                if (value == null) {
                    continue;
                }
                // E.g. a bean with id = 7 and name = "x" yields "id=7^name=x^", which is trimmed
                // to "id=7^name=x" below; the field order follows getDeclaredFields, which Java
                // does not fix.
                params.append(field.getName() + "=" + value.toString() + "^");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // If every field was null or skipped, nothing is sent to native code; otherwise the
        // trailing caret is dropped.
        if(params.length() > 0) {
            String inspectArg = params.substring(0, params.length() - 1);
            nativeReport(bizcode, inspectArg);
        }

    }

    // Called from native code; an empty bizcode or "all" notifies every registered callback
    static void callbackFromNative(String bizcode) {
        synchronized(InspectAPIImpl.class) {
            if(bizcode.isEmpty() || bizcode.equals("all")) {
                // Callbacks run while the class lock is held. A callback that registers a new
                // bizcode during this loop would modify the map mid-iteration and throw
                // ConcurrentModificationException.
                for(Map.Entry<String, InspectCallback> entry : callbackMap.entrySet()) {
                    entry.getValue().onInspectCallback(entry.getKey());
                }
            } else {
                InspectCallback callback = callbackMap.get(bizcode);
                if(callback != null) {
                    callback.onInspectCallback(bizcode);
                }
            }
        }
    }

    // native methods
    private static native void nativeInitInspect();
    private static native void nativeUninitInspect();
    private static native void nativeReport(String bizcode, String inspectArg);

}
