/*
 * Checks the resource API as served over the device's binder. The first setUp installs the device,
 * asks for a resource before SdkRun.start so the unstarted answer is kept, and only then starts
 * the SDK. The static device and that early answer are shared by every later test. Answer and Told
 * record what the SDK called back with. Tests push resources with device.resources.deliver and
 * read the recorded values right after.
 */
package com.alipay.iot.sdk.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.alipay.iot.api.pojo.ResourceBaseInfo;
import com.alipay.iot.api.pojo.ResourceEventInfo;
import com.alipay.iot.device.IoTDevice;
import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.SdkRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * getResourceAPI() on the resource service's binder (no lite info), on the stand-in device. The
 * SDK starts once for the class; each test uses resource ids of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceBinderTest {
    /**
     * Null only until the first setUp; once it is set, later tests skip the install and the start.
     */
    private static IoTDevice device;
    /**
     * Set once, by the getResource call made before SdkRun.start; only
     * refusedBeforeTheSdkIsActivated reads it.
     */
    private static int beforeActivation;
    private final ResourceAPI api = APIManager.getInstance().getResourceAPI();
    private String pkg;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (device == null) {
            device = IoTDevice.install(app);
            // Has to come before SdkRun.start so that the answer reflects an SDK that has not
            // started.
            beforeActivation = api.getResource("res-early", new Answer());
            assertEquals(true, SdkRun.start(app, "isv-resource"));
        }
        pkg = app.getPackageName();
    }

    /**
     * Keeps what getResource answered.
     */
    static class Answer extends GetResourceCallback {
        /**
         * Null means no answer has come yet. The field is volatile so a write from a callback
         * thread is seen by the test thread.
         */
        volatile Boolean result;
        volatile List<ResourceBaseInfo> list;

        @Override
        public void onGetResource(boolean result, List<ResourceBaseInfo> list) {
            // list is written before result, so a reader that waits for result to turn non-null
            // also sees the list.
            this.list = list;
            this.result = result;
        }
    }

    /**
     * Keeps the last delivery it was told of.
     */
    static class Told extends ResourceDeliveryCallback {
        volatile String cookie;
        volatile List<ResourceBaseInfo> list;

        @Override
        public void onResourceDelivery(String cookie, List<ResourceBaseInfo> list) {
            this.cookie = cookie;
            this.list = list;
        }
    }

    /**
     * Keeps the order of the list, so delivering info("a") and info("b") gives ["a", "b"];
     * ResourceLiteTest uses it too.
     */
    static List<String> identifies(List<ResourceBaseInfo> list) {
        return list.stream().map(info -> info.identify).collect(Collectors.toList());
    }

    /**
     * For example, info("a") has identify "a" and taskId "task-a".
     */
    private static ResourceBaseInfo info(String identify) {
        ResourceBaseInfo info = new ResourceBaseInfo();
        info.identify = identify;
        info.taskId = "task-" + identify;
        return info;
    }

    @Test
    public void refusedBeforeTheSdkIsActivated() {
        assertEquals(-102, beforeActivation);
    }

    @Test
    public void emptyResourceIdIsRefused() {
        assertEquals(-101, api.getResource("", new Answer()));
        assertEquals(-101, api.registerResourceDeliveryNotification("", null, new Told()));
    }

    @Test
    public void deliveryIsToldUntilUnregistered() {
        Told told = new Told();
        assertEquals(0, api.registerResourceDeliveryNotification("res-told", null, told));
        // The assertions right after deliver expect the callback to have run by the time deliver
        // returns.
        device.resources.deliver(pkg, "res-told", info("a"), info("b"));
        assertEquals("res-told", told.cookie);
        assertEquals(Arrays.asList("a", "b"), identifies(told.list));

        assertEquals(0, api.unregisterResourceDeliveryNotification("res-told"));
        // Cleared so that a non-null list afterwards could only come from a delivery made after
        // unregistering.
        told.list = null;
        device.resources.deliver(pkg, "res-told", info("c"));
        assertNull(told.list);
    }

    @Test
    public void getResourceAnswersTheDeliveredResources() {
        // Delivered before the request, so getResource is expected to fill the answer before it
        // returns 0.
        device.resources.deliver(pkg, "res-get", info("a"), info("b"));
        Answer answer = new Answer();
        assertEquals(0, api.getResource("res-get", answer));
        assertEquals(true, answer.result);
        assertEquals(Arrays.asList("a", "b"), identifies(answer.list));
    }

    @Test
    public void getResourceFailsWhenTheServiceFails() {
        device.resources.dead = true;
        try {
            assertEquals(-101, api.getResource("res-dead", new Answer()));
        } finally {
            // Restored in finally because the same device serves the later tests.
            device.resources.dead = false;
        }
    }

    @Test
    public void pendingRequestIsAnsweredByADeliveryUnlessCancelled() {
        Answer kept = new Answer();
        Answer cancelled = new Answer();
        api.getResource("res-wait", kept);
        api.getResource("res-wait", cancelled);
        // Only the cancelled callback is dropped, and kept stays unanswered until something is
        // delivered for "res-wait".
        assertEquals(0, api.cancelGetResource("res-wait", cancelled));
        assertNull(kept.result);

        device.resources.deliver(pkg, "res-wait", info("a"));
        assertEquals(true, kept.result);
        assertNull(cancelled.result);
    }

    @Test
    public void stateReportReachesTheDevice() {
        ResourceEventInfo event = new ResourceEventInfo();
        event.stateType = ResourceEventInfo.DeliveryState.RES_INSTALLED;
        event.taskId = "task-a";
        assertEquals(0, api.reportResourceEventState(event));
        // Reports are kept per package name, and this package holds exactly the one event.
        assertEquals(Arrays.asList(event), device.resources.reports.get(pkg));
    }
}
