/*
 * Bridges the XPConnect API to a separate service over one IPC topic. Each request is a
 * GeneralMessage whose cmd code selects the operation and whose content is a JSON string, sent by
 * a blocking call that returns a response message. initialize must run first: it starts the worker
 * thread whose Handler every subscribe, unsubscribe and callback setter posts to, and it registers
 * one IPC listener that fans incoming messages out to the two callback maps. A self-rescheduling
 * runnable on that thread polls isActivated and reports each result to the activation callback,
 * until finallize stops the thread and drops the subscription.
 */
package com.alipay.iot.sdk.xpconnect;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.ipc.IpcSubscribeCallback;
import com.alipay.iot.service.proto.General;
import com.google.protobuf.GeneratedMessageV3;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * xconnect SDK Internal Implementation
 */

public class XPConnectImpl implements XPConnectAPI {

    private static final String TAG = "xpconnect";

    /**
     * Topic name used both for request calls and for the incoming-message subscription.
     */
    private static final String CMD_XP_IPC = "cmdXpIpc";
    /**
     * Timeout passed to every NanoIpcCallWithPb call; the IPC client defines its unit.
     */
    private static final int NANO_IPC_CALL_TIMEOUT = 1000;
    /**
     * Passed to Handler.postDelayed, which takes milliseconds, so activation is polled every 10
     * seconds.
     */
    private static final int DEVICE_ACTIVATION_CHECK_INTERVAL = 10000;

    /**
     * Values written to GeneralMessage.cmd; the shape of the response content depends on which one
     * is sent.
     */
    private static final int CMD_GET_DEVICE_ACTIVATION = 1;
    private static final int CMD_PUBLISH = 2;
    private static final int CMD_GET_PK = 3;
    private static final int CMD_PUBLISH_EX = 4;
    /**
     * Only incoming messages carrying this cmd are dispatched to subscribers; all others are
     * ignored.
     */
    private static final int CMD_ON_MESSAGE = 100;


    /**
     * Both are null until initialize. finallize nulls the thread but leaves this Handler bound to
     * the quit looper.
     */
    private HandlerThread mWorkerThread = null;
    private Handler mWorkerHandler = null;
    /**
     * Written and read only on the worker thread, through the posted setter and the checker
     * runnable.
     */
    private IDeviceActivationStateCallback deviceActivationStateCallback = null;
    /**
     * Maps a method name to its callbacks. Writes happen on the worker thread while the IPC
     * listener reads, hence the synchronized map and copy-on-write lists, whose iteration walks a
     * snapshot.
     */
    private Map<String, List<ISubscribeCallback>> mapSubscribeCallback = Collections.synchronizedMap(new HashMap<String, List<ISubscribeCallback>>());
    private Map<String, List<ISubscribeCallbackEx>> mapSubscribeCallbackEx = Collections.synchronizedMap(new HashMap<String, List<ISubscribeCallbackEx>>());


    @Override
    public void initialize(Context context, String isvId) {
        // The thread is started before getLooper, which waits until the looper exists, so the
        // Handler can be built on it.
        mWorkerThread = new HandlerThread("XPConnectWorkerClientThread");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());

        // The listener is registered before the first activation check, which runs 10 seconds
        // later.
        subscribeAllMessage();
        periodCheckDeviceActivationState();
    }

    @Override
    public void finallize() {
        // quitSafely still runs messages already due but discards delayed ones, which cancels the
        // pending activation check.
        if (mWorkerThread != null)
            mWorkerThread.quitSafely();
        mWorkerThread = null;
        APIManager.getInstance().getIpcClientAPI().UnsubscribeIpcMsg(CMD_XP_IPC);
    }

    @Override
    public void setDeviceActivationStateCallback(final IDeviceActivationStateCallback callback) {
        // Posting keeps the field confined to the worker thread. Calling this before initialize
        // fails because mWorkerHandler is still null.
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                deviceActivationStateCallback = callback;
            }
        });

    }

    @Override
    public boolean isActivated() {
        try {
            General.GeneralMessage.Builder builder = General.GeneralMessage.newBuilder()
                    .setCmd(CMD_GET_DEVICE_ACTIVATION) //
                    .setContent("{}");
            General.GeneralMessage reqMsg = builder.build();

            // Blocks the calling thread until a response arrives or the timeout passes. When run
            // from the checker, this also holds up queued subscribe and unsubscribe work.
            General.GeneralMessage rspMsg = (General.GeneralMessage) APIManager.getInstance().getIpcClientAPI().NanoIpcCallWithPb(CMD_XP_IPC, reqMsg, General.GeneralMessage.class, NANO_IPC_CALL_TIMEOUT);

            // A null response, empty content, a missing "isActivated" key or any exception all
            // become false, so false can also mean the state could not be read.
            if (rspMsg == null) {
                return false;
            }

            if (TextUtils.isEmpty(rspMsg.getContent())) {
                return false;
            }

            // Expected content looks like {"isActivated":true}; getBoolean also accepts the
            // strings "true" or "false" and throws on anything else.
            JSONObject result_js = new JSONObject(rspMsg.getContent());

            Boolean activated = result_js.getBoolean("isActivated");
            return activated != null ? activated.booleanValue() : false;

        } catch (NoSuchMethodException e) {
            Log.e(TAG, e.getMessage());
            return false;
        } catch (InvocationTargetException e) {
            Log.e(TAG, e.getMessage());
            return false;
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getMessage());
            return false;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    @Override
    public String getProductKey() {

        try {
            General.GeneralMessage.Builder builder = General.GeneralMessage.newBuilder()
                    .setCmd(CMD_GET_PK)
                    .setContent("{}");
            General.GeneralMessage reqMsg = builder.build();

            General.GeneralMessage rspMsg = (General.GeneralMessage) APIManager.getInstance().getIpcClientAPI().NanoIpcCallWithPb(CMD_XP_IPC, reqMsg, General.GeneralMessage.class, NANO_IPC_CALL_TIMEOUT);

            // Callers can tell three cases apart. null means no response or any exception,
            // including a missing "productKey". An empty string means the response had no content.
            // Otherwise the key's value is returned.
            if (rspMsg == null) {
                return null;
            }

            Log.e(TAG, rspMsg.getContent());

            if (TextUtils.isEmpty(rspMsg.getContent())) {
                return "";
            }

            JSONObject result_js = new JSONObject(rspMsg.getContent());
            return result_js.getString("productKey");

        } catch (NoSuchMethodException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean publish(String method, String payload, long sessionId, String header) {
        try {
            // Produces content like {"method":"m","body":"p","sessionId":0,"header":""}.
            // JSONObject.put with a null value removes the key, so a null method, payload or
            // header is left out.
            JSONObject publish_req_obj = new JSONObject();
            publish_req_obj.put("method", method);
            publish_req_obj.put("body", payload);
            publish_req_obj.put("sessionId", sessionId);
            publish_req_obj.put("header", header);

            General.GeneralMessage.Builder builder = General.GeneralMessage.newBuilder()
                    .setCmd(CMD_PUBLISH) //
                    .setContent(publish_req_obj.toString());
            General.GeneralMessage reqMsg = builder.build();

            General.GeneralMessage rspMsg = (General.GeneralMessage) APIManager.getInstance().getIpcClientAPI().NanoIpcCallWithPb(CMD_XP_IPC, reqMsg, General.GeneralMessage.class, NANO_IPC_CALL_TIMEOUT);

            // Returns true only when the response content has "result" set to true; no response,
            // empty content or any exception gives false.
            if (rspMsg == null) {
                return false;
            }

            Log.e(TAG, rspMsg.getContent());

            if (TextUtils.isEmpty(rspMsg.getContent())) {
                return false;
            }

            JSONObject result_js = new JSONObject(rspMsg.getContent());

            Boolean result = result_js.getBoolean("result");
            return result != null ? result.booleanValue() : false;

        } catch (NoSuchMethodException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void subscribe(final String method, final ISubscribeCallback callback) {
        // The registration takes effect only when the worker thread runs it, so a message arriving
        // right after this call can miss the callback. The list is created on first use. Adding
        // the same callback twice makes it receive each message twice.
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ISubscribeCallback> listCallback = mapSubscribeCallback.get(method);
                if (listCallback == null) {
                    listCallback = new CopyOnWriteArrayList<ISubscribeCallback>();
                    mapSubscribeCallback.put(method, listCallback);
                }
                listCallback.add(callback);
            }
        }
        );
    }

    @Override
    public void unsubscribe(final String method, final ISubscribeCallback callback) {
        mWorkerHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Removes one occurrence of the callback. An emptied list stays in the
                        // map, and an unknown method or callback changes nothing.
                        List<ISubscribeCallback> listCallback = mapSubscribeCallback.get(method);
                        if (listCallback != null) {
                            listCallback.remove(callback);
                        }
                    }
                }
        );
    }

    @Override
    public boolean publish(byte[] protoBytes) {

        try {
            JSONObject publish_req_obj = new JSONObject();
            // Base64.DEFAULT wraps long output and appends a newline; for example, 3 bytes become
            // 4 characters followed by a newline.
            publish_req_obj.put("everything", Base64.encodeToString(protoBytes, Base64.DEFAULT));

            General.GeneralMessage.Builder builder = General.GeneralMessage.newBuilder()
                    .setCmd(CMD_PUBLISH_EX) //
                    .setContent(publish_req_obj.toString());
            General.GeneralMessage reqMsg = builder.build();

            General.GeneralMessage rspMsg = (General.GeneralMessage) APIManager.getInstance().getIpcClientAPI().NanoIpcCallWithPb(CMD_XP_IPC, reqMsg, General.GeneralMessage.class, NANO_IPC_CALL_TIMEOUT);

            if (rspMsg == null) {
                return false;
            }

            Log.e(TAG, rspMsg.getContent());

            if (TextUtils.isEmpty(rspMsg.getContent())) {
                return false;
            }

            JSONObject result_js = new JSONObject(rspMsg.getContent());

            Boolean result = result_js.getBoolean("result");
            return result != null ? result.booleanValue() : false;

        } catch (NoSuchMethodException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Mirrors the string subscribe but registers in the separate byte-array map, so one method can
     * have callbacks in both maps.
     */
    @Override
    public void subscribe(final String method, final ISubscribeCallbackEx callback) {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ISubscribeCallbackEx> listCallback = mapSubscribeCallbackEx.get(method);
                if (listCallback == null) {
                    listCallback = new CopyOnWriteArrayList<ISubscribeCallbackEx>();
                    mapSubscribeCallbackEx.put(method, listCallback);
                }
                listCallback.add(callback);
            }
        }
        );
    }

    @Override
    public void unsubscribe(final String method, final ISubscribeCallbackEx callback) {
        mWorkerHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Removes one occurrence of the callback; an emptied list stays in the
                        // map.
                        List<ISubscribeCallbackEx> listCallback = mapSubscribeCallbackEx.get(method);
                        if (listCallback != null) {
                            listCallback.remove(callback);
                        }
                    }
                }
        );
    }

    private void subscribeAllMessage() {
        try {
            // If registration throws, the error is only logged and no listener exists, so no
            // subscriber of either kind receives messages.
            APIManager.getInstance().getIpcClientAPI().SubscribeIpcMsg(CMD_XP_IPC, new IpcSubscribeCallback() {
                @Override
                public void onRecvSubscribeIpcMsg(String topic, GeneratedMessageV3 rspMsg) {
                    General.GeneralMessage msg = (General.GeneralMessage) rspMsg;
                    if (msg == null) {
                        return;
                    }

                    if (msg.getCmd() != CMD_ON_MESSAGE) {
                        return;
                    }

                    try {
                        if (TextUtils.isEmpty(msg.getContent())) {
                            return;
                        }

                        // All three keys are read with getString, which throws when one is
                        // missing. Such a message then reaches no callback of either kind, because
                        // the JSONException handler only logs.
                        JSONObject result_js = new JSONObject(msg.getContent());

                        DownMessage downMessage = new DownMessage();
                        downMessage.method = result_js.getString("method");
                        downMessage.body = result_js.getString("body");
                        downMessage.evertything = result_js.getString("evertything");

                        List<ISubscribeCallback> listCallback = mapSubscribeCallback.get(downMessage.method);
                        if (listCallback != null) {
                            // String callbacks for the method receive the body as is, each in
                            // turn, before any byte-array callback runs.
                            for (ISubscribeCallback callback : listCallback) {
                                callback.onMessage(downMessage.method, downMessage.body);
                            }
                        }

                        // raw protobuf bytes for the extended callbacks
                        if (TextUtils.isEmpty(downMessage.evertything)) {
                            // An empty field ends dispatch here, so byte-array callbacks only
                            // receive messages that carry encoded bytes.
                            return;
                        }

                        // Decoded once, and the same array goes to every callback, so a callback
                        // that modifies it changes what later callbacks see.
                        byte[] protoBytes = Base64.decode(downMessage.evertything, Base64.DEFAULT);

                        List<ISubscribeCallbackEx> listCallbackEx = mapSubscribeCallbackEx.get(downMessage.method);
                        if (listCallbackEx == null) {
                            return;
                        }

                        for (ISubscribeCallbackEx callback : listCallbackEx) {
                            callback.onMessage(protoBytes);
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }, General.GeneralMessage.class);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * Reschedules itself before querying, so the next run is due 10 seconds after this one starts.
     * The callback receives every result, including repeats of the same state.
     */
    private Runnable deviceActivationStateChecker = new Runnable() {
        @Override
        public void run() {
            periodCheckDeviceActivationState();

            // Queries even when no callback is set, since the field is checked only afterwards.
            boolean activated = isActivated();

            if (deviceActivationStateCallback != null) {
                deviceActivationStateCallback.onDeviceActivationState(activated);
            }
        }
    };

    /**
     * Always posts the same Runnable instance, so at most one check is pending at a time.
     */
    private void periodCheckDeviceActivationState() {
        mWorkerHandler.postDelayed(deviceActivationStateChecker, DEVICE_ACTIVATION_CHECK_INTERVAL);
    }
}
