/*
 * Static logging front end that forwards every call to one replaceable Logger held in a static
 * field. Overloads without a tag use the fixed tag, and overloads with a tag get the prefix put in
 * front of it. The default target is a nested Android-backed logger that writes through
 * android.util.Log and puts the current thread's name before each message.
 */
package com.alipay.iot.bpaas.api.log;

/**
 * BpassSDK输出日志类
 *
 * 日志Tag前缀为BpaaS_
 */
public final class Log {

    /**
     * Put in front of caller tags, so a call with tag "Net" is logged under "BpaaS_Net".
     */
    private static final String TAG_PREFIX = "BpaaS_";

    /**
     * Used as is by the overloads that take no tag; it gets no prefix.
     */
    private static final String TAG = "BpaaS";

    private Log() {
    }

    /**
     * Single target shared by every static method here; it starts as the Android-backed logger
     * until setLogger replaces it.
     */
    private static Logger sTargetLogger = new AndroidLogger();

    /**
     * Takes effect for all later calls from any class; passing null makes each later log call
     * throw a NullPointerException.
     */
    public static void setLogger(Logger logger) {
        sTargetLogger = logger;
    }

    public static void v(String msg) {
        sTargetLogger.v(TAG, msg);
    }

    public static void v(String tag, String msg) {
        sTargetLogger.v(TAG_PREFIX + tag, msg);
    }

    public static void d(String msg) {
        sTargetLogger.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        sTargetLogger.d(TAG_PREFIX + tag, msg);
    }

    public static void i(String msg) {
        sTargetLogger.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        sTargetLogger.i(TAG_PREFIX + tag, msg);
    }

    public static void w(String msg) {
        sTargetLogger.w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        sTargetLogger.w(TAG_PREFIX + tag, msg);
    }

    public static void w(Throwable e) {
        sTargetLogger.w(TAG, e);
    }

    public static void w(String tag, Throwable e) {
        sTargetLogger.w(TAG_PREFIX + tag, e);
    }

    public static void w(String tag, String msg, Throwable e) {
        sTargetLogger.w(TAG_PREFIX + tag, msg, e);
    }

    public static void e(String msg) {
        sTargetLogger.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        sTargetLogger.e(TAG_PREFIX + tag, msg);
    }

    public static void e(Throwable e) {
        sTargetLogger.e(TAG, e);
    }

    public static void e(String tag, Throwable e) {
        sTargetLogger.e(TAG_PREFIX + tag, e);
    }

    public static void e(String tag, String msg, Throwable e) {
        sTargetLogger.e(TAG_PREFIX + tag, msg, e);
    }

    // Logger实现类，支持在调用过程中输出当前线程打印日志，并且打印在哪个线程
    private static final class AndroidLogger extends Logger {

        @Override
        public int verbose(String tag, String msg) {
            // Logging "started" on the main thread writes "[main]: started"; the return value is
            // whatever android.util.Log gives back.
            return android.util.Log.v(tag, "[" + Thread.currentThread().getName() + "]: " + msg);
        }

        @Override
        public int debug(String tag, String msg) {
            return android.util.Log.d(tag, "[" + Thread.currentThread().getName() + "]: " + msg);
        }

        @Override
        public int info(String tag, String msg) {
            return android.util.Log.i(tag, "[" + Thread.currentThread().getName() + "]: " + msg);
        }

        @Override
        public int warn(String tag, String msg) {
            return android.util.Log.w(tag, "[" + Thread.currentThread().getName() + "]: " + msg);
        }

        @Override
        public int error(String tag, String msg) {
            return android.util.Log.e(tag, "[" + Thread.currentThread().getName() + "]: " + msg);
        }
    }
}
