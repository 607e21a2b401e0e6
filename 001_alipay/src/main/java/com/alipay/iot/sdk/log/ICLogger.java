package com.alipay.iot.sdk.log;

/**
 * An app's own logger; once set with Logger.setICLogger, every Logger call goes here instead of
 * the native log.
 */
public interface ICLogger {
    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);
}
