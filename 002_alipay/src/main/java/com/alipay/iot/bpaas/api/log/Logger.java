package com.alipay.iot.bpaas.api.log;

/**
 * Log sink behind {@link Log}. An app sets its own with BPaaSApi.setLogger; the Throwable forms
 * append the stack trace to the message and go to warn or error.
 */
public abstract class Logger {

    public abstract int verbose(String tag, String msg);

    public abstract int debug(String tag, String msg);

    public abstract int info(String tag, String msg);

    public abstract int warn(String tag, String msg);

    public abstract int error(String tag, String msg);

    public int v(String tag, String msg) {
        return verbose(tag, msg);
    }

    public int d(String tag, String msg) {
        return debug(tag, msg);
    }

    public int i(String tag, String msg) {
        return info(tag, msg);
    }

    public int w(String tag, String msg) {
        return warn(tag, msg);
    }

    public int w(String tag, Throwable e) {
        return warn(tag, android.util.Log.getStackTraceString(e));
    }

    public int w(String tag, String msg, Throwable e) {
        return warn(tag, msg + '\n' + android.util.Log.getStackTraceString(e));
    }

    public int e(String tag, String msg) {
        return error(tag, msg);
    }

    public int e(String tag, Throwable e) {
        return error(tag, android.util.Log.getStackTraceString(e));
    }

    public int e(String tag, String msg, Throwable e) {
        return error(tag, msg + '\n' + android.util.Log.getStackTraceString(e));
    }
}
