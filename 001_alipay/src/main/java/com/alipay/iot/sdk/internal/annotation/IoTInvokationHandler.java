package com.alipay.iot.sdk.internal.annotation;

import com.alipay.iot.sdk.utils.AlipayIoTLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * IoT API动态代理类
 *
 */
public class IoTInvokationHandler implements InvocationHandler {

    /**
     * Tag is the simple class name, so log lines read "IoTInvokationHandler".
     */
    private final static String TAG = IoTInvokationHandler.class.getSimpleName();

    private Object mTarget = null;

    public IoTInvokationHandler(Object target) {
        mTarget = target;
    }

    public Object getObject() {
        return mTarget;
    }

    /**
     * Logs the method and its IoTTargetApi annotation (null if absent), then forwards the call
     * unchanged to mTarget. What mTarget throws reaches the caller as thrown.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        AlipayIoTLogger.i(TAG, "Invoke before " + method
                + " with annotation : "
                + (method.getAnnotation(IoTTargetApi.class)));
        Object ret;
        try {
            ret = method.invoke(mTarget, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        AlipayIoTLogger.i(TAG, "Invoke end");
        return ret;
    }

}
