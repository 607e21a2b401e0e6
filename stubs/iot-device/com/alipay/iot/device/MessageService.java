// Stand-in of the device's message service (package com.alipay.iot.service, action
// com.alipay.iot.service.message, IMessageInterface): it keeps the registrations per key, send
// delivers a message to the apps registered for its key, and consume reports are recorded.
package com.alipay.iot.device;

import android.app.Application;
import android.os.RemoteException;

import com.alipay.iot.service.message.IMessageComeCallback;
import com.alipay.iot.service.message.IMessageInterface;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageService extends IMessageInterface.Stub {
    /**
     * Each reportMessageConsume: messageId, messageKey, isSuccess, errorCode, errorDesc.
     */
    public final List<List<Object>> consumed = new CopyOnWriteArrayList<>();
    private final Map<String, List<IMessageComeCallback>> callbacks = new ConcurrentHashMap<>();
    private final AtomicInteger cookies = new AtomicInteger();

    /**
     * Routes the service's bind intent on app's host.
     */
    public void offer(Application app) {
        IoTDevice.offer(app, "com.alipay.iot.service.message", IoTDevice.SERVICE_PACKAGE, "MessageService", this);
    }

    /**
     * Delivers the message to every callback registered for key; answers how many got it.
     */
    public int send(String id, String key, long createTime, String content) throws RemoteException {
        List<IMessageComeCallback> registered = callbacks.getOrDefault(key, Arrays.asList());
        for (IMessageComeCallback callback : registered) {
            callback.onMessageCome(id, key, createTime, content);
        }
        return registered.size();
    }

    @Override
    public void reportMessageConsume(String messageId, String messageKey, boolean isSuccess, String errorCode,
                                     String errorDesc) {
        consumed.add(Arrays.asList(messageId, messageKey, isSuccess, errorCode, errorDesc));
    }

    /**
     * Keeps callback for key; the cookie is never 0.
     */
    @Override
    public int registerMessageNotification(String key, IMessageComeCallback callback) {
        callbacks.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(callback);
        return cookies.incrementAndGet();
    }
}
