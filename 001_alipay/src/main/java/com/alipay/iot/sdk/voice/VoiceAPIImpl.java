/*
 * Plays voice prompts by sending each call as a protobuf request through the SDK's IPC client,
 * which routes it to a remote handler by method name with a shared timeout. initialize only stores
 * the context, and that context is used only by the compound play path to check installed
 * packages; finallize does nothing. Every method catches all exceptions, prints them and returns
 * null, false or nothing, so a caller cannot tell a failed transport from a negative reply.
 */
package com.alipay.iot.sdk.voice;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.utils.SdkUtils;
import com.alipay.iot.service.proto.VoicePb;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class VoiceAPIImpl implements VoiceAPI {
    private static final String TAG = "VoiceAPIImpl";
    /**
     * Timeout value passed unchanged to every IPC call in this class.
     */
    private static final int NANO_IPC_CALL_TIMEOUT = 500;

    /**
     * Set only by initialize; play(eventName, number) reads it for the payment-event package
     * check, so initialize must run before a payment event is played.
     */
    private Context context;
    @Override
    public void initialize(Context context, String isvId) {
        this.context = context;
    }

    @Override
    public void finallize() {
    }

    @Override
    public List<String> getEventList() {
        try {
            // No request body is sent; a null reply yields null rather than an empty list.
            VoicePb.GetEventIdListRsp rspMsg = (VoicePb.GetEventIdListRsp) APIManager.getInstance().getIpcClientAPI()
                    .NanoIpcCallWithPb("rpcGetEventIdList", null,
                            VoicePb.GetEventIdListRsp.class, NANO_IPC_CALL_TIMEOUT);
            if (rspMsg == null) {
                return null;
            }
            // Logs the whole reply at error level on every successful fetch.
            Log.e(TAG, rspMsg.toString());
            return rspMsg.getEventsList();
        } catch (NoSuchMethodException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean play(String eventName) {
        try {
            // Generated protobuf setters reject null strings, so a null eventName throws here,
            // lands in the catch and returns false.
            VoicePb.PlayVoiceReq reqMsg = VoicePb.PlayVoiceReq.newBuilder().setPlayEventId(
                    eventName).build();
            VoicePb.PlayVoiceRsp rspMsg = (VoicePb.PlayVoiceRsp) APIManager.getInstance().getIpcClientAPI()
                    .NanoIpcCallWithPb("rpcPlayVoice", reqMsg,
                            VoicePb.PlayVoiceRsp.class, NANO_IPC_CALL_TIMEOUT);
            if (rspMsg == null) {
                return false;
            }
            // The result is the remote side's own play flag, not just confirmation that the call
            // was delivered.
            return rspMsg.getPlayRspret();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean play(String eventName, String number) {
        try {
            // Payment sounds are reserved for the kit app when it is installed
            if (!TextUtils.isEmpty(eventName) && (eventName.equals("ZFBDZ") || eventName.equals("ZFDZ") || eventName.equals("f40") || eventName.equals("f41"))) {
                // The call is blocked only when the kit package is installed and the caller is not
                // the kit itself. For example, another app calling play("f40", "12") while the kit
                // is present gets false with no IPC sent. Empty names and names outside the four
                // listed skip this check.
                if (SdkUtils.appInstalledOrNot(context, "com.alipay.iot.kit") && !context.getApplicationContext().getPackageName().equals("com.alipay.iot.kit")) {
                    Log.d(TAG, "has kit installed, can only play pay sound by kit");
                    return false;
                }
            }

            // The number is sent as a string next to the event id so the remote side can build the
            // compound announcement.
            VoicePb.PlayCompoundReq reqMsg = VoicePb.PlayCompoundReq.newBuilder()
                    .setEventId(eventName).setNumin(number).build();
            VoicePb.PlayCompoundRsp rspMsg = (VoicePb.PlayCompoundRsp) APIManager.getInstance().getIpcClientAPI()
                    .NanoIpcCallWithPb("rpcPlayCompound", reqMsg,
                            VoicePb.PlayCompoundRsp.class, NANO_IPC_CALL_TIMEOUT);
            if (rspMsg == null) {
                return false;
            }
            return rspMsg.getCompoundRet();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void stop() {
        try {
            // The reply is discarded, so stop reports neither success nor failure.
            APIManager.getInstance().getIpcClientAPI()
                    .NanoIpcCallWithPb("rpcStopPlay", null, VoicePb.StopPlayRsp.class,
                            NANO_IPC_CALL_TIMEOUT);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
