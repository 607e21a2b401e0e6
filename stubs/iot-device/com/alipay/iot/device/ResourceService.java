// Stand-in of the device's resource service: the binder pool's binder 1020 (IResourceInterface).
// It holds the resources delivered to each package under each resource id, answers getResource
// from them, and keeps a request that finds none pending until a delivery or its cancel. A run
// delivers with deliver(); the state reports the apps send are kept in reports.
package com.alipay.iot.device;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.alipay.iot.api.pojo.ResourceBaseInfo;
import com.alipay.iot.api.pojo.ResourceEventInfo;
import com.alipay.iot.service.resource.IGetResourceCallback;
import com.alipay.iot.service.resource.IResourceDeliveryCallback;
import com.alipay.iot.service.resource.IResourceInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ResourceService extends IResourceInterface.Stub {
    public static final int BINDER_CODE = 1020;

    /**
     * The state reports received, per package (the caller's bizCode).
     */
    public final Map<String, List<ResourceEventInfo>> reports = new ConcurrentHashMap<>();
    /**
     * While true the service is gone: getResource fails as a call on a dead binder does.
     */
    public volatile boolean dead;

    private final Map<String, List<ResourceBaseInfo>> resources = new ConcurrentHashMap<>();
    private final Map<String, IResourceDeliveryCallback> deliveryCallbacks = new ConcurrentHashMap<>();
    private final Map<String, List<IGetResourceCallback>> pending = new ConcurrentHashMap<>();

    private static String key(String pkg, String resourceId) {
        return pkg + "/" + resourceId;
    }

    /**
     * Adds resources for package pkg under resourceId, then answers the pending getResource calls
     * and tells the delivery callback registered for them, each with all resources held there.
     */
    public void deliver(String pkg, String resourceId, ResourceBaseInfo... delivered) {
        String key = key(pkg, resourceId);
        List<ResourceBaseInfo> held = resources.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
        held.addAll(Arrays.asList(delivered));
        List<IGetResourceCallback> waiting = pending.remove(key);
        try {
            for (IGetResourceCallback callback : waiting == null ? new ArrayList<IGetResourceCallback>() : waiting) {
                callback.onGetResource(true, new ArrayList<>(held));
            }
            IResourceDeliveryCallback callback = deliveryCallbacks.get(key);
            if (callback != null) {
                callback.onResourceDelivery(resourceId, new ArrayList<>(held));
            }
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers at once when resources are held for the package and id; otherwise the request waits.
     */
    @Override
    public int getResource(String resourceId, String bizCode, IGetResourceCallback callback) throws RemoteException {
        if (dead) {
            throw new DeadObjectException();
        }
        List<ResourceBaseInfo> held = resources.get(key(bizCode, resourceId));
        if (held == null || held.isEmpty()) {
            pending.computeIfAbsent(key(bizCode, resourceId), k -> new CopyOnWriteArrayList<>()).add(callback);
        } else {
            callback.onGetResource(true, new ArrayList<>(held));
        }
        return 0;
    }

    @Override
    public int cancelGetResource(String resourceId, String bizCode, IGetResourceCallback callback) {
        List<IGetResourceCallback> waiting = pending.get(key(bizCode, resourceId));
        if (waiting != null) {
            waiting.removeIf(c -> c.asBinder() == callback.asBinder());
        }
        return 0;
    }

    @Override
    public int registerResourceDeliveryNotification(String resourceId, String bizCode, IResourceDeliveryCallback callback) {
        deliveryCallbacks.put(key(bizCode, resourceId), callback);
        return 0;
    }

    @Override
    public int unregisterResourceDeliveryNotification(String resourceId, String bizCode) {
        deliveryCallbacks.remove(key(bizCode, resourceId));
        return 0;
    }

    @Override
    public int reportResourceEventState(String bizCode, ResourceEventInfo eventInfo) {
        reports.computeIfAbsent(bizCode, k -> new CopyOnWriteArrayList<>()).add(eventInfo);
        return 0;
    }
}
