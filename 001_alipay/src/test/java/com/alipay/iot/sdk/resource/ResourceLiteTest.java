/*
 * Checks the lite resource path against a cloud running on loopback. The first setUp installs the
 * device, starts the SDK and the cloud, seeds tasks, and activates lite mode with the cloud's RPC
 * and MQTT endpoints. Every setUp installs the smile package at version 2.0.0, and the tasks are
 * matched against it. Requests go through getResource, and SdkRun.idleUntil waits up to 10 s for a
 * callback. Every test shares the cloud, so tests that change it put it back in finally.
 */
package com.alipay.iot.sdk.resource;

import static com.alipay.iot.sdk.resource.ResourceBinderTest.identifies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.alipay.android.iot.iotsdk.transport.bifrost.api.BifrostActivateInfo;
import com.alipay.android.iot.iotsdk.transport.mqtt.api.MqttActivateInfo;
import com.alipay.android.iot.iotsdk.transport.schema.ResDeliverStateReport.DeliverState;
import com.alipay.android.iot.iotsdk.transport.schema.ResourceDeliverQuery.ActuatorRpcInfo;
import com.alipay.android.iot.iotsdk.transport.schema.ResourceDeliverQuery.ResDeliveRpcInfo;
import com.alipay.android.iot.iotsdk.transport.schema.ResourceDeliverQuery.ResourceRpcInfo;
import com.alipay.iot.api.pojo.ResourceEventInfo;
import com.alipay.iot.device.IoTCloud;
import com.alipay.iot.device.IoTDevice;
import com.alipay.iot.device.IoTDeviceIpc;
import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.SdkRun;
import com.alipay.iot.sdk.coll.Pair;
import com.alipay.iot.sdk.lite.LiteActivateInfo;
import com.alipay.iot.sdk.resource.ResourceBinderTest.Answer;
import com.alipay.iot.sdk.resource.ResourceBinderTest.Told;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * getResourceAPI() in lite mode, talking to the stand-in cloud on loopback. The SDK and the cloud
 * start once for the class. The tasks that getResource reads are added before any device
 * subscribes, so that only the push test sets off queries of the SDK's own.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceLiteTest {
    /**
     * The actuator package named by the seeded tasks. The tasks are matched against the version
     * installed in setUp.
     */
    private static final String SMILE = "com.alipay.zoloz.smile";
    private static IoTCloud cloud;
    /**
     * Records what activeLiteInfo returned on the one run of the startup block.
     */
    private static boolean activated;
    private final ResourceAPI api = APIManager.getInstance().getResourceAPI();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, so the package is present again after the filter test deletes
        // it.
        PackageInfo smile = new PackageInfo();
        smile.packageName = SMILE;
        smile.versionName = "2.0.0";
        shadowOf(app.getPackageManager()).installPackage(smile);
        if (cloud == null) {
            IoTDevice.install(app);
            assertEquals(true, SdkRun.start(app, "isv-lite"));
            // Must be started before addTasks, because task() reads cloud.host() for the download
            // URL.
            cloud = IoTCloud.start();
            // Of the res-filter tasks, only "fits" matches: "other-platform" names platform "2",
            // "other-app" names another package, and "app-too-old" asks for 3.0 against the
            // installed 2.0.0.
            cloud.addTasks(task("get-1", "res-get", "1", SMILE, "1.0"), task("get-2", "res-get", "1", SMILE, "1.0"),
                    task("other-platform", "res-filter", "2", SMILE, "1.0"),
                    task("other-app", "res-filter", "1", "com.example.other", "1.0"),
                    task("app-too-old", "res-filter", "1", SMILE, "3.0"), task("fits", "res-filter", "1", SMILE, "2.0"));
            // Both activations point at the loopback host, one at the cloud's RPC port and one at
            // its MQTT port.
            activated = api.activeLiteInfo(new LiteActivateInfo(new BifrostActivateInfo(cloud.host(), cloud.rpcPort()),
                    new MqttActivateInfo(cloud.host(), cloud.mqttPort())));
        }
    }

    /**
     * A task of the resource named id, for the app appid with the actuator given.
     */
    private static ResDeliveRpcInfo task(String id, String appid, String platform, String pkg, String version) {
        // For example, task("fits", "res-filter", "1", SMILE, "2.0") builds taskId "task-fits"
        // with appid "res-filter", and a resource named "fits" at version 1.0.
        return ResDeliveRpcInfo.newBuilder().setTaskId("task-" + id).setTaskType(1)
                .setActuatorInfo(ActuatorRpcInfo.newBuilder().setPlatform(platform).setPackageName(pkg)
                        .setVersion(version).setAppid(appid))
                .setResInfo(ResourceRpcInfo.newBuilder().setIdentify(id).setName(id).setVersion("1.0")
                        .setDownloadUrl("http://" + cloud.host() + "/" + id))
                .build();
    }

    /**
     * Fails the test if getResource does not return 0 or if no answer arrives within 10 s.
     */
    private Answer get(String resourceId) throws InterruptedException {
        Answer answer = new Answer();
        assertEquals(0, api.getResource(resourceId, answer));
        assertTrue(SdkRun.idleUntil(() -> answer.result != null, 10_000));
        return answer;
    }

    @Test
    public void activeLiteInfoActivatesRpcAndMqtt() {
        assertTrue(activated);
    }

    @Test
    public void pushedTasksReachTheDeliveryCallback() throws Exception {
        Told told = new Told();
        assertEquals(0, api.registerResourceDeliveryNotification("res-push", null, told));
        // Waits until the SDK has subscribed to a notify topic; tasks added any earlier could be
        // pushed before the SDK is listening.
        assertTrue(SdkRun.idleUntil(() -> !cloud.notifyTopics.isEmpty(), 10_000));

        // Adding tasks after the subscription is what sets off the push; identify order is
        // expected to follow the order of addition.
        cloud.addTasks(task("push-1", "res-push", "1", SMILE, "1.0"), task("push-2", "res-push", "1", SMILE, "1.0"));
        assertTrue(SdkRun.idleUntil(() -> told.list != null, 10_000));
        assertEquals("res-push", told.cookie);
        assertEquals(Arrays.asList("push-1", "push-2"), identifies(told.list));
    }

    @Test
    public void getResourceAnswersTheTasksAsked() throws Exception {
        Answer all = get("res-get");
        assertEquals(true, all.result);
        // Both res-get tasks are returned, in the order they were added to the cloud.
        assertEquals(Arrays.asList("get-1", "get-2"), identifies(all.list));

        ResourceRequestInfo asked = new ResourceRequestInfo();
        asked.identify = "get-2";
        asked.version = "0.9";
        Answer one = new Answer();
        // Asks only for get-2, stating version 0.9, so the answer holds just that task.
        assertEquals(0, api.getResource("res-get", Collections.singletonList(asked), false, one));
        assertTrue(SdkRun.idleUntil(() -> one.result != null, 10_000));
        assertEquals(Collections.singletonList("get-2"), identifies(one.list));
    }

    @Test
    public void tasksForAnotherPlatformOrAnAppMissingOrTooOldAreLeftOut() throws Exception {
        assertEquals(Collections.singletonList("fits"), identifies(get("res-filter").list));

        shadowOf(app.getPackageManager()).deletePackage(SMILE);
        // With the package gone, no task fits. The answer is an empty list rather than null, or
        // identifies would throw.
        assertEquals(Collections.emptyList(), identifies(get("res-filter").list));
    }

    /**
     * Whether the SDK has traced its getResource callback step for cookie.
     */
    private static boolean callbackStepTraced(String cookie) {
        // Looks through the recorded writePairs IPC calls, whose fourth argument is a Pair array.
        // Matches when one call holds a pair with value "rm_get_callback" and a pair with key
        // "callbackCookie" whose value is cookie.
        return IoTDeviceIpc.calls("writePairs").stream().map(call -> Arrays.asList((Pair[]) call.get(3)))
                .anyMatch(pairs -> pairs.stream().anyMatch(pair -> "rm_get_callback".equals(pair.value))
                        && pairs.stream().anyMatch(pair -> "callbackCookie".equals(pair.key) && cookie.equals(pair.value)));
    }

    @Test
    public void cancelledRequestIsToldNothingAndStopsNoThread() throws Exception {
        AtomicReference<Throwable> uncaught = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Catches an exception thrown on any thread without a handler; the old handler is put back
        // in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.set(e));
        try {
            Answer single = new Answer();
            Answer listed = new Answer();
            assertEquals(0, api.getResource("res-cancel", single));
            assertEquals(0, api.cancelGetResource("res-cancel", single));
            assertEquals(0, api.getResource("res-cancel-list", Collections.emptyList(), false, listed));
            assertEquals(0, api.cancelGetResource("res-cancel-list", listed));

            // Waits for either a crash or both callback traces. Once both traces are seen, null
            // results show the callbacks were withheld, not that they were still to come.
            assertTrue(SdkRun.idleUntil(() -> uncaught.get() != null
                    || callbackStepTraced("res-cancel") && callbackStepTraced("res-cancel-list"), 10_000));
            assertNull(uncaught.get());
            assertNull(single.result);
            assertNull(listed.result);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void failedQueryAnswersFalseAndNoResources() throws Exception {
        // A non-zero code makes the cloud's query fail; it is reset in finally because later tests
        // share the cloud.
        cloud.queryCode = 1001;
        try {
            Answer single = get("res-fail");
            Answer listed = new Answer();
            api.getResource("res-fail", Collections.emptyList(), false, listed);
            assertTrue(SdkRun.idleUntil(() -> listed.result != null, 10_000));

            // The failed query must give result false and an empty list, not a null list, on both
            // the single and the listed form.
            assertEquals(Arrays.asList(false, Collections.emptyList()), Arrays.asList(single.result, single.list));
            assertEquals(Arrays.asList(false, Collections.emptyList()), Arrays.asList(listed.result, listed.list));
        } finally {
            cloud.queryCode = 0;
        }
    }

    @Test
    public void stateReportReachesTheCloud() throws Exception {
        ResourceEventInfo event = new ResourceEventInfo();
        event.stateType = ResourceEventInfo.DeliveryState.RES_INSTALLED;
        event.taskId = "task-get-1";
        assertEquals(0, api.reportResourceEventState(event));
        // RES_INSTALLED sent by the app is expected to reach the cloud as DeliverState.INSTALLED
        // for the same task id.
        assertTrue(SdkRun.idleUntil(() -> cloud.reports.stream().anyMatch(report ->
                report.getDeliverState() == DeliverState.INSTALLED && report.getTaskId().equals("task-get-1")), 10_000));
    }
}
