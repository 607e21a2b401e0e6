package com.alipay.iot.sdk.ipc;

import com.alipay.iot.sdk.IoTAPI;
import com.google.protobuf.GeneratedMessageV3;

import java.lang.reflect.InvocationTargetException;

/**
 * Protobuf calls and subscriptions on the service's IPC topics. A reply is parsed into rspCls;
 * null means no reply.
 */
public interface IpcClientAPI extends IoTAPI {
    GeneratedMessageV3 IpcCallWithPb(String topic, GeneratedMessageV3 reqObj, Class<? extends GeneratedMessageV3> rspCls)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException;

    GeneratedMessageV3 NanoIpcCallWithPb(String topic, GeneratedMessageV3 reqObj, Class<? extends GeneratedMessageV3> rspCls, int waitMsTime)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException;

    boolean SubscribeIpcMsg(String topic, IpcSubscribeCallback callBack, Class<? extends GeneratedMessageV3> rspCls);

    void UnsubscribeIpcMsg(String topic);
}
