/*
 * Drives face verify, detect, commands and event listeners through the one Zoloz instance against
 * the host service that a test makes show a face with present. Setup installs the host again,
 * installs merchant info and drains the SDK worker, so each test starts with the install handled.
 * Faces are stored with insert before they are presented. Tests wait for callbacks with await or
 * idleUntil, which run the main looper. drain waits for a query's round trip, so earlier commands
 * have been handled before a test asserts.
 */
package com.alipay.zoloz.smile2pay;

import static com.alipay.zoloz.smile2pay.ZolozRun.await;
import static com.alipay.zoloz.smile2pay.ZolozRun.drain;
import static com.alipay.zoloz.smile2pay.ZolozRun.idleUntil;
import static com.alipay.zoloz.smile2pay.ZolozRun.insert;
import static com.alipay.zoloz.smile2pay.ZolozRun.params;
import static com.alipay.zoloz.smile2pay.ZolozRun.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import com.alipay.zoloz.smile.SmileHost;
import com.alipay.zoloz.smile.Smile2PayService;
import com.alipay.zoloz.smile2pay.detect.DetectCallback;
import com.alipay.zoloz.smile2pay.detect.FaceAttr;
import com.alipay.zoloz.smile2pay.event.SmileEventCallback;
import com.alipay.zoloz.smile2pay.internal.ZCodeConstants;
import com.alipay.zoloz.smile2pay.verify.Smile2PayResponse;
import com.alipay.zoloz.smile2pay.verify.VerifyCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Face detection, verify, commands and events, on a host app installed anew for each test: Zoloz
 * stays one instance and binds to it.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceFlowTest {
    /**
     * Installed again in each setUp; tests reach its service to present faces, and its restart to
     * cut the connection.
     */
    private SmileHost host;
    private Zoloz zoloz;

    @Before
    public void setUp() throws Exception {
        host = SmileHost.install(RuntimeEnvironment.getApplication());
        // The instance outlives the test, so install runs again here to hand the merchant id over
        // to the host installed above.
        zoloz = Zoloz.getInstance(RuntimeEnvironment.getApplication());
        zoloz.install(params(ZolozConstants.KEY_MERCHANT_INFO_MERCHANT_ID, "merchant-flow"));
        // Without this wait, a test could start before the install is handled.
        drain(zoloz);
    }

    /**
     * Keeps each call as text.
     */
    private static class Detection extends DetectCallback {
        /**
         * A thread-safe list, since callbacks may come on an SDK thread while the test thread
         * reads it.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        protected void onFaceTrack(List<FaceAttr> faceAttrs, Map<String, Object> extInfo) {
            calls.add("track " + faceAttrs.size());
        }

        @Override
        protected void onFaceDetect(boolean faceDetected, boolean newFace, Map<String, Object> extInfo) {
            // Adds " avatar" only when extInfo holds a Bitmap under KEY_AVATAR; a new face with a
            // picture gives "detect true true avatar".
            calls.add("detect " + faceDetected + " " + newFace
                    + (extInfo != null && extInfo.get(KEY_AVATAR) instanceof Bitmap ? " avatar" : ""));
        }

        @Override
        protected void onTriggerEvent(int eventCode, boolean trigger, Map<String, Object> extInfo) {
            calls.add("trigger " + eventCode + " " + trigger);
        }

        @Override
        protected void onFaceVerify(Smile2PayResponse response) {
            calls.add("verify " + response);
        }

        @Override
        protected void onError(String errorCode, String errorInfo) {
            calls.add("error " + errorCode);
        }
    }

    @Test
    public void verifyAnswersThePresentedFacesUser() throws Exception {
        // Two faces in database "shop"; each verify should answer with the uid of whichever face
        // the host shows at that moment.
        insert(zoloz, "shop", "face-1", "user-1");
        insert(zoloz, "shop", "face-2", "user-2");
        AtomicReference<Smile2PayResponse> first = new AtomicReference<>();
        AtomicReference<Smile2PayResponse> second = new AtomicReference<>();
        AtomicReference<Smile2PayResponse> stranger = new AtomicReference<>();

        host.service.present("face-1");
        zoloz.verify(params(), verify(first));
        // The response text must hold code=1000 and then uid=user-1.
        assertTrue(await(first).toString(), first.get().toString().matches(".*code=1000.*uid=user-1.*"));
        host.service.present("face-2");
        // speedyVerify finds the second face just as verify found the first.
        zoloz.speedyVerify(params(), verify(second));
        assertTrue(await(second).toString(), second.get().toString().contains("uid=user-2"));
        // face-3 was never inserted, so the verify with an explicit zimId gets CODE_NOT_MATCHED as
        // its subCode.
        host.service.present("face-3");
        zoloz.verify("zim-3", params(), verify(stranger));
        assertEquals(Smile2PayService.CODE_NOT_MATCHED, await(stranger).getSubCode());
    }

    @Test
    public void localDetectReportsWhatTheCameraSees() throws Exception {
        Detection detection = new Detection();
        zoloz.detect(params(), detection);
        // Before any face is shown, detect makes one call; waiting for it ensures the flow runs
        // before the face appears.
        assertTrue(idleUntil(() -> detection.calls.size() == 1, 10_000));
        host.service.present("face-d");

        // One present yields, in this order, a track of one face, a detect of a new face with an
        // avatar, and trigger event 0 set to true.
        assertEquals(Arrays.asList("detect false false", "track 1", "detect true true avatar", "trigger 0 true"),
                detection.calls);
    }

    @Test
    public void detectWithZimIdVerifiesAndFollowsCommands() throws Exception {
        insert(zoloz, "flow", "face-a", "user-a");
        host.service.present("face-a");
        Detection detection = new Detection();
        zoloz.detect("zim-detect", params(), detection);
        // With a zimId and a face already in view, four calls come, and the fourth carries the
        // verify result with user-a's uid.
        assertTrue(idleUntil(() -> detection.calls.size() == 4, 10_000));
        assertTrue(detection.calls.get(3), detection.calls.get(3).contains("uid=user-a"));

        zoloz.command(params(ZolozConfig.KEY_COMMAND_CODE, ZolozConfig.CommandCode.DETECT_PAUSE));
        // drain ensures DETECT_PAUSE is handled before face-b is shown; otherwise the new face
        // could still be reported.
        drain(zoloz);
        host.service.present("face-b");
        // While paused, the face shown adds no call.
        assertEquals(4, detection.calls.size());
        zoloz.command(params(ZolozConfig.KEY_COMMAND_CODE, ZolozConfig.CommandCode.DETECT_CONTINUE));
        // After DETECT_CONTINUE four more calls come (indexes 4 to 7); the second of them, index
        // 5, is a new face with an avatar.
        assertTrue(idleUntil(() -> detection.calls.size() == 8, 10_000));
        assertEquals("detect true true avatar", detection.calls.get(5));
        // EXIT ends the flow with one last call, an error carrying CODE_EXIT, at index 8.
        zoloz.command(params(ZolozConfig.KEY_COMMAND_CODE, ZolozConfig.CommandCode.EXIT));
        assertTrue(idleUntil(() -> detection.calls.size() == 9, 10_000));
        assertEquals("error " + Smile2PayService.CODE_EXIT, detection.calls.get(8));
    }

    @Test
    public void detectWithoutZimIdEndsTheRunningFlow() throws Exception {
        Detection running = new Detection();
        Detection empty = new Detection();
        zoloz.detect("zim-running", params(), running);
        Map<String, Object> params = params();
        // An empty zimId starts no flow of its own: the running flow ends with CODE_EXIT, the SDK
        // writes KEY_COMMAND_CODE 0 into these params, and the empty callback hears nothing.
        zoloz.detect("", params, empty);

        assertTrue(idleUntil(() -> running.calls.contains("error " + Smile2PayService.CODE_EXIT), 10_000));
        assertEquals(0, params.get(ZolozConfig.KEY_COMMAND_CODE));
        assertTrue(empty.calls.isEmpty());
    }

    @Test
    public void ignoreManyCallGivesTheRunningVerifysAnswerToTheHeldCall() throws Exception {
        AtomicReference<Smile2PayResponse> first = new AtomicReference<>();
        AtomicReference<Smile2PayResponse> firstError = new AtomicReference<>();
        AtomicReference<Smile2PayResponse> held = new AtomicReference<>();
        // Both calls set ignoreManyCall, so the second is held, not refused, and waits on the
        // first verify's outcome.
        zoloz.verify("zim-a", params("ignoreManyCall", true), new VerifyCallback() {
            @Override
            public void onResponse(Smile2PayResponse response) {
                first.set(response);
            }

            @Override
            public void onError(String zimId, Smile2PayResponse response) {
                firstError.set(response);
            }
        });
        zoloz.verify("zim-b", params("ignoreManyCall", true), verify(held));
        drain(zoloz);
        // Until a face is shown, the held call has no answer.
        assertNull(held.get());

        host.service.present("face-unknown");
        // The held call gets the running verify's answer for an unknown face: Z1001, with zim-a as
        // zimId.
        assertTrue(await(held).toString(), held.get().toString().matches(".*Z1001.*zimId=zim-a.*"));
        // The first call itself ends in onError with CODE_BUSY and never reaches onResponse.
        assertEquals(Smile2PayService.CODE_BUSY, await(firstError).getSubCode());
        assertNull(first.get());
    }

    @Test
    public void onlyDetectEntryIsReplayedAfterReconnect() throws Exception {
        host.service.present("face-r");
        Detection detection = new Detection();
        // The face is already shown when detect starts with LADYBIRD_ONLY_DETECT_ENTRY, so three
        // calls come before the restart.
        zoloz.detect(params(Zoloz.LADYBIRD_ONLY_DETECT_ENTRY, true), detection);
        drain(zoloz);
        assertEquals(3, detection.calls.size());

        // The restart cuts the connection: the flow gets DISCONNECT_ERROR, and on reconnect the
        // detect is replayed and reports the face again with track and new-face detect, seven
        // calls in all.
        host.restart();
        assertTrue(idleUntil(() -> detection.calls.size() == 7, 10_000));
        assertEquals(Arrays.asList("error " + ZCodeConstants.DISCONNECT_ERROR, "track 1", "detect true true avatar"),
                detection.calls.subList(3, 6));
        // A command code given as the string "0" still adds one more call.
        zoloz.command(params(ZolozConfig.KEY_COMMAND_CODE, "0"));
        assertTrue(idleUntil(() -> detection.calls.size() == 8, 10_000));
    }

    @Test
    public void eventsReachTheListenersUntilUnregistered() throws Exception {
        List<Integer> smile = new CopyOnWriteArrayList<>();
        List<Object> operations = new CopyOnWriteArrayList<>();
        SmileEventCallback smileListener = new SmileEventCallback() {
            @Override
            public void onEvent(int eventCode, Map<String, Object> extInfo) {
                smile.add(eventCode);
            }
        };
        SmileEventCallback operationListener = new SmileEventCallback() {
            @Override
            public void onEvent(int eventCode, Map<String, Object> extInfo) {
                operations.addAll(Arrays.asList(eventCode, extInfo.get("faceId")));
            }
        };
        // Both register calls return true when the listener is added.
        assertTrue(zoloz.register(smileListener));
        assertTrue(zoloz.registerOperationEvent(operationListener));

        host.service.present("face-e");
        AtomicReference<Smile2PayResponse> response = new AtomicReference<>();
        zoloz.verify(params(), verify(response));
        await(response);
        // One verify gives the smile listener flow start and flow end, and gives the operation
        // listener one face-in event with the face id.
        assertEquals(Arrays.asList(Smile2PayService.EVENT_FLOW_START, Smile2PayService.EVENT_FLOW_END), smile);
        assertEquals(Arrays.asList(Smile2PayService.EVENT_FACE_IN, "face-e"), operations);

        assertTrue(zoloz.unregister(smileListener));
        assertTrue(zoloz.unregisterOperationEvent(operationListener));
        // Once the listeners are unregistered, present(null) adds nothing, so operations keeps its
        // two items.
        host.service.present(null);
        assertEquals(2, operations.size());
    }

    @Test
    public void aListenerRegisteredOnTheMainThreadDoesNotWaitThereForTheConnection() throws Exception {
        // Restart first, so that the connection is made again under the setting below.
        host.restart();
        // As on a device, the connection reaches the app on the main thread.
        shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(false);
        List<Integer> smile = new CopyOnWriteArrayList<>();
        SmileEventCallback listener = new SmileEventCallback() {
            @Override
            public void onEvent(int eventCode, Map<String, Object> extInfo) {
                smile.add(eventCode);
            }
        };
        long start = System.currentTimeMillis();
        // register runs on the thread that runs the main looper, where the connection is
        // delivered, so it must return without waiting for the connection; the five-second limit
        // checks that.
        assertTrue(zoloz.register(listener));
        assertTrue(System.currentTimeMillis() - start < 5_000);

        host.service.present("face-m");
        AtomicReference<Smile2PayResponse> response = new AtomicReference<>();
        zoloz.verify(params(), verify(response));
        await(response);
        // Events still reach the listener once the connection arrives.
        assertEquals(Arrays.asList(Smile2PayService.EVENT_FLOW_START, Smile2PayService.EVENT_FLOW_END), smile);
        assertTrue(zoloz.unregister(listener));
    }
}
