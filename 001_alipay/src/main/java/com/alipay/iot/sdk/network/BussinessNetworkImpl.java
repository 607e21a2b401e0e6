/*
 * Lets the app subscribe to topics, publish to them and make RPCs over MQTT through a bound remote
 * network service, wrapping every payload in an IoTGeneralMessage protobuf with a cmd and a
 * content. initialize starts a worker HandlerThread and posts reconnectTask, which tries to bind
 * and then repeats every 10 seconds. When the service connects, onServiceConnected stores the
 * binder interface and subscribes every remembered topic again. The callback map is read and
 * written only on the worker thread, and incoming messages are posted there before going to the
 * callbacks. finallize must follow initialize, because it uses the context, receiver and thread
 * created there.
 */
package com.alipay.iot.sdk.network;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.android.iot.iotsdk.transport.schema.IoTGeneralMessagePB;
import com.alipay.iot.service.network.IMqttSubscribeCallback;
import com.alipay.iot.service.network.INetworkInterface;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BussinessNetworkImpl implements BussinessNetworkAPI {
    private final static String TAG = "BussinessNetworkImpl";
    private Context context;
    private INetworkInterface networkInterface;
    private HandlerThread workerThread = null;
    private Handler mWorkerHandler = null;
    /**
     * Maps each topic to its callbacks in registration order. A callback registered twice for one
     * topic is kept twice, so it is called twice per message.
     */
    private HashMap<String, List<IBussinessNetworkSubscribeCallback>> mapSubscribeCallback = new HashMap<>();
    /**
     * Holds the topics already subscribed or queued for subscription. reSubscribe iterates it from
     * the connection callback, so it survives disconnects and only finallize empties it.
     */
    private Set<String> setTopic = new CopyOnWriteArraySet<>();
    private BroadcastReceiver packageReceiver;

    @Override
    public void initialize(Context context, String isvId) {
        this.context = context;
        workerThread = new HandlerThread("BussinessNetworkImplThread");
        workerThread.start();
        // The handler must exist before observePackageChanged, because the receiver posts
        // reconnectTask to it.
        mWorkerHandler = new Handler(workerThread.getLooper());
        checkServiceExist();
        observePackageChanged();
        // The first run binds at once. It then reschedules itself, so binding is retried at 0, 10,
        // 20 s and so on.
        mWorkerHandler.post(reconnectTask);
    }

    @Override
    public void finallize() {
        // Removing reconnectTask first stops its self-rescheduling loop before the thread is quit.
        mWorkerHandler.removeCallbacks(reconnectTask);
        context.unregisterReceiver(packageReceiver);
        if (networkInterface != null) {
            context.unbindService(mServiceConnection);
        }
        networkInterface = null;
        // quitSafely lets messages that are already due finish, then stops the looper.
        workerThread.quitSafely();
        workerThread = null;
        setTopic.clear();
    }

    @Override
    public boolean subscribe(String topic, IBussinessNetworkSubscribeCallback callback) {
        // When not connected, the method returns false and does not store the callback. A true
        // return only means the registration was queued on the worker.
        if (networkInterface == null) {
            return false;
        }
        if (TextUtils.isEmpty(topic))
            return false;
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                List<IBussinessNetworkSubscribeCallback> listCallback = mapSubscribeCallback.get(topic);
                if (listCallback == null) {
                    listCallback = new ArrayList<>();
                    mapSubscribeCallback.put(topic, listCallback);
                }
                listCallback.add(callback);
                // Only the first registration for a topic subscribes remotely; later callbacks
                // just join the list. The topic is recorded before the remote call, so if the
                // service is unbound or the call throws, reSubscribe subscribes it on the next
                // connection.
                if (!setTopic.contains(topic)) {
                    setTopic.add(topic);
                    if (networkInterface == null) {
                        return;
                    }
                    try {
                        networkInterface.subscribe(topic, 1, subscribeCallback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        return true;
    }

    /**
     * The remote service calls this on a binder thread, and posting to the worker keeps map access
     * on one thread. A message is dropped silently if its topic has no callbacks or its bytes fail
     * to parse.
     */
    IMqttSubscribeCallback.Stub subscribeCallback = new IMqttSubscribeCallback.Stub() {
        @Override
        public void onReceivedessage(final String topic, final byte[] message) throws RemoteException {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<IBussinessNetworkSubscribeCallback> listCallback = mapSubscribeCallback.get(topic);
                    if (listCallback == null) {
                        return;
                    }
                    try {
                        IoTGeneralMessagePB.IoTGeneralMessage pb = IoTGeneralMessagePB.IoTGeneralMessage.parseFrom(message);
                        if (pb == null) {
                            return;
                        }
                        for (IBussinessNetworkSubscribeCallback callback : listCallback) {
                            callback.onReceivedMessage(pb.getCmd(), pb.getContent());
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    @Override
    public boolean publish(String topic, int cmd, String message) {
        // While unbound, the call fails. Remove-then-post restarts reconnectTask immediately
        // instead of waiting out the 10 s delay, and leaves no second copy queued.
        if (networkInterface == null) {
            mWorkerHandler.removeCallbacks(reconnectTask);
            mWorkerHandler.post(reconnectTask);
            return false;
        }
        // A null message makes the generated builder throw NullPointerException, which is not
        // caught here.
        IoTGeneralMessagePB.IoTGeneralMessage pb = IoTGeneralMessagePB.IoTGeneralMessage.newBuilder().setCmd(cmd).setContent(message).build();
        try {
            // Returns the service's own answer; a RemoteException yields false.
            return networkInterface.publish(topic, 0, pb.toByteArray(), null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String sendRpc(String operation, int cmd, String message) {
        if (networkInterface == null) {
            mWorkerHandler.removeCallbacks(reconnectTask);
            mWorkerHandler.post(reconnectTask);
            return null;
        }
        IoTGeneralMessagePB.IoTGeneralMessage pb = IoTGeneralMessagePB.IoTGeneralMessage.newBuilder().setCmd(cmd).setContent(message).build();
        try {
            // A null reply, a RemoteException or an unparsable reply all yield null. Otherwise
            // only the reply's content is returned, and its cmd is discarded.
            byte[] result = networkInterface.sendRpc(operation, pb.toByteArray(), null);
            if (result == null) {
                return null;
            }
            IoTGeneralMessagePB.IoTGeneralMessage pbReply = IoTGeneralMessagePB.IoTGeneralMessage.parseFrom(result);
            if (pbReply == null) {
                return null;
            }
            return pbReply.getContent();
        } catch (RemoteException | InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Holds the latest result of checkServiceExist. The package receiver compares it before and
     * after a recheck.
     */
    boolean netServiceExist = false;

    private boolean checkServiceExist() {

        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setAction("com.alipay.iot.service.network");
        intent.setPackage("com.alipay.iot.service");
        // The service counts as present when at least one service in the com.alipay.iot.service
        // package answers the action.
        List<ResolveInfo> pkList = pm.queryIntentServices(intent, PackageManager.MATCH_ALL);
        netServiceExist = pkList != null && !pkList.isEmpty();
        Log.d(TAG, "service exist = " + netServiceExist);
        return netServiceExist;
    }

    private void observePackageChanged() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addDataScheme("package");
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a change from absent to present forces an immediate reconnect. Updates
                // while the service stays installed change nothing here.
                boolean netServiceExistOld = netServiceExist;
                checkServiceExist();
                if (!netServiceExistOld && netServiceExist) {
                    mWorkerHandler.removeCallbacks(reconnectTask);
                    mWorkerHandler.post(reconnectTask);
                }
            }
        };
        context.registerReceiver(packageReceiver, intentFilter);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // Subscribes every remembered topic again, so subscriptions carry over when the
            // service restarts.
            networkInterface = INetworkInterface.Stub.asInterface(service);
            reSubscribe();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // Clearing the binder makes publish and sendRpc fail fast and restart the reconnect
            // loop. Rebinding is also attempted right away.
            networkInterface = null;
            bindNetworkService();
        }
    };

    private void bindNetworkService() {
        // Returns without doing anything when already connected or when the service package is
        // missing. This keeps the 10 s reconnect runs cheap after a connection is made.
        if (networkInterface != null) {
            return;
        }
        if (!checkServiceExist()) {
            return;
        }
        Log.d(TAG, "bindNetworkService");
        Intent intent = new Intent();
        intent.setAction("com.alipay.iot.service.network");
        intent.setPackage("com.alipay.iot.service");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A failure is only logged; the next reconnectTask run retries.
            context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
        }
    }

    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself before binding, so the loop runs every 10 000 ms indefinitely,
            // even while connected, until finallize removes it.
            mWorkerHandler.postDelayed(reconnectTask, 10000);
            bindNetworkService();
        }
    };

    private void reSubscribe() {
        if (networkInterface == null) {
            return;
        }
        try {
            // Every topic shares the single subscribeCallback stub, which dispatches by topic
            // name.
            for (String topic : setTopic) {
                networkInterface.subscribe(topic, 1, subscribeCallback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
