/*
 * Drives the BPaaSApi singleton against a fake host app (SmileHost) that Robolectric installs anew
 * before each test. setUp registers one app id with the host and inits it. Each test then starts,
 * invokes or stops services, subscribes to topics, or drives booth, ad and local-service flows,
 * and checks both the SDK's answers and what the host recorded. Answers are awaited by running the
 * clock until a condition holds or a 20_000 bound passes. Several tests hold, release or restart
 * the host to cover timeouts, retries, a late answer and host death.
 */
package com.alipay.iot.bpaas.api;

import static com.alipay.zoloz.smile2pay.ZolozRun.await;
import static com.alipay.zoloz.smile2pay.ZolozRun.logger;
import static com.alipay.zoloz.smile2pay.ZolozRun.params;
import static com.alipay.zoloz.smile2pay.ZolozRun.runClockUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.alipay.iot.app.booth.module.BpaasBoothView;
import com.alipay.iot.bpaas.api.ipc.impl.BPaaSIpcChannel;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.EventMessage;
import com.alipay.iot.bpaas.api.service.LocalService;
import com.alipay.zoloz.smile.BPaaSService2;
import com.alipay.zoloz.smile.SmileHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * BPaaS on a host app installed anew for each test: BPaaSApi stays one instance, and each test's
 * init connects it to the new host.
 */
@RunWith(RobolectricTestRunner.class)
public class BPaaSTest {
    /**
     * This is the only id setUp adds to the host's app list. The other ids used in the tests are
     * ones the host does not know.
     */
    private static final String APP = "2021000000000001";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The singleton outlives each test, so every setUp must init it again against the newly
     * installed host.
     */
    private final BPaaSApi api = BPaaSApi.getInstance();
    private SmileHost host;

    @Before
    public void setUp() throws Exception {
        // The host must be installed before init, or init would reach the previous test's host.
        host = SmileHost.install(app);
        // Without this entry, init of APP fails with CODE_UNKNOWN_APP, as happens for the unlisted
        // id in initIsPerAppAndAStartNeedsIt.
        host.bpaas.apps.add(APP);
        assertEquals("ok", init(APP));
    }

    /**
     * Keeps the response and the events ("code" and their bundles) a request gets.
     */
    private static class Calls implements BPaaSCallback {
        /**
         * Only the last response is kept, and a second one overwrites the first. Tests such as
         * startWithoutAnAnswerTimesOut rely on this to see whether a late answer replaced the
         * earlier one.
         */
        final AtomicReference<BPaaSResponse> response = new AtomicReference<>();
        /**
         * events and bundles are appended in the same callback, so bundles.get(i) belongs to
         * events.get(i).
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<Bundle> bundles = new CopyOnWriteArrayList<>();

        @Override
        public void onResponse(BPaaSResponse r) {
            response.set(r);
        }

        @Override
        public void onEvent(String name, String code, Bundle bundle) {
            events.add(code);
            bundles.add(bundle);
        }

        BPaaSResponse await() throws InterruptedException {
            // This fails the test instead of returning null when no response arrives within the
            // bound.
            assertTrue("no response", runClockUntil(() -> response.get() != null, 20_000));
            return response.get();
        }
    }

    /**
     * A local service that answers its params' text in capitals, after an event with the text.
     */
    public static class UpperService extends LocalService {
        @Override
        protected void localService(String componentId, Bundle params, String id, Bundle appInfo) {
            // The params must hold "text", because toUpperCase would throw on a missing value.
            String text = params.getString("text");
            // The event is sent before the result, so the host's first local event carries the
            // original lower-case text checked in hostInvokesTheAppsLocalService.
            onEvent(componentId, EventMessage.build("received", text), appInfo, id);
            Bundle result = new Bundle();
            result.putString("text", text.toUpperCase());
            // The answer Bundle is nested under "result", which is where the test reads "text"
            // from.
            onResult(componentId, buildResult(true, "E00000", "ok", result), id);
        }

        @Override
        protected void onDismiss(String componentId, Bundle appInfo, String id) {
        }
    }

    /**
     * Turns the async init into a string: "ok" on success, otherwise the failure reason, such as
     * "E69003" for an empty id.
     */
    private String init(String appId) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        api.init(app, appId, "1.0", null, new BPaaSInitCallback() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onFail(String reason) {
                result.set(reason);
            }
        });
        return await(result);
    }

    private static Bundle amount(int amount) {
        Bundle params = new Bundle();
        params.putInt("amount", amount);
        return params;
    }

    /**
     * Returns right after sending. The caller awaits the answer, and the session id the start
     * returns is dropped.
     */
    private Calls start(String appId, String serviceCode, Bundle params) {
        Calls calls = new Calls();
        api.startBPaaSService(appId, serviceCode, params, calls);
        return calls;
    }

    @Test
    public void initIsPerAppAndAStartNeedsIt() throws Exception {
        // The host records the caller's package name for each inited app.
        assertEquals(app.getPackageName(), host.bpaas.inited.get(APP).getString("packageName"));
        assertEquals("E69003", init(""));
        assertEquals(BPaaSService2.CODE_UNKNOWN_APP, init("2021000000000009"));
        // The id whose init failed gets CODE_NOT_INITED, while the id that never went through init
        // gets E69009.
        assertEquals(BPaaSService2.CODE_NOT_INITED,
                start("2021000000000009", BPaaSService2.SERVICE_CART, amount(1)).await().getSubCode());
        assertEquals("E69009", start("2021000000000008", BPaaSService2.SERVICE_CART, amount(1)).await().getSubCode());
    }

    @Test
    public void startsAnswerFromTheirParamsWithEvents() throws Exception {
        Calls bundleForm = new Calls();
        String first = api.startBPaaSService(APP, BPaaSService2.SERVICE_CART, amount(250), bundleForm);
        Calls mapForm = new Calls();
        // Both the Bundle form and the key/value form reach the cart with the same meaning, and
        // each start returns a distinct session id.
        String second = api.startBPaaSService(APP, BPaaSService2.SERVICE_CART, params("amount", 400), mapForm);

        assertEquals(250, bundleForm.await().getResult().getInt("total"));
        assertEquals(400, mapForm.await().getResult().getInt("total"));
        // The cart emits exactly one EVENT_CART event, and its bundle carries the same total as
        // the response.
        assertEquals(Arrays.asList(BPaaSService2.EVENT_CART), mapForm.events);
        assertEquals(400, mapForm.bundles.get(0).getInt("total"));
        assertNotEquals(first, second);
    }

    @Test
    public void cameraFramesComeThroughSharedMemory() throws Exception {
        Bundle size = new Bundle();
        size.putInt("width", 4);
        size.putInt("height", 2);
        Calls camera = new Calls();
        String session = api.startBPaaSService(APP, BPaaSService2.SERVICE_CAMERA, size, camera);
        // frameSize is width × height here: 4 × 2 = 8 bytes.
        assertEquals(8, camera.await().getResult().getInt("frameSize"));
        // Only "10001" arrives at start. The frame, reject and stop codes follow at indexes 1, 2
        // and 3.
        assertEquals(Arrays.asList("10001"), camera.events);

        byte[] frame = {1, 2, 3, 4, 5, 6, 7, 8};
        // The host writes the frame into the session's shared memory and returns true when it
        // fits.
        assertTrue(host.bpaas.frame(session, frame));
        assertTrue(runClockUntil(() -> camera.events.contains("10002"), 20_000));
        assertArrayEquals(frame, camera.bundles.get(1).getByteArray("data"));
        // 9 bytes exceed the 8-byte frame, so the host refuses the frame and the SDK reports
        // "10003" at once.
        assertFalse(host.bpaas.frame(session, new byte[9]));
        assertEquals("10003", camera.events.get(2));

        Calls stop = new Calls();
        api.stopBPaaSService(APP, BPaaSService2.SERVICE_CAMERA, new Bundle(), session, stop);
        assertEquals(1000, stop.await().getCode());
        assertEquals("10004", camera.events.get(3));
    }

    @Test
    public void invokeAddsToItsSession() throws Exception {
        Calls cart = new Calls();
        // The session id from start is the key that invoke and stop use to reach the same cart.
        String session = api.startBPaaSService(APP, BPaaSService2.SERVICE_CART, amount(250), cart);
        cart.await();
        Calls invoke = new Calls();
        api.invoke(APP, BPaaSService2.SERVICE_CART, params("amount", 100), session, invoke);
        // The cart totals both amounts, 250 + 100 = 350, and counts two items.
        assertEquals(350, invoke.await().getResult().getInt("total"));
        assertEquals(2, invoke.response.get().getResult().getInt("items"));

        Calls noSession = new Calls();
        api.invoke(APP, BPaaSService2.SERVICE_CART, params("amount", 100), "", noSession);
        // The empty session is rejected before any host round trip, so the response is read
        // without awaiting.
        assertEquals("E69016", noSession.response.get().getSubCode());
    }

    @Test
    public void stopEndsItsSession() throws Exception {
        Calls cart = new Calls();
        String session = api.startBPaaSService(APP, BPaaSService2.SERVICE_CART, amount(300), cart);
        cart.await();
        Calls stop = new Calls();
        api.stopBPaaSService(APP, BPaaSService2.SERVICE_CART, new Bundle(), session, stop);
        // Stop answers with the session's final total. After that, the session is gone and invoke
        // gets CODE_NO_SESSION.
        assertEquals(300, stop.await().getResult().getInt("total"));

        Calls invoke = new Calls();
        api.invoke(APP, BPaaSService2.SERVICE_CART, params("amount", 1), session, invoke);
        assertEquals(BPaaSService2.CODE_NO_SESSION, invoke.await().getSubCode());
    }

    @Test
    public void topicsSubscribedArePushedByTheHost() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        api.subscribe(APP, "order.paid", null, (topic, data, extra) -> got.add(topic + " " + data));
        // The subscription reaches the host asynchronously, so the test waits for the host to list
        // the topic before pushing.
        assertTrue(runClockUntil(() -> host.bpaas.topics.contains("order.paid"), 20_000));
        assertTrue(host.bpaas.push("order.paid", "T-1", null));
        assertEquals(Arrays.asList("order.paid T-1"), got);

        api.unsubscribe(APP, "order.paid");
        assertTrue(runClockUntil(() -> !host.bpaas.topics.contains("order.paid"), 20_000));
        // push returns false once the host has no subscriber for the topic, and got keeps its
        // single entry.
        assertFalse(host.bpaas.push("order.paid", "T-2", null));
        assertEquals(1, got.size());
    }

    @Test
    public void aSubscriberThatUnsubscribesOnItsEventLeavesTheEventToTheOthers() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        api.subscribe(APP, "order.refunded", null, (topic, data, extra) -> {
            got.add("once " + data);
            // Unsubscribing from inside the callback must not keep the other subscriber from
            // getting R-1. It also must not remove the topic while that subscriber remains, which
            // is why it still gets R-2.
            api.unsubscribe(APP, topic);
        });
        api.subscribe(APP, "order.refunded", null, (topic, data, extra) -> got.add("each " + data));
        assertTrue(runClockUntil(() -> host.bpaas.topics.contains("order.refunded"), 20_000));
        assertTrue(host.bpaas.push("order.refunded", "R-1", null));
        assertTrue(host.bpaas.push("order.refunded", "R-2", null));
        assertEquals(Arrays.asList("once R-1", "each R-1", "each R-2"), got);
        // Drops the remaining subscriber so the topic does not outlive this test.
        api.unsubscribe(APP, "order.refunded");
    }

    @Test
    public void boothIsCreatedLaidOutAndDestroyedInTheLayout() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(new View(activity));
        Calls refused = new Calls();
        api.startBPaaSService(APP, "BPaaSBooth", params("type", "booth", "bootRootView", root), refused);
        // A root that already has a child is refused with E69004 in the result Bundle, without an
        // await, and no booth command reaches the host.
        assertEquals("E69004", refused.response.get().getResult().getString("subCode"));
        assertTrue(host.bpaas.boothCommands.isEmpty());

        root.removeAllViews();
        Calls booth = new Calls();
        api.startBPaaSService(APP, "BPaaSBooth", params("type", "booth", "bootRootView", root), booth);
        assertTrue(booth.await().getResult().getBoolean("success"));
        View view = root.getChildAt(0);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The booth view's on-screen rectangle, which the host must record for APP after layout.
        Rect onScreen = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        assertTrue(runClockUntil(() -> onScreen.equals(host.bpaas.booths.get(APP)), 20_000));
        assertFalse(onScreen.isEmpty());

        // Stop takes no session and no callback. The host's last booth command has code 3, and the
        // view is removed from the root.
        api.stopBPaaSService(APP, "BPaaSBooth", params("type", "booth", "bootRootView", root), "", null);
        assertTrue(runClockUntil(() -> host.bpaas.booths.isEmpty(), 20_000));
        List<Bundle> commands = host.bpaas.boothCommands;
        assertEquals(3, commands.get(commands.size() - 1).getInt("commandCode"));
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void aBoothViewBuiltWithoutParamsIsAttachedLaidOutAndDetached() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // A booth view built with null params must still attach and detach without failing. Idling
        // the main looper runs the attach.
        BpaasBoothView view = new BpaasBoothView(activity, null, APP, "BPaaSBooth", null, null);
        root.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isAttachedToWindow());
        root.removeView(view);
        assertFalse(view.isAttachedToWindow());
    }

    @Test
    public void adContentStagesReachTheHostAndDestoryClearsTheView() throws Exception {
        FrameLayout target = new FrameLayout(app);
        target.addView(new View(app));
        // The three stages go in order, and each answer echoes its stage.
        for (String stage : Arrays.asList("start", "resume", "pause")) {
            Calls calls = new Calls();
            api.startBPaaSService(APP, "BPaaSAd", params("type", "AdContent", "targetView", target, "stage", stage), calls);
            assertEquals(stage, calls.await().getResult().getString("stage"));
        }
        // "destory" is the stage value as the host expects it. It clears the target's child
        // asynchronously.
        api.stopBPaaSService(APP, "BPaaSAd", params("type", "AdContent", "stage", "destory"), "", null);
        assertTrue(runClockUntil(() -> target.getChildCount() == 0, 20_000));
        assertEquals(Arrays.asList("start", "resume", "pause", "destory"), host.bpaas.adStages);
    }

    @Test
    public void adContentStartedAgainDropsTheStagesStillWaiting() throws Exception {
        FrameLayout target = new FrameLayout(app);
        for (String stage : Arrays.asList("start", "resume")) {
            // These starts are not awaited, so their stages are still pending when the next start
            // is sent.
            api.startBPaaSService(APP, "BPaaSAd", params("type", "AdContent", "targetView", target, "stage", stage), new Calls());
        }
        Calls again = new Calls();
        api.startBPaaSService(APP, "BPaaSAd", params("type", "AdContent", "targetView", target, "stage", "start"), again);
        assertEquals("start", again.await().getResult().getString("stage"));
        // The repeated start leaves the host with a single "start", with the earlier pending
        // stages dropped.
        assertEquals(Arrays.asList("start"), host.bpaas.adStages);
    }

    @Test
    public void hostInvokesTheAppsLocalService() throws Exception {
        host.bpaas.bindLocalService(new ComponentName(app, UpperService.class));
        Bundle params = new Bundle();
        params.putString("text", "abc");
        // The host calls UpperService through the bound component, and the returned id keys the
        // result in localResults.
        String id = host.bpaas.invokeLocal("upper", params);

        assertEquals("ABC", host.bpaas.localResults.get(id).getBundle("result").getString("text"));
        assertEquals("abc", host.bpaas.localEvents.get(0).content);
    }

    @Test
    public void loggerGetsTheSdksLinesAndTheRemoteViewApiIsHandedOut() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        // The logger is set on the class, and each startService logs a line with the
        // "BpaaS_BPaaSApiImpl startService" prefix.
        BPaaSApi.setLogger(logger(lines));
        start(APP, BPaaSService2.SERVICE_CART, amount(1)).await();
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("BpaaS_BPaaSApiImpl startService")));
        assertNotNull(api.getRemoteViewAPI());
    }

    @Test
    public void startWithoutAnAnswerTimesOut() throws Exception {
        // hold stops the host from answering. The timeout is passed as a string and is far below
        // the await bound, so the SDK's E69001 arrives first.
        host.bpaas.hold();
        Bundle params = amount(1);
        params.putString(BPaaSApi.KEY_BPAAS_IPC_TIME_OUT, "300");
        Calls cart = start(APP, BPaaSService2.SERVICE_CART, params);
        assertEquals("E69001", cart.await().getSubCode());
        // The answer that comes late is dropped.
        host.bpaas.release();
        shadowOf(Looper.getMainLooper()).idle();
        // Released after the timeout, the host's real answer must not replace the E69001 response.
        assertEquals("E69001", cart.response.get().getSubCode());
    }

    @Test
    public void startAnsweredE69002IsSentAgain() throws Exception {
        // The host answers E69002 twice before answering normally, so the SDK resends. 2 refused +
        // 1 accepted = 3 starts recorded for one session.
        host.bpaas.cloudOutage.set(2);
        Calls cart = new Calls();
        String session = api.startBPaaSService(APP, BPaaSService2.SERVICE_CART, amount(5), cart);
        assertEquals(5, cart.await().getResult().getInt("total"));
        assertEquals(3, (int) host.bpaas.starts.get(session));
    }

    @Test
    public void stopDropsItsStartsCallback() throws Exception {
        host.bpaas.hold();
        Bundle params = amount(1);
        // The short timeout gives the held start a deadline that the one-second idle below passes.
        params.putString(BPaaSApi.KEY_BPAAS_IPC_TIME_OUT, "300");
        Calls cart = new Calls();
        String session = api.startBPaaSService(APP, BPaaSService2.SERVICE_CART, params, cart);
        assertTrue(runClockUntil(() -> host.bpaas.starts.containsKey(session), 20_000));
        Calls stop = new Calls();
        api.stopBPaaSService(APP, BPaaSService2.SERVICE_CART, new Bundle(), session, stop);
        assertEquals(1000, stop.await().getCode());

        // Neither its timeout nor the host's death reaches the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.bpaas.restart();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cart.response.get());
    }

    @Test
    public void aChannelStoppedWhileItsBindIsPendingLetsTheBindGo() throws Exception {
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // Counts taken before the test channel, so only changes it causes are compared.
        int connects = host.bpaas.connects.get();
        BPaaSIpcChannel channel = new BPaaSIpcChannel(app);
        channel.connect();
        // Stopping before the bind completes must release the binding, so no connection is left
        // and the host sees no new connect.
        channel.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(connects, host.bpaas.connects.get());
    }

    @Test
    public void hostDyingFailsTheRunningStartAndTheSdkConnectsAgain() throws Exception {
        host.bpaas.hold();
        Calls held = start(APP, BPaaSService2.SERVICE_CART, amount(1));
        // Waits until the host holds the start, so the restart falls on a request in flight.
        assertTrue(runClockUntil(() -> !host.bpaas.starts.isEmpty(), 20_000));
        host.bpaas.restart();
        // Host death fails the pending start with E69013.
        assertEquals("E69013", held.await().getSubCode());

        // The count is 2 because setUp's init made the first connect and the reconnect after
        // restart makes the second.
        assertTrue(runClockUntil(() -> host.bpaas.connects.get() == 2, 20_000));
        assertEquals(2, start(APP, BPaaSService2.SERVICE_CART, amount(2)).await().getResult().getInt("total"));
    }
}
