// Stand-in of the device's bus service (action com.alipay.iot.xconnectserver.service.XconnectService.action
// in package com.alipay.iot.service), which CloudBusSDK binds as IClientToServer. It hands each
// package a token and checks it on every call, keeps each package's listener, draws request ids,
// names the device itself as the gateway, and keeps the bus: the sub-devices a run puts in range,
// those discovered (each gets an xpId), their connect and bind state, and the services registered
// on each device. A service call goes to the package that registered the service and its answer
// back to the caller; a call nobody answers gets "timeoutAck" after its timeout (milliseconds). A
// run may also call a service as another device would (call). Heartbeats and time logs are kept.
package com.alipay.iot.device;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alipay.iot.sdk.xconnect.Constant;
import com.alipay.iot.sdk.xconnect.ErrorCodeEnum;
import com.alipay.iot.sdk.xconnect.IClientToServer;
import com.alipay.iot.sdk.xconnect.IServerToClient;
import com.alipay.iot.sdk.xconnect.XpDevice;
import com.alipay.iot.sdk.xconnect.XpMessage;
import com.alipay.iot.sdk.xconnect.XpService;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class XconnectServer extends IClientToServer.Stub {
    public static final String ACTION = "com.alipay.iot.xconnectserver.service.XconnectService.action";

    /**
     * The xpId of each heartbeat, and each time log (logToXp) as sent, oldest first.
     */
    public final List<String> heartbeats = new CopyOnWriteArrayList<>();
    public final List<String> timeLogs = new CopyOnWriteArrayList<>();

    /**
     * The device itself; its xpId is drawn like any other.
     */
    public final XpDevice gateway;

    private final AtomicLong ids = new AtomicLong();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, IServerToClient> listeners = new ConcurrentHashMap<>();
    private final List<XpDevice> inRange = new CopyOnWriteArrayList<>();
    /**
     * The devices on the bus by xpId: the gateway and each one discovered.
     */
    private final Map<String, XpDevice> known = new ConcurrentHashMap<>();
    /**
     * By xpId, then service key: the package that registered the service on that device.
     */
    private final Map<String, Map<String, String>> services = new ConcurrentHashMap<>();
    /**
     * Service calls on their way, by request id: where the answer goes (null when timed out).
     */
    private final Map<Long, Consumer<XpMessage>> waiting = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "xconnect-timer");
        thread.setDaemon(true);
        return thread;
    });

    XconnectServer(IoTDevice device) {
        gateway = new XpDevice(Constant.DEVICE_TYPE_GATEWAY, device.productKey, device.deviceId);
        gateway.setXpId(nextXpId());
        known.put(gateway.getXpId(), gateway);
    }

    /**
     * A sub-device comes in range: discovery finds it from now on.
     */
    public void putInRange(String deviceType, String productKey, String deviceName) {
        inRange.add(new XpDevice(deviceType, productKey, deviceName));
    }

    /**
     * The bus's copy of a known device (its connect state, and "masterXpId" once bound), or null.
     */
    public XpDevice device(String xpId) {
        return known.get(xpId);
    }

    /**
     * Device srcXpId calls service on device dstXpId, as another device on the bus would: the
     * answer, or null when none came within timeoutMs.
     */
    public XpMessage call(String srcXpId, String dstXpId, XpService service, String method, String payload,
                          int timeoutMs) throws Exception {
        XpMessage message = XpMessage.Builder().requestId(ids.incrementAndGet())
                .headers("{\"serviceVersion\":" + service.getVersion() + "}").srcXpId(srcXpId)
                .dstXpId(dstXpId).serviceKey(service.getServiceKey()).method(method).payload(payload).build();
        CompletableFuture<XpMessage> answer = new CompletableFuture<>();
        route(message, timeoutMs, answer::complete);
        return answer.get();
    }

    /**
     * 0 (no token) for an empty certificate; otherwise a new token for pkg, which replaces its last.
     */
    @Override
    public long getToken(String pkg, String certificate) {
        if (TextUtils.isEmpty(certificate)) {
            return 0;
        }
        long token = ids.incrementAndGet();
        tokens.put(pkg, token);
        return token;
    }

    @Override
    public boolean registerListener(String pkg, IServerToClient callback, long token) {
        check(pkg, token);
        listeners.put(pkg, callback);
        return true;
    }

    /**
     * The package leaves the bus: its listener, token and services go.
     */
    @Override
    public void unregisterListener(String pkg, IServerToClient callback, long token) {
        check(pkg, token);
        listeners.remove(pkg, callback);
        tokens.remove(pkg);
        for (Map<String, String> offered : services.values()) {
            offered.values().removeIf(pkg::equals);
        }
    }

    @Override
    public XpDevice getGateway(String pkg, long token) {
        check(pkg, token);
        return copy(gateway, XpDevice.CREATOR);
    }

    @Override
    public long getGlobalRequestId(String pkg, long token) {
        check(pkg, token);
        return ids.incrementAndGet();
    }

    /**
     * Requests are answered with method + "Ack" and the result in errorCode and errorMsg; a
     * service call is routed, and an answer to one (isReq false) goes on to its caller.
     */
    @Override
    public synchronized void clientToServer(String pkg, String method, Bundle extras, long requestId,
                                            boolean isReq, long token) {
        check(pkg, token);
        Bundle in = extras.getBundle(Constant.BUNDLE);
        in.setClassLoader(XpMessage.class.getClassLoader());
        if (!isReq) {
            Consumer<XpMessage> answer = waiting.remove(requestId);
            if (answer != null) {
                answer.accept(copy(in.getParcelable(Constant.XP_MESSAGE), XpMessage.CREATOR));
            }
            return;
        }
        String xpId = in.getString(Constant.XP_ID);
        XpDevice device = xpId == null ? null : known.get(xpId);
        Bundle reply = new Bundle();
        reply.putString(Constant.XP_ID, xpId);
        ErrorCodeEnum result = device == null ? ErrorCodeEnum.DEVICE_NOT_FOUND : ErrorCodeEnum.DEVICE_SUCCESS;
        switch (method) {
            case Constant.THIS_REQ_REMOTE:
                route(copy(in.getParcelable(Constant.XP_MESSAGE), XpMessage.CREATOR), extras.getInt(Constant.TIMEOUT),
                        message -> answer(pkg, requestId, message));
                return;
            case Constant.HEARTBEAT:
                heartbeats.add(xpId);
                return;
            case Constant.LOG_TO_XP:
                timeLogs.add(in.getString(Constant.REPORT_TIME_LOG_RESP_KEY));
                return;
            case Constant.DISCOVERY_DEVICE:
                result = discover(in.getParcelable(Constant.XP_DEVICE), reply);
                break;
            case Constant.CONNECT:
            case Constant.DISCONNECT:
                if (device != null) {
                    device.setConnectStateRemote(Constant.CONNECT.equals(method));
                }
                break;
            case Constant.BIND:
                if (device != null) {
                    device.getProperties().put(Constant.MASTER_XP_ID, gateway.getXpId());
                    reply.putString(Constant.MASTER_XP_ID, gateway.getXpId());
                    reply.putString(Constant.SLAVER_XP_ID, xpId);
                }
                break;
            case Constant.REGISTER_SERVICE:
                if (device != null) {
                    services.computeIfAbsent(xpId, k -> new ConcurrentHashMap<>()).put(serviceKey(in), pkg);
                }
                break;
            case Constant.UN_REGISTER_SERVICE:
                if (services.containsKey(xpId)) {
                    services.get(xpId).remove(serviceKey(in));
                }
                return;
            case Constant.QUERY_DEVICE_LIST:
                List<String> offering = offering(in.getString(Constant.SERVICE_KEY));
                result = offering.isEmpty() ? ErrorCodeEnum.DEVICE_NOT_FOUND_SERVICE : ErrorCodeEnum.DEVICE_SUCCESS;
                if (!offering.isEmpty()) {
                    reply.putString(Constant.DEVICE_LIST, new JSONArray(offering).toString());
                }
                break;
            default:
                return;
        }
        reply.putString(Constant.ERROR_CODE, result.getCode());
        reply.putString(Constant.ERROR_MSG, result.getMsg());
        send(pkg, method + "Ack", reply, requestId, false);
    }

    /**
     * Finds the wanted device in range (by product key and device name); the first discovery gives
     * it an xpId and puts it on the bus.
     */
    private ErrorCodeEnum discover(XpDevice wanted, Bundle reply) {
        int index = inRange.indexOf(wanted);
        if (index < 0) {
            return ErrorCodeEnum.DEVICE_NOT_FOUND;
        }
        XpDevice found = inRange.get(index);
        if (found.getXpId() == null) {
            found.setXpId(nextXpId());
            known.put(found.getXpId(), found);
        }
        reply.putString(Constant.XP_ID, found.getXpId());
        reply.putString(Constant.PRODUCT_KEY, found.getProductKey());
        reply.putString(Constant.DEVICE_NAME, found.getDeviceName());
        return ErrorCodeEnum.DEVICE_SUCCESS;
    }

    private static String serviceKey(Bundle in) {
        return ((XpService) in.getParcelable(Constant.SERVICE_INFO)).getServiceKey();
    }

    private List<String> offering(String serviceKey) {
        List<String> xpIds = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> entry : services.entrySet()) {
            if (entry.getValue().containsKey(serviceKey)) {
                xpIds.add(entry.getKey());
            }
        }
        return xpIds;
    }

    /**
     * Hands the call to the package that offers its service on its device; the answer (or null
     * after timeout ms) goes to answer. An unknown device or service is answered here, as the
     * SDK answers it.
     */
    private void route(XpMessage message, int timeout, Consumer<XpMessage> answer) {
        Map<String, String> offered = services.get(message.getDstXpId());
        String owner = offered == null ? null : offered.get(message.getServiceKey());
        if (owner == null) {
            ErrorCodeEnum error = known.containsKey(message.getDstXpId())
                    ? ErrorCodeEnum.DEVICE_NOT_FOUND_SERVICE : ErrorCodeEnum.DEVICE_NOT_FOUND;
            message.switchId();
            message.setSuccess(false);
            message.setErrorCode(error.getCode());
            message.setErrorMsg(error.getMsg());
            answer.accept(message);
            return;
        }
        long id = message.getRequestId();
        waiting.put(id, answer);
        timer.schedule(() -> {
            if (waiting.remove(id, answer)) {
                answer.accept(null);
            }
        }, timeout, TimeUnit.MILLISECONDS);
        Bundle bundle = new Bundle();
        bundle.putParcelable(Constant.XP_MESSAGE, message);
        send(owner, Constant.REMOTE_REQ_THIS, bundle, id, true);
    }

    private void answer(String pkg, long requestId, XpMessage answer) {
        Bundle bundle = new Bundle();
        if (answer == null) {
            send(pkg, Constant.TIMEOUT_ACK, bundle, requestId, false);
        } else {
            bundle.putParcelable(Constant.XP_MESSAGE, answer);
            send(pkg, Constant.REMOTE_ACK_THIS, bundle, requestId, false);
        }
    }

    private void send(String pkg, String method, Bundle extras, long requestId, boolean isReq) {
        IServerToClient listener = listeners.get(pkg);
        if (listener != null) {
            try {
                listener.serverToClient(method, extras, requestId, isReq);
            } catch (RemoteException e) {
                listeners.remove(pkg, listener);
            }
        }
    }

    private void check(String pkg, long token) {
        Long given = tokens.get(pkg);
        if (given == null || given != token) {
            throw new SecurityException("no valid token for " + pkg);
        }
    }

    private String nextXpId() {
        return "xp" + ids.incrementAndGet();
    }

    /**
     * What crosses a binder is a copy: written to a parcel and read back.
     */
    private static <T extends Parcelable> T copy(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
