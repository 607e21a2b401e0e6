/*
 * Implements the business network API by binding over AIDL to a separately installed network
 * service and forwarding subscribe, publish and RPC calls to its binder. initialize starts a
 * worker thread whose reconnect task retries the bind every ten seconds, and a package receiver
 * restarts that task when the service package appears. Subscriptions are recorded in setTopic and
 * in a topic-to-callbacks map on the worker thread, and they are sent again on each new
 * connection. Incoming messages are parsed from protobuf and passed to the callbacks of the
 * matching topic. finallize stops the loop, drops the receiver and unbinds.
 */
package com.alipay.iot.sdk.bussiness;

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

public class BizNetworkImpl implements BizNetworkAPI {
    private static final String TAG = "BizNetworkImpl";
    /**
     * The worker thread and its handler serialize map updates, message dispatch and the reconnect
     * loop.
     */
    private HandlerThread workerThread = null;
    private Handler mWorkerHandler = null;
    /**
     * Only runnables on the worker handler read or write this map, which is why a plain HashMap is
     * enough. A topic keeps every callback added to it, duplicates included.
     */
    private HashMap<String, List<IBizNetworkSubscribeCallback>> mapSubscribeCallback = new HashMap<String, List<IBizNetworkSubscribeCallback>>();
    private Context context;
    /**
     * Holds the topics already recorded for the service. It is a copy-on-write set because
     * reSubscribe iterates it from the ServiceConnection callback while the worker thread may be
     * adding to it.
     */
    private Set<String> setTopic = new CopyOnWriteArraySet<String>();
    private BroadcastReceiver packageReceiver;

    private static final String NETWORK_WHITE_LIST = "IoTAlipayNetwork";

    /**
     * Holds the last result of checkServiceExist; the package receiver compares its value before
     * and after a check.
     */
    private boolean netServiceExist = false;

    /**
     * The handler must exist before observePackageChanged registers a receiver that posts to it.
     * The first reconnect post then starts the ten-second retry loop.
     */
    @Override
    public void initialize(Context context, String isvId) {
        this.context = context;
        workerThread = new HandlerThread("BizNetworkImplThread");
        workerThread.start();
        mWorkerHandler = new Handler(workerThread.getLooper());
        checkServiceExist();
        observePackageChanged();
        mWorkerHandler.post(reconnectTask);
    }

    @Override
    public void finallize() {
        // Removes the pending reconnect first so the loop stops. Unbinding happens before
        // networkInterface is cleared because unbindNetworkService does nothing once it is null.
        mWorkerHandler.removeCallbacks(reconnectTask);
        context.unregisterReceiver(packageReceiver);
        unbindNetworkService();
        networkInterface = null;
        workerThread.quitSafely();
        workerThread = null;
        setTopic.clear();
    }

    /**
     * Returns true as soon as the update is posted, not when the service accepts it. It returns
     * false only when no service is bound or the topic is null or empty. The remote subscribe is
     * issued only the first time a topic is seen; later callbacks for that topic are just added to
     * its list.
     */
    @Override
    public boolean subscribe(final String topic, final IBizNetworkSubscribeCallback callback) {

        if (networkInterface == null) {
            return false;
        }

        if (TextUtils.isEmpty(topic)) {
            return false;
        }

        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                List<IBizNetworkSubscribeCallback> listCallback = mapSubscribeCallback.get(topic);
                if (listCallback == null) {
                    listCallback = new ArrayList<IBizNetworkSubscribeCallback>();
                    mapSubscribeCallback.put(topic, listCallback);
                }

                listCallback.add(callback);

                //更新topic链表
                if (!setTopic.contains(topic)) {
                    // The topic is recorded even if the binder has gone away in the meantime, so
                    // reSubscribe sends it on the next connection.
                    setTopic.add(topic);
                    if (networkInterface == null) {
                        return;
                    }
                    try {
                        networkInterface.subscribe("%s/%s/" + topic, 1, subscribeCallback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return true;
    }


    /**
     * The service calls this on a binder thread, so dispatch is posted to the worker thread, where
     * the callback map is owned.
     */
    IMqttSubscribeCallback.Stub subscribeCallback = new IMqttSubscribeCallback.Stub() {
        @Override
        public void onReceivedessage(final String topic, final byte[] message) throws RemoteException {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "topic is : " + topic);
                    String realTopic = null;
                    //去掉topic的前两段前缀
                    if (topic.startsWith("IoTSvcStd_A")) {
                        // Drops the first two path segments when the topic starts with the fixed
                        // prefix, so IoTSvcStd_A/dev1/door becomes door. A topic without the
                        // prefix leaves realTopic null, finds no list and is ignored.
                        realTopic = topic.substring(topic.indexOf('/') + 1);
                        realTopic = realTopic.substring(realTopic.indexOf('/') + 1);
                    }

                    List<IBizNetworkSubscribeCallback> listCallback = mapSubscribeCallback.get(realTopic);
                    if (listCallback == null) {
                        return;
                    }
                    try {
                        // A payload that fails to parse is logged and reaches no callback.
                        // Otherwise every callback registered for the topic receives the command
                        // and the content.
                        IoTGeneralMessagePB.IoTGeneralMessage pb = IoTGeneralMessagePB.IoTGeneralMessage.parseFrom(message);
                        for (IBizNetworkSubscribeCallback callback : listCallback) {
                            callback.onReceivedMessage(pb.getCmd(), pb != null ? pb.getContent() : null);
                        }

                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };


    /**
     * When no service is bound, restarts the reconnect loop at once and returns false; removing
     * before posting keeps only one reconnect chain pending. Otherwise it wraps cmd and content in
     * the general message and returns the service's result, or false on a RemoteException.
     */
    @Override
    public boolean publish(String pubTopic, int cmd, String content) {
        if (networkInterface == null) {
            mWorkerHandler.removeCallbacks(reconnectTask);
            mWorkerHandler.post(reconnectTask);
            return false;
        }
        // content must not be null, because protobuf builder setters reject null with a
        // NullPointerException.
        IoTGeneralMessagePB.IoTGeneralMessage pb = IoTGeneralMessagePB.IoTGeneralMessage.newBuilder().setCmd(cmd).setContent(content).build();
        try {
            return networkInterface.publish(pubTopic, 0, pb.toByteArray(), null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Returns null when no service is bound (after restarting the reconnect loop, as publish
     * does), when the service returns no bytes, or when the call or the parse fails. Otherwise it
     * returns the content field of the reply message.
     */
    @Override
    public String sendRpc(String apiAddress, int cmd, String content) {
        if (networkInterface == null) {
            mWorkerHandler.removeCallbacks(reconnectTask);
            mWorkerHandler.post(reconnectTask);
            return null;
        }
        IoTGeneralMessagePB.IoTGeneralMessage pb = IoTGeneralMessagePB.IoTGeneralMessage.newBuilder().setCmd(cmd).setContent(content).build();
        try {
            byte[] result = networkInterface.sendRpc(apiAddress, pb.toByteArray(), null);
            if (result == null) {
                return null;
            }
            return IoTGeneralMessagePB.IoTGeneralMessage.parseFrom(result).getContent();
        } catch (RemoteException | InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 检查服务是否已安装
     */
    private boolean checkServiceExist() {
        // Resolves the service action within the service package; any match counts as installed.
        // The result is also stored in netServiceExist.
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setAction("com.alipay.iot.service.network");
        intent.setPackage("com.alipay.iot.service");

        List<ResolveInfo> pkList = pm.queryIntentServices(intent, PackageManager.MATCH_ALL);

        netServiceExist = !(pkList == null || pkList.isEmpty());

        Log.d(TAG, "service exist = " + netServiceExist);
        return netServiceExist;
    }

    /**
     * 监听包状态改变
     */
    private void observePackageChanged() {
        // Listens for package added, removed, changed and replaced broadcasts. These broadcasts
        // carry package data, so the filter needs the package data scheme to match them.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addDataScheme("package");

        packageReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                boolean statusOld = netServiceExist;

                checkServiceExist();

                // Reconnects only when the service goes from absent to present; a removal just
                // updates the flag.
                if(!statusOld && netServiceExist){
                    //重新连接服务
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

            // Wraps the binder as the service interface and then replays every recorded topic, so
            // topics subscribed before this connection reach the service.
            networkInterface = INetworkInterface.Stub.asInterface(service);
            reSubscribe();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // Unbinds while networkInterface is still set, because unbindNetworkService returns
            // early once it is null, and then tries to bind again at once. The reconnect loop
            // keeps retrying if that attempt does not connect.
            unbindNetworkService();
            networkInterface = null;
            bindNetworkService();
        }
    };

    /**
     * Skips unbinding when nothing is bound or when the service package is no longer installed.
     */
    private void unbindNetworkService() {
        if (networkInterface == null) {
            return;
        }

        if (!checkServiceExist()) {
            return;
        }
        context.unbindService(mServiceConnection);

    }

    private void bindNetworkService() {
        Log.i(TAG, "bindNetworkService begin");
        // A bind is attempted only when nothing is bound and the service is installed. Success is
        // reported later through onServiceConnected, not by this method.
        if (networkInterface != null || !checkServiceExist()) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.alipay.iot.service.network");
        intent.setPackage("com.alipay.iot.service");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binder proxy to the service. Null means not connected, and subscribe, publish, sendRpc,
     * reSubscribe and both bind helpers test for it.
     */
    private INetworkInterface networkInterface;


    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself ten seconds ahead before binding, so the loop keeps running even
            // while connected, when binding does nothing, until finallize removes it.
            mWorkerHandler.postDelayed(reconnectTask, 10000);
            bindNetworkService();
        }
    };


    /**
     * Sends every recorded topic in the same form that subscribe uses. A RemoteException ends the
     * loop, which leaves the remaining topics unsent until the next connection.
     */
    private void reSubscribe(){

        if(networkInterface == null){
            return;
        }

        try {
            for(String topic: setTopic){
                networkInterface.subscribe("%s/%s/" + topic, 1, subscribeCallback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }





}
