/*
 * Bridges protobuf messages to a native IPC layer. Each call turns the request message into bytes
 * and passes them, with a topic, to a native method. The reply bytes are rebuilt by reflectively
 * calling the static parseFrom(byte[]) of the supplied response class. A subscription wraps the
 * caller's callback in an internal callback that receives raw bytes from native code and parses
 * them the same way before passing them on. Failures inside the calls are caught and show up only
 * as a null reply or a false result.
 */
package com.alipay.iot.sdk.ipc;

import android.content.Context;

import com.google.protobuf.GeneratedMessageV3;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * initialize 与 finallize 均为空实现
 */

public class IpcClientAPIImpl implements IpcClientAPI {

    private final static String TAG = IpcClientAPIImpl.class.getSimpleName();

    /**
     * Native code calls this with the topic and the raw reply bytes; it is the callback type the
     * native subscribe method takes.
     */
    interface IpcSubscribeCallbackInternal {
        void onRecvSubscribeIpcMsg(String topic, byte[] rspBuf);
    }

    @Override
    public void initialize(Context context, String isvId) {
    }

    @Override
    public void finallize() {
    }

    @Override
    public GeneratedMessageV3 IpcCallWithPb(String topic, GeneratedMessageV3 reqObj, Class<? extends GeneratedMessageV3> rspCls) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // A null request is sent as a null buffer. The result stays null when native code returns
        // no bytes, when rspCls is null, or when parsing throws. rspCls is passed as the invoke
        // target, which Method.invoke ignores for a static method.
        GeneratedMessageV3 rspObj = null;
        try {
            byte[] reqBuf = reqObj != null ? reqObj.toByteArray() : null;
            byte[] rspBuf = nativeRpcCall(topic, reqBuf);
            if (rspBuf != null && rspCls != null) {
                Method methodObj = rspCls.getMethod("parseFrom", byte[].class);
                rspObj = (GeneratedMessageV3) methodObj.invoke(rspCls, rspBuf);
            }
        } catch (Exception e) {
        }
        return rspObj;
    }

    @Override
    public GeneratedMessageV3 NanoIpcCallWithPb(String topic, GeneratedMessageV3 reqObj, Class<? extends GeneratedMessageV3> rspCls, int waitMsTime) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        GeneratedMessageV3 rspObj = null;
        try {
            byte[] reqBuf = reqObj != null ? reqObj.toByteArray() : null;
            // waitMsTime goes to native code as its timeout argument; a reply paired with a null
            // rspCls fails in getMethod, and the catch leaves the result null.
            byte[] rspBuf = nativeNanoIpcCall(topic, reqBuf, waitMsTime);
            if (rspBuf != null) {
                Method methodObj = rspCls.getMethod("parseFrom", byte[].class);
                rspObj = (GeneratedMessageV3) methodObj.invoke(rspCls, rspBuf);
            }
        } catch (Exception e) {
        }

        return rspObj;
    }

    @Override
    public boolean SubscribeIpcMsg(String topic, final IpcSubscribeCallback callBack, final Class<? extends GeneratedMessageV3> rspCls) {
        // Invalid arguments are rejected here, before anything reaches native code.
        if (null == topic || topic.isEmpty() || null == callBack || null == rspCls) {
            return false;
        }

        boolean result = false;
        try {
            result = nativeSubscribeIpcMsg(topic, new IpcSubscribeCallbackInternal() {
                @Override
                public void onRecvSubscribeIpcMsg(String topic, byte[] rspBuf) {
                    // If no bytes arrive or parsing fails, the caller's callback still runs, with
                    // a null message.
                    GeneratedMessageV3 rspObj = null;
                    try {
                        if (rspBuf != null) {
                            Method methodObj = rspCls.getMethod("parseFrom", byte[].class);
                            rspObj = (GeneratedMessageV3) methodObj.invoke(rspCls, rspBuf);
                        }
                    } catch (Exception e) {
                    }

                    if (callBack != null) {
                        callBack.onRecvSubscribeIpcMsg(topic, rspObj);
                    }
                }
            });
        } catch (Exception e) {
        }

        // True only when the native subscribe reported success; an exception from it leaves false.
        return result;
    }

    @Override
    public void UnsubscribeIpcMsg(String topic) {
        nativeUnsubscribeIpcMsg(topic);
    }

    // native func definition
    private native byte[] nativeRpcCall(String topic, byte[] reqByte);

    private native byte[] nativeNanoIpcCall(String topic, byte[] reqByte,int timeout);

    private native boolean nativeSubscribeIpcMsg(String topic, IpcSubscribeCallbackInternal callback);

    private native void nativeUnsubscribeIpcMsg(String topic);

}
