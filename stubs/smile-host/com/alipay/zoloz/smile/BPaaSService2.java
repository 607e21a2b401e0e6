// Stand-in of the BPaaS service of the host app com.alipay.zoloz.smile (action
// com.alipay.iot.bpaas.api.BPaaSService2), for the Robolectric host. It answers from the caller's
// input and its own state: the apps it knows (apps) and those inited, the started sessions by
// session id (a cart that adds up amounts, a camera that streams frames through shared memory), the
// subscribed topics and the receiver that "connect" handed over, the booths with their rectangle,
// the ad content stages and the app's local service that it binds and invokes.
package com.alipay.zoloz.smile;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.system.ErrnoException;

import com.alipay.iot.bpaas.api.IBPaaSReceiver;
import com.alipay.iot.bpaas.api.IBPaaSService2;
import com.alipay.iot.bpaas.api.LocalServiceInterface;
import com.alipay.iot.bpaas.api.app.AppInfo;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.EventMessage;
import com.alipay.iot.bpaas.api.service.IInitCallback;
import com.alipay.iot.bpaas.api.service.IServiceCallback;
import com.alipay.iot.bpaas.api.service.LocalServiceCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class BPaaSService2 extends IBPaaSService2.Stub {
    public static final String ACTION = "com.alipay.iot.bpaas.api.BPaaSService2";
    public static final ComponentName COMPONENT = new ComponentName(SmileHost.PACKAGE, SmileHost.PACKAGE + ".BPaaSService2");
    /**
     * The package's meta-data bpaas_sdk_version.
     */
    public static final String SDK_VERSION = "3.0.1";
    /**
     * A cart: start and each invoke add params "amount" (int); the result holds total and items.
     */
    public static final String SERVICE_CART = "BPaaSCart";
    /**
     * A camera: start opens shared memory for frames of params width x height bytes (event 20001),
     * frame() writes one, stop releases it (event 20003).
     */
    public static final String SERVICE_CAMERA = "BPaaSFaceSmileRegister2D";
    /**
     * Where the booth's layout and destroy commands go.
     */
    public static final String SERVICE_BOOTH_LOCAL = "_BoothLocalService";
    /**
     * subCodes of the host: an app it does not know, an app not inited, a session it does not
     * run, a service it does not offer, a stage out of turn.
     */
    public static final String CODE_UNKNOWN_APP = "B1001";
    public static final String CODE_NOT_INITED = "B1002";
    public static final String CODE_NO_SESSION = "B1003";
    public static final String CODE_UNKNOWN_SERVICE = "B1004";
    public static final String CODE_STAGE = "B1005";
    /**
     * Events of the camera: frames in shared memory, a frame that does not fit, the camera
     * released. Those of the cart: its total changed.
     */
    public static final String EVENT_LARGE_CHANNEL = "20001";
    public static final String EVENT_CAMERA_ERROR = "20002";
    public static final String EVENT_CAMERA_RELEASE = "20003";
    public static final String EVENT_CART = "cartChanged";
    private static final byte IDLE = 0;
    private static final byte WRITTEN = 1;
    private static final byte WRITING = 2;

    /**
     * The app ids the host knows; init of any other fails with CODE_UNKNOWN_APP.
     */
    public final Set<String> apps = new CopyOnWriteArraySet<>();
    /**
     * The extInfo of each app's last successful init, by app id.
     */
    public final Map<String, Bundle> inited = new ConcurrentHashMap<>();
    /**
     * The topics the apps' last "subscribe" call named.
     */
    public final Set<String> topics = new CopyOnWriteArraySet<>();
    /**
     * The live booths' rectangles on the screen, by app id, and every booth command's params.
     */
    public final Map<String, Rect> booths = new ConcurrentHashMap<>();
    public final List<Bundle> boothCommands = new CopyOnWriteArrayList<>();
    /**
     * The ad content stages, in order.
     */
    public final List<String> adStages = new CopyOnWriteArrayList<>();
    /**
     * Requests the host answers 1001/E69002 before it answers again: its cloud is out of reach.
     */
    public final AtomicInteger cloudOutage = new AtomicInteger();
    /**
     * Start requests by session id, counted each time one arrives.
     */
    public final Map<String, Integer> starts = new ConcurrentHashMap<>();
    /**
     * "connect" calls so far: one per connection of the SDK.
     */
    public final AtomicInteger connects = new AtomicInteger();
    /**
     * The local service's results by call id, and its events.
     */
    public final Map<String, Bundle> localResults = new ConcurrentHashMap<>();
    public final List<EventMessage> localEvents = new CopyOnWriteArrayList<>();

    private static BPaaSService2 running;
    private final Set<ServiceConnection> connections = new CopyOnWriteArraySet<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Answer, String> held = new LinkedHashMap<>();
    private boolean holding;
    private IBPaaSReceiver receiver;
    private LocalServiceInterface local;
    private int localCalls;
    private final LocalServiceCallback.Stub localCallback = new LocalServiceCallback.Stub() {
        @Override
        public void onResult(String componentId, Bundle result, String id) {
            localResults.put(id, result);
        }

        @Override
        public void onEvent(String componentId, EventMessage msg, Bundle appInfo, String id) {
            localEvents.add(msg);
        }
    };

    private interface Answer {
        void send() throws RemoteException;
    }

    /**
     * A started service: its service code, its callback, and the cart's sum or the camera's memory.
     */
    private static class Session {
        final String serviceCode;
        final IServiceCallback callback;
        int total;
        int items;
        SharedMemory memory;
        ByteBuffer buffer;

        Session(String serviceCode, IServiceCallback callback) {
            this.serviceCode = serviceCode;
            this.callback = callback;
        }
    }

    /**
     * A new host's service ends the one before it, as a new install ends the old process.
     */
    public BPaaSService2() {
        if (running != null) {
            running.restart();
        }
        running = this;
    }

    /**
     * The process ends and starts again: sessions, answers not sent, booths, topics and the receiver
     * end (the apps it knows and has inited stay), and each connection is told it is lost.
     */
    public void restart() {
        synchronized (this) {
            for (Session session : sessions.values()) {
                close(session);
            }
            sessions.clear();
            held.clear();
            holding = false;
            booths.clear();
            topics.clear();
            receiver = null;
        }
        for (ServiceConnection connection : connections) {
            connections.remove(connection);
            connection.onServiceDisconnected(COMPONENT);
        }
    }

    /**
     * From now on the answers to start and invoke wait for release(); a stop drops its session's.
     */
    public synchronized void hold() {
        holding = true;
    }

    public void release() throws RemoteException {
        List<Answer> answers;
        synchronized (this) {
            holding = false;
            answers = new ArrayList<>(held.keySet());
            held.clear();
        }
        for (Answer answer : answers) {
            answer.send();
        }
    }

    /**
     * Pushes a topic event through the receiver of "connect"; false when no app subscribed the
     * topic.
     */
    public boolean push(String topic, String data, Bundle extra) throws RemoteException {
        IBPaaSReceiver to = receiver;
        if (to == null || !topics.contains(topic)) {
            return false;
        }
        Bundle event = new Bundle();
        event.putInt("__type__", 3);
        event.putString("__topic__", topic);
        event.putString("__data__", data);
        event.putBundle("__extra__", extra);
        to.call(event);
        return true;
    }

    /**
     * The camera of the session writes a frame into its shared memory, when the reader has taken
     * the last one; a frame larger than the memory is reported as event 20002.
     */
    public synchronized boolean frame(String sessionId, byte[] frame) throws RemoteException {
        Session session = sessions.get(sessionId);
        if (session == null || session.buffer == null) {
            return false;
        }
        ByteBuffer buffer = session.buffer;
        if (frame.length > buffer.capacity() - 1) {
            session.callback.onEvent(session.serviceCode, EVENT_CAMERA_ERROR,
                    bundle("message", "frame of " + frame.length + " bytes, room for " + (buffer.capacity() - 1)));
            return false;
        }
        if (buffer.get(0) != IDLE) {
            return false;
        }
        buffer.put(0, WRITING);
        ByteBuffer to = buffer.duplicate();
        to.position(1);
        to.put(frame);
        buffer.put(0, WRITTEN);
        return true;
    }

    /**
     * Binds the app's LocalService subclass named by component and registers the host's listener.
     */
    public void bindLocalService(ComponentName component) throws ReflectiveOperationException, RemoteException {
        Intent intent = new Intent().setComponent(component);
        Class<? extends Service> type = Class.forName(component.getClassName(), true, getClass().getClassLoader())
                .asSubclass(Service.class);
        local = LocalServiceInterface.Stub.asInterface(Robolectric.buildService(type, intent).create().get().onBind(intent));
        local.registerListener(localCallback);
    }

    /**
     * Invokes the bound local service's component with params; returns the call id, under which
     * its result arrives in localResults.
     */
    public String invokeLocal(String componentId, Bundle params) throws RemoteException {
        String id = componentId + "-" + (++localCalls);
        Bundle appInfo = new Bundle();
        appInfo.putBundle("params", params);
        local.invokeLocalService(componentId, appInfo, id);
        return id;
    }

    /**
     * Inits an app the host knows; any other fails with CODE_UNKNOWN_APP.
     */
    @Override
    public void init(Bundle extInfo, IInitCallback cb) throws RemoteException {
        String appId = extInfo.getString("appId");
        if (apps.contains(appId)) {
            inited.put(appId, extInfo);
            cb.onSuccess();
        } else {
            cb.onFail(CODE_UNKNOWN_APP, "unknown app " + appId);
        }
    }

    /**
     * Starts a session of the service code, a booth (params type "booth") or an ad content stage
     * (type "AdContent").
     */
    @Override
    public synchronized void startService(String appId, String serviceCode, AppInfo appInfo, Bundle params,
                                          IServiceCallback cb) throws RemoteException {
        String sessionId = sessionId(params);
        starts.merge(sessionId, 1, Integer::sum);
        String type = params.getString("type", "");
        BPaaSResponse refusal = refusal(appId);
        if (refusal != null) {
            answer(sessionId, cb, refusal);
        } else if (type.equals("booth")) {
            boothCommands.add(params);
            booths.put(appId, rect(params));
            answer(sessionId, cb, ok(bundle("success", true)));
        } else if (type.equals("AdContent")) {
            answer(sessionId, cb, stage(params.getString("stage")));
        } else if (serviceCode.equals(SERVICE_CART) || serviceCode.equals(SERVICE_CAMERA)) {
            Session session = new Session(serviceCode, cb);
            sessions.put(sessionId, session);
            if (serviceCode.equals(SERVICE_CAMERA)) {
                openCamera(session, params.getInt("width") * params.getInt("height"));
                answer(sessionId, cb, ok(bundle("frameSize", session.buffer == null ? 0 : session.buffer.capacity() - 1)));
            } else {
                answer(sessionId, cb, add(session, params));
            }
        } else {
            answer(sessionId, cb, fail(CODE_UNKNOWN_SERVICE, "no service " + serviceCode));
        }
    }

    /**
     * Adds to the cart of the session, or carries a booth command (layout 2000, destroy 3).
     */
    @Override
    public synchronized void invoke(String appId, String serviceCode, AppInfo appInfo, Bundle params,
                                    IServiceCallback cb) throws RemoteException {
        String sessionId = sessionId(params);
        Session session = sessions.get(sessionId);
        BPaaSResponse refusal = refusal(appId);
        if (refusal != null) {
            answer(sessionId, cb, refusal);
        } else if (serviceCode.equals(SERVICE_BOOTH_LOCAL)) {
            boothCommands.add(params);
            boolean live = booths.containsKey(appId);
            if (params.getInt("commandCode") == 3) {
                booths.remove(appId);
            } else if (live) {
                booths.put(appId, rect(params));
            }
            answer(sessionId, cb, live ? ok(bundle("success", true)) : fail(CODE_NO_SESSION, "no booth"));
        } else if (session == null || !serviceCode.equals(SERVICE_CART)) {
            answer(sessionId, cb, fail(CODE_NO_SESSION, "no session " + sessionId));
        } else {
            answer(sessionId, cb, add(session, params));
        }
    }

    /**
     * Ends the session of extInfo's session id: the cart answers its sum, the camera is released
     * (event 20003 through the start's callback), and an answer the host still holds is dropped.
     */
    @Override
    public synchronized void stopBPaaSService(String appId, String serviceCode, Bundle params, Bundle extInfo,
                                              IServiceCallback cb) throws RemoteException {
        String sessionId = extInfo.getString("bpaasSessionId", "");
        Session session = sessions.remove(sessionId);
        held.values().removeIf(id -> id.equals(sessionId));
        if (session == null) {
            cb.onResponse(fail(CODE_NO_SESSION, "no session " + sessionId));
            return;
        }
        if (session.buffer != null) {
            close(session);
            session.callback.onEvent(serviceCode, EVENT_CAMERA_RELEASE, new Bundle());
        }
        Bundle result = bundle("total", session.total);
        result.putInt("items", session.items);
        cb.onResponse(ok(result));
    }

    /**
     * "connect" keeps the receiver and the SDK's connection; "subscribe" keeps the topics of the
     * JSON list under __extra__.subscribeInfo and answers their count.
     */
    @Override
    public Bundle call(Bundle req) throws RemoteException {
        String method = req.getString("__method__", "");
        if (method.equals("connect")) {
            receiver = IBPaaSReceiver.Stub.asInterface(req.getBinder("__receiver__"));
            connections.addAll(SmileHost.connectionsOf("com.alipay.iot.bpaas."));
            connects.incrementAndGet();
            return null;
        }
        if (method.equals("subscribe")) {
            Bundle extra = req.getBundle("__extra__");
            try {
                JSONArray list = new JSONArray(extra == null ? "[]" : extra.getString("subscribeInfo", "[]"));
                Set<String> named = new CopyOnWriteArraySet<>();
                for (int i = 0; i < list.length(); i++) {
                    named.add(list.getJSONObject(i).getString("topic"));
                }
                topics.retainAll(named);
                topics.addAll(named);
                return bundle("count", list.length());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return null;
    }

    private BPaaSResponse refusal(String appId) {
        return inited.containsKey(appId) ? null : fail(CODE_NOT_INITED, "app " + appId + " not inited");
    }

    /**
     * Adds params "amount" to the cart and tells the caller the new total.
     */
    private BPaaSResponse add(Session session, Bundle params) throws RemoteException {
        if (cloudOutage.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            return fail("E69002", "cloud out of reach");
        }
        session.total += params.getInt("amount");
        session.items++;
        Bundle result = bundle("total", session.total);
        result.putInt("items", session.items);
        session.callback.onEvent(session.serviceCode, EVENT_CART, bundle("total", session.total));
        return ok(result);
    }

    /**
     * Shared memory of one status byte and the frame, handed over with event 20001.
     */
    private void openCamera(Session session, int frameSize) throws RemoteException {
        try {
            session.memory = SharedMemory.create("camera", 1 + frameSize);
            session.buffer = session.memory.mapReadWrite();
        } catch (ErrnoException e) {
            session.callback.onEvent(session.serviceCode, EVENT_CAMERA_ERROR, bundle("message", e.getMessage()));
            return;
        }
        Bundle extra = new Bundle();
        extra.putParcelable("sharedMemory", session.memory);
        session.callback.onEvent(session.serviceCode, EVENT_LARGE_CHANNEL, extra);
    }

    private static void close(Session session) {
        if (session.buffer != null) {
            SharedMemory.unmap(session.buffer);
            session.memory.close();
            session.buffer = null;
        }
    }

    /**
     * Keeps a stage: start first, then resume or pause, destory last.
     */
    private BPaaSResponse stage(String stage) {
        String last = adStages.isEmpty() ? "destory" : adStages.get(adStages.size() - 1);
        boolean inTurn = "start".equals(stage) ? last.equals("destory")
                : ("resume".equals(stage) || "pause".equals(stage) || "destory".equals(stage)) && !last.equals("destory");
        if (!inTurn) {
            return fail(CODE_STAGE, "stage " + stage + " after " + last);
        }
        adStages.add(stage);
        Bundle result = bundle("success", true);
        result.putString("stage", stage);
        return ok(result);
    }

    private void answer(String sessionId, IServiceCallback cb, BPaaSResponse response) throws RemoteException {
        if (holding) {
            held.put(() -> cb.onResponse(response), sessionId);
        } else {
            cb.onResponse(response);
        }
    }

    private static String sessionId(Bundle params) {
        Bundle extInfo = params.getBundle("__bpaas_extInfo");
        return extInfo == null ? "" : extInfo.getString("bpaasSessionId", "");
    }

    /**
     * The booth's rectangle on the screen, from its layout and its location.
     */
    private static Rect rect(Bundle params) {
        Rect rect = new Rect(params.getInt("layoutLeft"), params.getInt("layoutTop"),
                params.getInt("layoutRight"), params.getInt("layoutBottom"));
        rect.offsetTo(params.getInt("locationOnScreenX"), params.getInt("locationOnScreenY"));
        return rect;
    }

    private static BPaaSResponse ok(Bundle result) {
        return new BPaaSResponse(BPaaSResponse.RESULT_CODE_SUCCESS, BPaaSResponse.ECODE_SUCCESS, result, null);
    }

    private static BPaaSResponse fail(String subCode, String message) {
        return new BPaaSResponse(BPaaSResponse.RESULT_CODE_FAIL, subCode, message, null, null);
    }

    private static Bundle bundle(String key, Object value) {
        Bundle bundle = new Bundle();
        if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else {
            bundle.putString(key, String.valueOf(value));
        }
        return bundle;
    }
}
