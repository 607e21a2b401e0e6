/*
 * Holds the shared string and integer constants for the launcher, master and worker side: package
 * names, intent action names, provider authorities, binder codes and permission names. Several
 * values are built by joining a package prefix to a suffix, so changing a prefix also changes
 * every action or authority derived from it.
 */
package com.alipay.iot;

public class Constants {

    /* ---------master worker 侧 ---------*/
    public static final String ALIPAY_LAUNCHER_PACKAGE = "com.alipay.iot.launcher";

    public static final String ALIPAY_XPAAS_PACKAGE = "com.alipay.iot.xpaas";

    /** MASTER PROCESS */
    public static final String MASTER_MONITOR_PACKAGE = "com.alipay.iot.master";
    /**
     * Resolves to the master package followed by ".monitor", so this action always sits under the
     * same prefix as MASTER_MONITOR_PACKAGE.
     */
    public static final String MASTER_MONITOR_ACTION = MASTER_MONITOR_PACKAGE + ".monitor";
    /** worker service */
    public static final String MASTER_WORKER_PACKAGE = "com.alipay.iot.master";
    /**
     * Shares the master package with the monitor constant, so the worker action differs from the
     * monitor action only in its ".worker" suffix.
     */
    public static final String MASTER_WORKER_ACTION = MASTER_WORKER_PACKAGE + ".worker";

    /** 告知master可以启动worker了 */
    public static final String MASTER_WORKER_RECEIVE_APP_RUN_ACTION = MASTER_MONITOR_PACKAGE +
            ".APP_BOOT_COMPLETED";

    public static final String SERVICE_PACKAGE = "com.alipay.iot.service";

    /**
     * Uses the service package string itself as the action name, so binding by action and
     * filtering by package rely on the same value.
     */
    public static final String SERVICE_ACTION = SERVICE_PACKAGE;

    /* ---------master worker 侧 ---------*/
    public static final String MASTER_CONTENT_PROVIDER_AUTH = "com.alipay.iot.master" +
            ".MasterContentProvider";

    public static final String OLD_VERSION_SERVICE_NAME = "com.alipay.xdevicemanager.service" +
            ".XDeviceManagerService";

    /**
     * Path segment used with the master content provider authority above.
     */
    public static final String MASTER_CP_PATH_SLAVE = "slave";

    /**
     * Derived from MASTER_MONITOR_PACKAGE, so it tracks any change to that prefix.
     */
    public static final String MASTER_FILE_PROVIDER_AUTH = MASTER_MONITOR_PACKAGE +
            ".MasterFileProvider";

    /** binder相关 */
    public static final int ALIPAY_BINDER_APPDISTRIBUTION = 1000;
    /**
     * The binder codes in this group step by 10 from 1000; a new code must not reuse a value
     * already taken.
     */
    public static final int ALIPAY_BINDER_FOTA_MANAGER = 1010;
    public static final int ALIPAY_BINDER_RESOURCE_MANAGER = 1020;

    /**
     * Unlike the outer constants, these fields are static but not final, so they are read at run
     * time rather than inlined as compile-time constants.
     */
    public static class Permissions {
        public static String MONITOR_SERVICE_ACCESS_PERMISSION =
                "com.alipay.iot.permission.MONITOR_SERVICE_ACCESS";

        public static String WORKER_SERVICE_ACCESS_PERMISSION =
                "com.alipay.iot.permission.WORKER_SERVICE_ACCESS";

        // 当worker activate时，发送广播给master
        public static String MASTER_WORKER_SEND_RUN_COMPLETED_PERMISSION =
                "com.alipay.iot.permission.APP_BOOT_COMPLETED";
    }
    
}
