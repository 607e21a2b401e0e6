/*
 * Starts a sound-bank download over IPC and polls its status until it ends, then reports through a
 * FetchSoundBankCallback. fetchSoundBank stores the callback, appId and bankName in fields, sends
 * rpcFetchSoundBank, and schedules pollStatusTask on the main looper. Each poll makes its status
 * IPC call on a new thread and posts the reply back to the main thread. There, status 2 schedules
 * another poll, 0 hands over a SoundBankImpl, and any other status gives null. The isFetching flag
 * turns away a second fetch while one is running.
 */
package com.alipay.iot.sdk.sound;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.service.proto.SoundPb;

import java.lang.reflect.InvocationTargetException;

public class SoundAPIImpl implements SoundAPI {

    private static final String TAG = "SoundAPIImpl";

    /**
     * The delay in milliseconds given to postDelayed for the first poll and each later one; it is
     * static and not final.
     */
    static long CHECK_INTERVAL = 100;

    /**
     * Bound to the main looper, so status handling, callbacks and rescheduling all run on the main
     * thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    FetchSoundBankCallback callback;
    String appId;
    String bankName;

    /**
     * Set to true after a start request gets a reply. It is cleared by any status other than 2, by
     * a null status reply, or by a reflection exception on the worker thread.
     */
    boolean isFetching = false;

    /**
     * Reads the appId and bankName fields each time it runs, so it always polls the fetch that was
     * started last.
     */
    Runnable pollStatusTask = new Runnable() {
        @Override
        public void run() {

            // The blocking IPC call runs on a fresh thread on each poll, which keeps it off the
            // main looper.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SoundPb.FetchSoundBankStatusReq reqMsg;
                    SoundPb.FetchSoundBankStatusRsp rspMsg;
                    try {
                        reqMsg = SoundPb.FetchSoundBankStatusReq.newBuilder().setAppId(appId).setBankName(bankName).build();

                        rspMsg = (SoundPb.FetchSoundBankStatusRsp)APIManager.getInstance().getIpcClientAPI().IpcCallWithPb("rpcFetchSoundBankStatus", reqMsg, SoundPb.FetchSoundBankStatusRsp.class);
                        // Moves the reply back to the main thread before the fields are read and
                        // the callback is called.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(rspMsg != null){
                                    int status = rspMsg.getStatus();
                                    Log.i(TAG,"The rpcFetchSoundBankStatus rsp is : " + status);
                                    // The fetch stays in progress only while the status is 2.
                                    isFetching = status == 2;
                                    // Example: with status 0 the callback gets a SoundBankImpl for
                                    // the stored appId and bankName; with 1, or an unknown value
                                    // such as 5, it gets null; with 2 the task runs again 100 ms
                                    // later.
                                    switch (status) {
                                        case 0:
                                            if (callback != null) {
                                                callback.Finished(new SoundBankImpl(appId, bankName));
                                            }
                                            break;
                                        case 1:
                                            if (callback != null) {
                                                callback.Finished(null);
                                            }
                                            break;
                                        case 2:
                                            handler.postDelayed(pollStatusTask,CHECK_INTERVAL);
                                            //Still fetching.
                                            break;
                                        default:
                                            if (callback != null) {
                                                callback.Finished(null);
                                            }
                                            break;
                                    }
                                }
                                else
                                {
                                    Log.e(TAG,"rpcFetchSoundBankStatus output message is null");
                                    isFetching = false;
                                    if (callback != null) {
                                        callback.Finished(null);
                                    }
                                }
                            }
                        });

                    } catch (NoSuchMethodException e) {
                        // On these exceptions polling stops and the flag is cleared, but the
                        // callback is never called.
                        isFetching = false;
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        isFetching = false;
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        isFetching = false;
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    };

    @Override
    public void initialize(Context context, String isvId) {
    }

    @Override
    public boolean fetchSoundBank(String appId, String bankName, final FetchSoundBankCallback cb) {
        // A rejected call leaves callback, appId and bankName to the fetch in progress.
        if (isFetching) {
            Log.w(TAG, "Last fetching is not finished.");
            return false;
        }
        // The fields are set before the request is sent, so a failed start still leaves them
        // holding the new values, while isFetching stays false.
        this.callback = cb;
        this.appId = appId;
        this.bankName = bankName;

        SoundPb.FetchSoundBankReq reqMsg;
        SoundPb.FetchSoundBankRsp rspMsg;

        // Protobuf setters reject null, so a null appId or bankName throws here, outside the try.
        reqMsg = SoundPb.FetchSoundBankReq.newBuilder().setAppId(appId).setBankName(bankName).build();

        try {
            rspMsg = (SoundPb.FetchSoundBankRsp)APIManager.getInstance().getIpcClientAPI().IpcCallWithPb("rpcFetchSoundBank", reqMsg, SoundPb.FetchSoundBankRsp.class);
            if(rspMsg != null){
                Log.i(TAG,"The FetchSoundBank rsp is : " + rspMsg.getStartFetchOk());
                isFetching = true;
                // The first status check runs CHECK_INTERVAL after the start reply.
                handler.postDelayed(pollStatusTask,CHECK_INTERVAL);
                return true;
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

    @Override
    public void finallize() {
    }
}
