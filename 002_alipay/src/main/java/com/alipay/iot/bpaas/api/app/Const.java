/*
 * Groups string constants in an interface, so each field is implicitly public static final. It
 * holds a package name, a service action, double-underscore-wrapped keys, plain method names and a
 * colon separator.
 */
package com.alipay.iot.bpaas.api.app;

public interface Const {
    String BPAAS_PACKAGE_SDK = "com.alipay.zoloz.smile";
    String ACTION_BPAAS_SERVICE = "com.alipay.iot.bpaas.api.BPaaSService2";

    String KEY_TYPE = "__type__";
    String KEY_TOPIC = "__topic__";

    String KEY_DATA = "__data__";

    String KEY_EXTRA = "__extra__";
    String KEY_RECEIVER = "__receiver__";

    String KEY_METHOD = "__method__";
    String KEY_APP_ID = "__appId__";
    String METHOD_INIT = "init";
    String METHOD_CONNECT = "connect";

    String METHOD_START_SERVICE = "startService";
    String METHOD_STOP_SERVICE = "stopService";
    String METHOD_SUBSCRIBE = "subscribe";
    String RULE_SPLIT = ":";
}
