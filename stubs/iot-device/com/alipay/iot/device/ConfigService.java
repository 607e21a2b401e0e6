// Stand-in of the device's config service (package com.alipay.iot.service, action
// com.alipay.iot.service.config, IConfigInterface): a key-value store. getValue answers later, on
// the host's main looper, as a remote service answers on its own time; put changes a value and
// tells every callback registered for its key.
package com.alipay.iot.device;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.alipay.iot.service.config.IConfigChangedCallback;
import com.alipay.iot.service.config.IConfigInterface;
import com.alipay.iot.service.config.IGetConfigCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ConfigService extends IConfigInterface.Stub {
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, List<IConfigChangedCallback>> callbacks = new ConcurrentHashMap<>();
    private final AtomicInteger cookies = new AtomicInteger();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Routes the service's bind intent on app's host.
     */
    public void offer(Application app) {
        IoTDevice.offer(app, "com.alipay.iot.service.config", IoTDevice.SERVICE_PACKAGE, "ConfigService", this);
    }

    /**
     * Sets or changes the value of key; every callback registered for key hears onConfigChanged.
     */
    public void put(String key, String value) throws RemoteException {
        values.put(key, value);
        for (IConfigChangedCallback callback : registered(key)) {
            callback.onConfigChanged(key, value);
        }
    }

    /**
     * The callbacks registered for key.
     */
    public List<IConfigChangedCallback> registered(String key) {
        return callbacks.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
    }

    /**
     * The service restarts: the values stay, the registrations are gone.
     */
    public void restart() {
        callbacks.clear();
    }

    /**
     * onConfigCome(found, key, value), with value null for a key not in the store.
     */
    @Override
    public void getValue(String key, IGetConfigCallback callback) {
        String value = values.get(key);
        main.post(() -> {
            try {
                callback.onConfigCome(value != null, key, value);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Keeps callback for key; the cookie is never 0.
     */
    @Override
    public int registerValueChangedNotification(String key, IConfigChangedCallback callback) {
        registered(key).add(callback);
        return cookies.incrementAndGet();
    }
}
