package com.alipay.iot.bpaas.api.log;

import java.io.PrintWriter;
import java.io.StringWriter;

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
        return warn(tag, stackTrace(e));
    }

    public int w(String tag, String msg, Throwable e) {
        return warn(tag, msg + '\n' + stackTrace(e));
    }

    public int e(String tag, String msg) {
        return error(tag, msg);
    }

    public int e(String tag, Throwable e) {
        return error(tag, stackTrace(e));
    }

    public int e(String tag, String msg, Throwable e) {
        return error(tag, msg + '\n' + stackTrace(e));
    }

    private static String stackTrace(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
