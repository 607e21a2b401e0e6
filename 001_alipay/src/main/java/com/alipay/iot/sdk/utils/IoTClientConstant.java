/*
 * Holds fixed Android package names, filesystem paths, system property keys and factory parameter
 * keys shared across the SDK. The service package and its bind action are the same string.
 * DeviceManager reads ALIPAY_IOT_SYSTEM_BUILD_VERSION as its first source for the build version.
 */
package com.alipay.iot.sdk.utils;

public class IoTClientConstant {

    // ANDROID 服务包
    public static final String SDK_ANDROID_SERVICE_PACKAGE = "com.alipay.iot.service";
    // ANDROID 服务Action
    public static final String SDK_ANDROID_SERVICE_ACTION = "com.alipay.iot.service";
    // ANDROID MASTER 包
    public static final String SDK_ANDROID_MASTER_PACKAGE = "com.alipay.iot.master";
    // ANDROID PROFILE 包
    public static final String SDK_ANDROID_PROFILE_PACKAGE = "com.alipay.iot.profile";

    // 运行时环境文件目录
    public static final String SDK_STORAGE_ROOT = "/alipay/iotsdk";
    // 来自Factory的profile系统属性
    public static final String FACTORY_PARAM_SYSPROP_KEY = "ro.product.alipay.profile";
    // 系统构建版本属性
    public static final String ALIPAY_IOT_SYSTEM_BUILD_VERSION = "ro.alipayiot.build.version";

    // 来自Factory的参数
    public static final String FACTORY_PARAM_NATIVE_PK_KEY = "DT";
    // spId值
    public static final String FACTORY_PARAM_NATIVE_SPID_KEY = "SUPPLIERID";
    // ITEMID值
    public static final String FACTORY_PARAM_NATIVE_ITEM_KEY = "ITEMID";
    // BizId的值
    public static final String FACTORY_PARAM_NATIVE_BIZID_KEY = "BIZID";

    /**
     * Factory parameter keys for the supplier and item display names, next to the SUPPLIERID and
     * ITEMID keys above.
     */
    public static final String FACTORY_PARAM_NATIVE_SUPPLIERNAME_KEY = "SUPPLIERNAME";
    public static final String FACTORY_PARAM_NATIVE_ITEMNAME_KEY = "ITEMNAME";

    // 运行时文件目录
    public static final String RUNTIME_PATH = SDK_STORAGE_ROOT + "/runtime/";
    // profile文件名
    public static final String PROFILE_FILE = "profile.dat";

    /**
     * Together with SYSTEM_PRIV_APP_PATH, these are the two system install directories. Both end
     * in a slash so a file name can be appended directly.
     */
    public static final String SYSTEM_APP_PATH = "/system/app/";
    // 系统特权应用目录
    public static final String SYSTEM_PRIV_APP_PATH = "/system/priv-app/";

    public static final String CONTENT_PROFILE_URI = "content://" + SDK_ANDROID_PROFILE_PACKAGE;

    // 该版本开始，才支持严格校验
    public static final String STRICT_DETECTION_VERSION = "2.3.3";
}
