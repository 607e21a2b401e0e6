/*
 * Implements SecurityAPI by building a protobuf request for each call, sending it by name through
 * the IPC client that APIManager holds, and unpacking one field of the reply. securitySign and
 * getRiskResult use IpcCallWithPb. The four face calls first pass hasSEApi, which reads the IoT
 * SDK version, and then use NanoIpcCallWithPb with one of two timeouts. The class keeps no state,
 * and initialize and finallize do nothing. Empty input, a null reply and the three reflection
 * exceptions are logged or dropped, and the caller gets null or an empty EdgeRiskResult instead.
 */
package com.alipay.iot.sdk.security;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.service.proto.SecurityPB;
import com.alipay.iot.util.SystemTools;
import com.google.protobuf.ByteString;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SecurityAPIImpl implements SecurityAPI {

    private static final String TAG = "SecurityAPI";
    /**
     * 8 * 60 * 1000 = 480000, which is 24 times the short timeout; only faceBlockEncrypt uses it.
     */
    private static final int NANO_IPC_CALL_LONG_TIMEOUT = 60 * 1000 * 8;
    /**
     * 20 * 1000 = 20000; faceSign, faceEncrypt and getFaceKID use it.
     */
    private static final int NANO_IPC_CALL_SHORT_TIMEOUT = 1000 * 20;


    /**
     * Nothing to set up: each call looks up the IPC client through the APIManager singleton when
     * it runs.
     */
    @Override
    public void initialize(Context context, String isvId) {

    }

    @Override
    public void finallize() {

    }

    /**
     * Null or empty param returns null with no IPC call; otherwise the rv string of the
     * security_ipc_sign reply comes back, or null if the reply is null.
     */
    @Override
    public String securitySign(String param) {
        SecurityPB.SecuritySignReq reqMsg;
        SecurityPB.SecuritySignRsp rspMsg;

        try {
            if(TextUtils.isEmpty(param)){
                return null;
            }
            reqMsg = SecurityPB.SecuritySignReq.newBuilder().setParam(param).build();
            rspMsg = (SecurityPB.SecuritySignRsp)APIManager.getInstance().getIpcClientAPI().IpcCallWithPb("security_ipc_sign", reqMsg, SecurityPB.SecuritySignRsp.class);
            if(rspMsg == null){
                return null;
            }
            Log.d(TAG, rspMsg.toString());
            return rspMsg.getRv();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a new EdgeRiskResult on every path, and fills it only when a reply arrives, so
     * callers always get an object, never null.
     */
    @Override
    public EdgeRiskResult getRiskResult(String uaName, Map<String, String> properties) {

        EdgeRiskResult edgeResult = new EdgeRiskResult();
        // check params
        if (TextUtils.isEmpty(uaName) || null == properties || 0 == properties.size()) {
            return edgeResult;
        }

        SecurityPB.ApdidGetRiskResultReq reqMsg;
        SecurityPB.ApdidGetRiskResultRsp rspMsg;


        // Flattens the map into one JSON string for the request, e.g. {text: "hi"} becomes
        // {"text":"hi"}. If a put throws, the loop stops and only the entries added before it are
        // sent.
        JSONObject jobj = new JSONObject();
        try {
            Iterator<Map.Entry<String, String>> iter = properties.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String key = entry.getKey();
                String val = entry.getValue();

                jobj.put(key, val);
            }
        } catch (Exception e) {
        }

        String strProperties = jobj.toString();

        try {
            reqMsg = SecurityPB.ApdidGetRiskResultReq.newBuilder().setUaName(uaName).setProperties(strProperties).build();
            rspMsg = (SecurityPB.ApdidGetRiskResultRsp) APIManager.getInstance().getIpcClientAPI().IpcCallWithPb("apdid_ipc_get_risk_result", reqMsg, SecurityPB.ApdidGetRiskResultRsp.class);

            if (rspMsg != null) {
                Log.d(TAG, rspMsg.toString());
                String rv = rspMsg.getRiskResult();
                edgeResult.setEdegeRiskResult(rv);
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }  catch (Exception e) {
        }
        return edgeResult;
    }

    // The face security calls need IoT SDK 3.2.1 or newer.
    private boolean hasSEApi(){
        String version = APIManager.getInstance().getDeviceAPI().getIoTSDKVersion();
        // A missing or empty version counts as too old, so every face call returns null.
        if(TextUtils.isEmpty(version)){
            return false;
        }
        // Passes when versionCompare gives 0 or more against "3.2.1".
        return SystemTools.versionCompare(version, "3.2.1") >= 0;
    }

    /**
     * A null originValue skips the IPC call and returns null. It sends the same request and reply
     * types as faceEncrypt and differs only in the call name.
     */
    @Override
    public String faceSign(byte[] originValue) {
        if (!hasSEApi()) {
            Log.d(TAG, "!hasSEApi");
            return null;
        }
        SecurityPB.SecurityEncryptReq reqMsg;
        SecurityPB.SecurityEncryptRsp rspMsg;

        try {
            if(originValue != null){
                Log.d(TAG, "faceSign begin");
                // ByteString.copyFrom copies the array, so the caller may reuse originValue after
                // the request is built.
                reqMsg = SecurityPB.SecurityEncryptReq.newBuilder().setParam(ByteString.copyFrom(originValue)).build();
                rspMsg = (SecurityPB.SecurityEncryptRsp)APIManager.getInstance().getIpcClientAPI().NanoIpcCallWithPb("security_ipc_face_sign", reqMsg, SecurityPB.SecurityEncryptRsp.class, NANO_IPC_CALL_SHORT_TIMEOUT);
                if(rspMsg == null){
                    Log.d(TAG, "faceEncrypt result = null");
                    return null;
                }

                Log.d(TAG, rspMsg.toString());
                return rspMsg.getRv();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null input returns null. Otherwise the bytes go out under security_ipc_face_encrypt, and the
     * reply's rv string, or null, comes back.
     */
    @Override
    public String faceEncrypt(byte[] originValue) {
        if (!hasSEApi()) {
            Log.d(TAG, "!hasSEApi");
            return null;
        }
        SecurityPB.SecurityEncryptReq reqMsg;
        SecurityPB.SecurityEncryptRsp rspMsg;

        try {
            if(originValue != null){
                Log.d(TAG, "faceEncrypt begin, len = " + originValue.length);
                reqMsg = SecurityPB.SecurityEncryptReq.newBuilder().setParam(ByteString.copyFrom(originValue)).build();
                rspMsg = (SecurityPB.SecurityEncryptRsp)APIManager.getInstance().getIpcClientAPI().NanoIpcCallWithPb("security_ipc_face_encrypt", reqMsg, SecurityPB.SecurityEncryptRsp.class, NANO_IPC_CALL_SHORT_TIMEOUT);
                if(rspMsg == null){
                    Log.d(TAG, "faceEncrypt result = null");
                    return null;
                }

                Log.d(TAG, rspMsg.toString());
                return rspMsg.getRv();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Needs no input: it sends an empty request, and a null reply falls through to the null return
     * at the end.
     */
    @Override
    public String getFaceKID() {
        if (!hasSEApi()) {
            Log.d(TAG, "!hasSEApi");
            return null;
        }
        SecurityPB.SecurityGetKIdReq reqMsg;
        SecurityPB.SecurityGetKIdRsp rspMsg;

        try {
                Log.d(TAG, "getFaceKID begin");
                reqMsg = SecurityPB.SecurityGetKIdReq.newBuilder().build();
                rspMsg = (SecurityPB.SecurityGetKIdRsp)APIManager.getInstance().getIpcClientAPI().NanoIpcCallWithPb("security_ipc_get_kid", reqMsg, SecurityPB.SecurityGetKIdRsp.class, NANO_IPC_CALL_SHORT_TIMEOUT);
                if(rspMsg != null){
                    Log.d(TAG, rspMsg.toString());
                    return rspMsg.getRv();
                }

                Log.d(TAG, "faceEncrypt result = null");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Reads data.length before building the request, so data must not be null: the
     * NullPointerException that results is not one of the exceptions caught below.
     */
    @Override
    public byte[] faceBlockEncrypt(byte[] data) {
        if (!hasSEApi()) {
            Log.d(TAG, "!hasSEApi");
            return null;
        }
        SecurityPB.SecurityEncryptBlockReq reqMsg;
        SecurityPB.SecurityEncryptBlockRsp rspMsg;

        try {
                Log.d(TAG, "faceBlockEncrypt begin, len = " + data.length);
                reqMsg = SecurityPB.SecurityEncryptBlockReq.newBuilder().setParam(ByteString.copyFrom(data)).build();
                // Uses the long timeout; this is the only call that does.
                rspMsg = (SecurityPB.SecurityEncryptBlockRsp)APIManager.getInstance().getIpcClientAPI().NanoIpcCallWithPb("security_ipc_face_block_encrypt", reqMsg, SecurityPB.SecurityEncryptBlockRsp.class, NANO_IPC_CALL_LONG_TIMEOUT);
                if(rspMsg != null){
                    Log.d(TAG, "faceBlockEncrypt, len = " + rspMsg.getRv().size());
                    // The reply's rv is a ByteString, turned into a new byte array for the caller.
                    return rspMsg.getRv().toByteArray();
                }

                Log.d(TAG, "faceBlockEncrypt result = null");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }
}
