/*
 * Stand-in of the SDK's native library libIoTSdkClientJni, the client side of the device's IPC.
 * Each of the 20 native methods that APIManager, Logger, Collection, InspectAPIImpl and
 * IpcClientAPIImpl declare hands its call, with its arguments, to the static method of the same
 * name without the "native" prefix in com.alipay.iot.device.IoTDeviceIpc, the Java side of the
 * stand-in device, and returns its answer. Two methods of that class come back here: nativePush
 * delivers a message to a subscription callback, nativeInspect calls the SDK's inspect upcall.
 */
#include <jni.h>

#define DEVICE "com/alipay/iot/device/IoTDeviceIpc"

/* FindClass from a native method uses the class loader of the class that declared it. */
static jmethodID device_method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, DEVICE);
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

/* Hands the call on; where the class or method is missing, a value method answers fallback. */
#define HAND_ON(name, sig, ...) \
    jclass cls; \
    jmethodID m = device_method(env, &cls, name, sig); \
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, ##__VA_ARGS__)

#define HAND_ON_RETURN(type, fallback, name, sig, ...) \
    jclass cls; \
    jmethodID m = device_method(env, &cls, name, sig); \
    return m == NULL ? fallback : (*env)->CallStatic##type##Method(env, cls, m, ##__VA_ARGS__)

/* APIManager */
JNIEXPORT void JNICALL Java_com_alipay_iot_sdk_APIManager_nativeInitEnv(JNIEnv *env, jobject self,
        jstring configPath, jstring mspID, jstring profile, jstring clientInfo)
{
    HAND_ON("initEnv",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
            configPath, mspID, profile, clientInfo);
}

JNIEXPORT void JNICALL Java_com_alipay_iot_sdk_APIManager_nativeInitSdk(JNIEnv *env, jobject self,
        jstring isvId, jstring serialNumber)
{
    HAND_ON("initSdk", "(Ljava/lang/String;Ljava/lang/String;)V", isvId, serialNumber);
}

JNIEXPORT void JNICALL Java_com_alipay_iot_sdk_APIManager_nativeUninitSdk(JNIEnv *env, jobject self)
{
    HAND_ON("uninitSdk", "()V");
}

JNIEXPORT void JNICALL Java_com_alipay_iot_sdk_APIManager_nativeMdapReport(JNIEnv *env, jobject self,
        jstring cate, jstring subtype, jstring msg)
{
    HAND_ON("mdapReport",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", cate, subtype, msg);
}

/* Logger */
JNIEXPORT void JNICALL Java_com_alipay_iot_sdk_log_Logger_nativeLog(JNIEnv *env, jclass self,
        jstring tag, jint level, jstring msg)
{
    HAND_ON("log", "(Ljava/lang/String;ILjava/lang/String;)V", tag, level, msg);
}

/* Collection */
JNIEXPORT void JNICALL Java_com_alipay_iot_sdk_coll_Collection_nativeWriteData(JNIEnv *env, jclass self,
        jint bizType, jstring subType, jstring eventId, jstring data)
{
    HAND_ON("writeData",
            "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", bizType, subType, eventId, data);
}

JNIEXPORT void JNICALL Java_com_alipay_iot_sdk_coll_Collection_nativeWritePairs(JNIEnv *env, jclass self,
        jint bizType, jstring subType, jstring eventId, jobjectArray data)
{
    HAND_ON("writePairs",
            "(ILjava/lang/String;Ljava/lang/String;[Lcom/alipay/iot/sdk/coll/Pair;)V",
            bizType, subType, eventId, data);
}

JNIEXPORT void JNICALL Java_com_alipay_iot_sdk_coll_Collection_nativeWriteTradeData(JNIEnv *env, jclass self,
        jboolean success, jint failType, jstring failDesc, jint netType, jint timeConsuming)
{
    HAND_ON("writeTradeData", "(ZILjava/lang/String;II)V",
            success, failType, failDesc, netType, timeConsuming);
}

JNIEXPORT void JNICALL Java_com_alipay_iot_sdk_coll_Collection_nativeWriteSpm(JNIEnv *env, jclass self,
        jobject behavior)
{
    HAND_ON("writeSpm", "(Lcom/alipay/iot/sdk/coll/Behavior;)V", behavior);
}

JNIEXPORT jint JNICALL Java_com_alipay_iot_sdk_coll_Collection_nativeWriteTransactionData(JNIEnv *env, jclass self,
        jstring tradeId, jstring qrCode, jstring couponToken, jstring barcode)
{
    HAND_ON_RETURN(Int, -1, "writeTransactionData",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I",
            tradeId, qrCode, couponToken, barcode);
}

JNIEXPORT jint JNICALL Java_com_alipay_iot_sdk_coll_Collection_nativeWriteTransactionDataWithType(JNIEnv *env,
        jclass self, jint dataType, jstring tradeId)
{
    HAND_ON_RETURN(Int, -1, "writeTransactionDataWithType", "(ILjava/lang/String;)I", dataType, tradeId);
}

JNIEXPORT jint JNICALL Java_com_alipay_iot_sdk_coll_Collection_nativeWriteSecondaryTransactionData(JNIEnv *env,
        jclass self, jstring tradeId, jstring qrCode, jstring couponToken, jstring barcode)
{
    HAND_ON_RETURN(Int, -1, "writeSecondaryTransactionData",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I",
            tradeId, qrCode, couponToken, barcode);
}

JNIEXPORT jint JNICALL Java_com_alipay_iot_sdk_coll_Collection_nativeWriteSecondaryTransactionDataWithType(
        JNIEnv *env, jclass self, jint dataType, jstring tradeId)
{
    HAND_ON_RETURN(Int, -1, "writeSecondaryTransactionDataWithType", "(ILjava/lang/String;)I", dataType, tradeId);
}

/* InspectAPIImpl */
JNIEXPORT void JNICALL Java_com_alipay_iot_sdk_inspect_InspectAPIImpl_nativeInitInspect(JNIEnv *env, jclass self)
{
    HAND_ON("initInspect", "()V");
}

JNIEXPORT void JNICALL Java_com_alipay_iot_sdk_inspect_InspectAPIImpl_nativeUninitInspect(JNIEnv *env, jclass self)
{
    HAND_ON("uninitInspect", "()V");
}

JNIEXPORT void JNICALL Java_com_alipay_iot_sdk_inspect_InspectAPIImpl_nativeReport(JNIEnv *env, jclass self,
        jstring bizcode, jstring inspectArg)
{
    HAND_ON("report", "(Ljava/lang/String;Ljava/lang/String;)V", bizcode, inspectArg);
}

/* IpcClientAPIImpl */
JNIEXPORT jbyteArray JNICALL Java_com_alipay_iot_sdk_ipc_IpcClientAPIImpl_nativeRpcCall(JNIEnv *env, jobject self,
        jstring topic, jbyteArray request)
{
    HAND_ON_RETURN(Object, NULL, "rpcCall", "(Ljava/lang/String;[B)[B", topic, request);
}

JNIEXPORT jbyteArray JNICALL Java_com_alipay_iot_sdk_ipc_IpcClientAPIImpl_nativeNanoIpcCall(JNIEnv *env,
        jobject self, jstring topic, jbyteArray request, jint timeout)
{
    HAND_ON_RETURN(Object, NULL, "nanoIpcCall", "(Ljava/lang/String;[BI)[B", topic, request, timeout);
}

JNIEXPORT jboolean JNICALL Java_com_alipay_iot_sdk_ipc_IpcClientAPIImpl_nativeSubscribeIpcMsg(JNIEnv *env,
        jobject self, jstring topic, jobject callback)
{
    HAND_ON_RETURN(Boolean, JNI_FALSE, "subscribeIpcMsg", "(Ljava/lang/String;Ljava/lang/Object;)Z", topic, callback);
}

JNIEXPORT void JNICALL Java_com_alipay_iot_sdk_ipc_IpcClientAPIImpl_nativeUnsubscribeIpcMsg(JNIEnv *env,
        jobject self, jstring topic)
{
    HAND_ON("unsubscribeIpcMsg", "(Ljava/lang/String;)V", topic);
}

/* The device's side: a message for a subscription, and the inspect upcall. */
JNIEXPORT void JNICALL Java_com_alipay_iot_device_IoTDeviceIpc_nativePush(JNIEnv *env, jclass self,
        jobject callback, jstring topic, jbyteArray payload)
{
    jclass cls = (*env)->GetObjectClass(env, callback);
    jmethodID m = (*env)->GetMethodID(env, cls, "onRecvSubscribeIpcMsg", "(Ljava/lang/String;[B)V");
    if (m != NULL) {
        (*env)->CallVoidMethod(env, callback, m, topic, payload);
    }
}

JNIEXPORT void JNICALL Java_com_alipay_iot_device_IoTDeviceIpc_nativeInspect(JNIEnv *env, jclass self,
        jstring bizcode)
{
    jclass cls = (*env)->FindClass(env, "com/alipay/iot/sdk/inspect/InspectAPIImpl");
    jmethodID m = cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, "callbackFromNative",
            "(Ljava/lang/String;)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, bizcode);
    }
}
