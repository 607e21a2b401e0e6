// Stand-in of the device's network service (package com.alipay.iot.service, action
// com.alipay.iot.service.network, INetworkInterface): an MQTT hub of its own, with subscriptions
// per topic, and publish delivering to the subscribers of its topic. A topic that starts with the
// "%s/%s" the SDK leaves is filled with the device's namespace, "IoTSvcStd_A_<productKey>", and
// its device id. The cloud is not here: sendRpc is answered by the handler a run registers for
// the operation.
package com.alipay.iot.device;

import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;

import com.alipay.iot.service.network.IMqttSubscribeCallback;
import com.alipay.iot.service.network.INetworkInterface;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class NetworkService extends INetworkInterface.Stub {
    private final IoTDevice device;
    private final Map<String, Set<IMqttSubscribeCallback>> subscribers = new ConcurrentHashMap<>();
    private final Map<String, IoTDeviceIpc.TopicHandler> rpcHandlers = new ConcurrentHashMap<>();

    NetworkService(IoTDevice device) {
        this.device = device;
    }

    /**
     * Routes the service's bind intent on app's host.
     */
    public void offer(Application app) {
        IoTDevice.offer(app, "com.alipay.iot.service.network", IoTDevice.SERVICE_PACKAGE, "NetworkService", this);
    }

    /**
     * The topic as the hub names it: a leading "%s/%s" becomes the device's namespace and id.
     */
    public String fill(String topic) {
        return topic.startsWith("%s/%s") ? "IoTSvcStd_A_" + device.productKey + "/" + device.deviceId
                + topic.substring(5) : topic;
    }

    /**
     * sendRpc for operationType is answered by handler from now on.
     */
    public void answer(String operationType, IoTDeviceIpc.TopicHandler handler) {
        rpcHandlers.put(operationType, handler);
    }

    /**
     * The subscribers of topic, as the hub names it.
     */
    public Set<IMqttSubscribeCallback> subscribers(String topic) {
        return subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArraySet<>());
    }

    /**
     * The service restarts: the subscriptions are gone.
     */
    public void restart() {
        subscribers.clear();
    }

    @Override
    public void subscribe(String topic, int qos, IMqttSubscribeCallback callback) {
        subscribers(fill(topic)).add(callback);
    }

    /**
     * Delivers payload to each subscriber of the topic; true, as a hub accepts a topic that no
     * one has subscribed.
     */
    @Override
    public boolean publish(String topic, int qos, byte[] payload, Bundle extra) throws RemoteException {
        String filled = fill(topic);
        for (IMqttSubscribeCallback callback : subscribers(filled)) {
            callback.onReceivedessage(filled, payload);
        }
        return true;
    }

    /**
     * The reply of the handler registered for operationType; null without one, or when it fails.
     */
    @Override
    public byte[] sendRpc(String operationType, byte[] request, Bundle extra) {
        IoTDeviceIpc.TopicHandler handler = rpcHandlers.get(operationType);
        try {
            return handler == null ? null : handler.onCall(request);
        } catch (Exception e) {
            return null;
        }
    }
}
