// Stand-in of the device's IPC side: the Java half of the stand-in native library
// libIoTSdkClientJni (jni/iot_sdk_client_jni.c). Each native method of the SDK is handed to the
// static method of the same name here, without its "native" prefix. Every call is recorded; IPC
// calls go to the handler registered for their topic, subscriptions are kept and pushed to, and
// inspect() calls the SDK's inspect upcall through the library.
package com.alipay.iot.device;

import com.alipay.iot.sdk.coll.Behavior;
import com.alipay.iot.sdk.coll.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IoTDeviceIpc {

    /**
     * Answers one IPC topic: the serialized request (or null) in, the serialized reply out.
     */
    public interface TopicHandler {
        byte[] onCall(byte[] request) throws Exception;
    }

    /**
     * Each recorded call: its name, then its arguments.
     */
    private static final List<List<Object>> sCalls = new CopyOnWriteArrayList<>();
    private static final Map<String, TopicHandler> sHandlers = new ConcurrentHashMap<>();
    private static final Map<String, Object> sSubscribers = new ConcurrentHashMap<>();

    private IoTDeviceIpc() {
    }

    static void reset() {
        sCalls.clear();
        sHandlers.clear();
        sSubscribers.clear();
    }

    /**
     * The device answers topic with handler from now on.
     */
    public static void handle(String topic, TopicHandler handler) {
        sHandlers.put(topic, handler);
    }

    /**
     * The arguments of each recorded call of that name, oldest first.
     */
    public static List<List<Object>> calls(String name) {
        List<List<Object>> found = new ArrayList<>();
        for (List<Object> call : sCalls) {
            if (call.get(0).equals(name)) {
                found.add(call.subList(1, call.size()));
            }
        }
        return found;
    }

    /**
     * Sends payload to the subscriber of topic; false when there is none.
     */
    public static boolean push(String topic, byte[] payload) {
        Object subscriber = sSubscribers.get(topic);
        if (subscriber == null) {
            return false;
        }
        nativePush(subscriber, topic, payload);
        return true;
    }

    /**
     * Asks the SDK's inspect callbacks for bizcode; "" or "all" asks every one.
     */
    public static void inspect(String bizcode) {
        nativeInspect(bizcode);
    }

    private static void record(String name, Object... args) {
        List<Object> call = new ArrayList<>();
        call.add(name);
        call.addAll(Arrays.asList(args));
        sCalls.add(call);
    }

    // APIManager
    static void initEnv(String configPath, String mspID, String profile, String clientInfo) {
        record("initEnv", configPath, mspID, profile, clientInfo);
    }

    static void initSdk(String isvId, String serialNumber) {
        record("initSdk", isvId, serialNumber);
    }

    static void uninitSdk() {
        record("uninitSdk");
    }

    static void mdapReport(String cate, String subtype, String msg) {
        record("mdapReport", cate, subtype, msg);
    }

    // Logger
    static void log(String tag, int level, String msg) {
        record("log", tag, level, msg);
    }

    // Collection
    static void writeData(int bizType, String subType, String eventId, String data) {
        record("writeData", bizType, subType, eventId, data);
    }

    static void writePairs(int bizType, String subType, String eventId, Pair[] data) {
        record("writePairs", bizType, subType, eventId, data);
    }

    static void writeTradeData(boolean success, int failType, String failDesc, int netType, int timeConsuming) {
        record("writeTradeData", success, failType, failDesc, netType, timeConsuming);
    }

    static void writeSpm(Behavior behavior) {
        record("writeSpm", behavior);
    }

    static int writeTransactionData(String tradeId, String qrCode, String couponToken, String barcode) {
        record("writeTransactionData", tradeId, qrCode, couponToken, barcode);
        return 0;
    }

    static int writeTransactionDataWithType(int dataType, String tradeId) {
        record("writeTransactionDataWithType", dataType, tradeId);
        return 0;
    }

    static int writeSecondaryTransactionData(String tradeId, String qrCode, String couponToken, String barcode) {
        record("writeSecondaryTransactionData", tradeId, qrCode, couponToken, barcode);
        return 0;
    }

    static int writeSecondaryTransactionDataWithType(int dataType, String tradeId) {
        record("writeSecondaryTransactionDataWithType", dataType, tradeId);
        return 0;
    }

    // InspectAPIImpl
    static void initInspect() {
        record("initInspect");
    }

    static void uninitInspect() {
        record("uninitInspect");
    }

    static void report(String bizcode, String inspectArg) {
        record("report", bizcode, inspectArg);
    }

    // IpcClientAPIImpl
    /**
     * The reply of the topic's handler; null when the device has no handler for it or the handler
     * fails, as a device without that service answers.
     */
    static byte[] rpcCall(String topic, byte[] request) {
        record("rpcCall", topic, request);
        return answer(topic, request);
    }

    static byte[] nanoIpcCall(String topic, byte[] request, int timeout) {
        record("nanoIpcCall", topic, request, timeout);
        return answer(topic, request);
    }

    private static byte[] answer(String topic, byte[] request) {
        TopicHandler handler = sHandlers.get(topic);
        try {
            return handler == null ? null : handler.onCall(request);
        } catch (Exception e) {
            return null;
        }
    }

    static boolean subscribeIpcMsg(String topic, Object callback) {
        record("subscribeIpcMsg", topic);
        sSubscribers.put(topic, callback);
        return true;
    }

    static void unsubscribeIpcMsg(String topic) {
        record("unsubscribeIpcMsg", topic);
        sSubscribers.remove(topic);
    }

    // Implemented by the library: calls callback.onRecvSubscribeIpcMsg(topic, payload), and
    // InspectAPIImpl.callbackFromNative(bizcode).
    private static native void nativePush(Object callback, String topic, byte[] payload);

    private static native void nativeInspect(String bizcode);
}
