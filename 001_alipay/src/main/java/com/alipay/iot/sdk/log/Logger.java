/*
 * Routes log calls either to a pluggable ICLogger, once one is set with setICLogger, or else to a
 * native log function that takes the level as an integer. That integer is the ordinal of LogLevel,
 * so the enum order is part of the contract with native code: VBS is 0, DBG 1, INF 2, WRN 3, ERR
 * 4, FTL 5. The logger reference is a static field shared by all callers, read and written without
 * synchronization.
 */
package com.alipay.iot.sdk.log;

import com.alipay.iot.sdk.internal.annotation.IoTTargetApi;

public class Logger {

    /**
     * Reordering or inserting constants shifts every ordinal handed to nativeLog.
     */
    enum LogLevel {
        LOC_LOG_LVL_VBS, LOC_LOG_LVL_DBG, LOC_LOG_LVL_INF, LOC_LOG_LVL_WRN, LOC_LOG_LVL_ERR, LOC_LOG_LVL_FTL
    }

   private static ICLogger mICLogger = null;

    @IoTTargetApi(minServiceVersion = "2.2.3")
    public static void v(String tag, String msg) {
        if (mICLogger == null) {
            nativeLog(tag, LogLevel.LOC_LOG_LVL_VBS.ordinal(), msg);
        } else {
            mICLogger.v(tag, msg);
        }
    }

    @IoTTargetApi(minServiceVersion = "2.2.3")
    public static void d(String tag, String msg) {
        if (mICLogger == null) {
            nativeLog(tag, LogLevel.LOC_LOG_LVL_DBG.ordinal(), msg);
        } else {
            mICLogger.d(tag, msg);
        }
    }

    @IoTTargetApi(minServiceVersion = "2.2.3")
    public static void i(String tag, String msg) {
        if (mICLogger == null) {
            nativeLog(tag, LogLevel.LOC_LOG_LVL_INF.ordinal(), msg);
        } else {
            mICLogger.i(tag, msg);
        }
    }

    @IoTTargetApi(minServiceVersion = "2.2.3")
    public static void w(String tag, String msg) {
        if (mICLogger == null) {
            nativeLog(tag, LogLevel.LOC_LOG_LVL_WRN.ordinal(), msg);
        } else {
            mICLogger.w(tag, msg);
        }
    }

    @IoTTargetApi(minServiceVersion = "2.2.3")
    public static void e(String tag, String msg) {
        if (mICLogger == null) {
            nativeLog(tag, LogLevel.LOC_LOG_LVL_ERR.ordinal(), msg);
        } else {
            mICLogger.e(tag, msg);
        }
    }

    @IoTTargetApi(minServiceVersion = "2.2.3")
    public static void f(String tag, String msg) {
        if (mICLogger == null) {
            nativeLog(tag, LogLevel.LOC_LOG_LVL_FTL.ordinal(), msg);
        } else {
            mICLogger.e(tag, msg);
        }
    }

    /**
     * Passing null sends later calls back to the native path.
     */
    public static void setICLogger(ICLogger iclogger) {
        mICLogger = iclogger;
    }

    private native static void nativeLog(String tag, int level, String msg);
}
