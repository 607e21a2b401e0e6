/*
 * Wraps one sound bank named by appId and name, both fixed at construction, and turns each method
 * into a blocking IpcCallWithPb call that carries both. SoundAPIImpl creates these objects when a
 * fetch reports status 0. A null reply or a reflection exception gives false, null, 0 or nothing,
 * instead of an exception.
 */
package com.alipay.iot.sdk.sound;

import android.util.Log;

import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.service.proto.SoundPb;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class SoundBankImpl implements SoundBank {

    private static final String TAG = "SoundBankImpl";

    private String appId;
    private String name;


    public SoundBankImpl(String appId, String name) {
        this.appId = appId;
        this.name = name;
    }

    /**
     * Returns the reply's startPlayOk flag. A null reply or a caught exception also gives false,
     * so false does not tell a refused play from one that never reached the service.
     */
    @Override
    public boolean play(String eventName) {
        SoundPb.PlayReq reqMsg;
        SoundPb.PlayRsp rspMsg;

        // Built outside the try, so a null appId, name or eventName throws from the protobuf
        // setter to the caller.
        reqMsg = SoundPb.PlayReq.newBuilder().setAppId(appId).setBankName(name).setEventId(eventName).build();


        try {
            rspMsg =  (SoundPb.PlayRsp)APIManager.getInstance().getIpcClientAPI().IpcCallWithPb("rpcPlay", reqMsg, SoundPb.PlayRsp.class);
            if(rspMsg != null){
                Log.i(TAG,"The Play rsp is : " + rspMsg.getStartPlayOk());
                return rspMsg.getStartPlayOk();
            }
            else
            {
                Log.e(TAG,"The output message is null");
                return  false;
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Like play(eventName), but sends params with the event through rpcPlayWithParam. The reply
     * has the same PlayRsp type.
     */
    @Override
    public boolean play(String eventName, String params) {
        SoundPb.PlayWithParamReq reqMsg;
        SoundPb.PlayRsp rspMsg;

        // A null params throws here from the protobuf setter, outside the try, like the other
        // fields.
        reqMsg = SoundPb.PlayWithParamReq.newBuilder().setAppId(appId).setBankName(name).setEventId(eventName).setParam(params).build();

        try {

            rspMsg = (SoundPb.PlayRsp)APIManager.getInstance().getIpcClientAPI().IpcCallWithPb("rpcPlayWithParam", reqMsg, SoundPb.PlayRsp.class);
            if(rspMsg != null){
                Log.i(TAG, "The Play rsp is : " + rspMsg.getStartPlayOk());
                return rspMsg.getStartPlayOk();
            }
            else
            {
                Log.e(TAG, "The output message is null");
                return false;
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The reply's flag is only logged, so callers cannot tell whether the stop took effect.
     */
    @Override
    public void stop() {
        SoundPb.StopReq reqMsg;
        SoundPb.StopRsp rspMsg;

        reqMsg = SoundPb.StopReq.newBuilder().setAppId(appId).setBankName(name).build();

        try {
            rspMsg = (SoundPb.StopRsp)APIManager.getInstance().getIpcClientAPI().IpcCallWithPb("rpcStop", reqMsg, SoundPb.StopRsp.class);
            if(rspMsg != null){
                Log.i(TAG,"The Stop rsp is : " + rspMsg.getStartStopOk());
            }
            else
            {
                Log.e(TAG,"The output message is null");
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<String> getEventList() {
        SoundPb.GetEventListReq reqMsg;
        SoundPb.GetEventListRsp rspMsg;

        try {
            // Built inside the try, where the last catch also takes setter failures, so any
            // failure here, a null eventName aside, gives null.
            reqMsg = SoundPb.GetEventListReq.newBuilder().setAppId(appId).setBankName(name).build();
            rspMsg = (SoundPb.GetEventListRsp)APIManager.getInstance().getIpcClientAPI().IpcCallWithPb("rpcGetEventList", reqMsg, SoundPb.GetEventListRsp.class);
            if(rspMsg == null){
                return null;
            }

            Log.d(TAG, rspMsg.toString());
            // A reply with no events gives an empty list, which differs from the null returned on
            // failure.
            return rspMsg.getEventListList();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the count from the reply; num starts at 0, so a failed call looks the same as an
     * event with no parameters.
     */
    @Override
    public int getEventParamNumber(String eventName) {

        SoundPb.GetEventParamNumberRsp rspMsg;
        SoundPb.GetEventParamNumberReq reqMsg;

        reqMsg = SoundPb.GetEventParamNumberReq.newBuilder().setAppId(appId).setBankName(name).setEventId(eventName).build();

        int num = 0;
        try {
            rspMsg = (SoundPb.GetEventParamNumberRsp)APIManager.getInstance().getIpcClientAPI().IpcCallWithPb("rpcGetEventParamNumber", reqMsg,SoundPb.GetEventParamNumberRsp.class);
            if(rspMsg != null){
                num = rspMsg.getNum();
                Log.i(TAG,"The event param num is : " + rspMsg.getNum());
            }
            else
            {
                Log.e(TAG,"The output message is null");
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return num;
    }
}
