/*
 * Checks TinyAppAPI and AppDistributionAPI against the device, on both sides of the version
 * thresholds the SDK reads from the device's ioTSDKVersion. setUp starts the SDK in the first test
 * only and resets ioTSDKVersion before each test, so a test may change the version midway without
 * affecting later ones. Tiny app reports and callbacks go through device.appDistribution on
 * current versions and through device.tinyApps at 2.7.0. Distribution config comes from the
 * distribution service at the current version and from the device's config service at 3.3.0. The
 * static device keeps its records, such as runStates, across tests.
 */
package com.alipay.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.alipay.iot.api.pojo.DownloadResult;
import com.alipay.iot.api.pojo.NativeAppInfo;
import com.alipay.iot.api.pojo.TinyAppInfo;
import com.alipay.iot.device.IoTDevice;
import com.alipay.iot.sdk.app.TinyAppAPI;
import com.alipay.iot.sdk.appdistribution.AppDistributionAPI;
import com.alipay.iot.sdk.appdistribution.NativeAppHandleCallback;
import com.alipay.iot.service.proto.TinyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tiny apps and native app distribution. Devices below IoT SDK version 2.7.1 take the IPC topics:
 * a test lowers the device's version and puts it back. The SDK starts once for the class.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDistributionTest {
    private static IoTDevice device;
    private final TinyAppAPI tinyApps = APIManager.getInstance().getTinyAppAPI();
    private final AppDistributionAPI distribution = APIManager.getInstance().getAppDistributionAPI();
    /**
     * A new list for each test, written by callbacks, which may run on other threads.
     */
    private final List<String> told = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        if (device == null) {
            device = SdkRun.startOnDevice("isv-apps");
        }
        device.ioTSDKVersion = IoTDevice.SERVICE_VERSION_NAME;
    }

    /**
     * Builds the minimal TinyAppInfo a report needs: an id, version 1.0 and a run state.
     */
    private static TinyAppAPI.TinyAppInfo tinyApp(String appId, TinyAppAPI.RunStateType state) {
        TinyAppAPI.TinyAppInfo info = new TinyAppAPI.TinyAppInfo();
        info.appId = appId;
        info.version = "1.0";
        info.stateType = state;
        return info;
    }

    @Test
    public void tinyAppStartAndStopReportedOnNewAndOldDevices() {
        assertEquals(0, tinyApps.reportTinyAppRunState("isv-apps", tinyApp("tiny-1", TinyAppAPI.RunStateType.START)));
        // On the current path the info is recorded as the second argument of a run-state record.
        TinyAppInfo reported = (TinyAppInfo) device.appDistribution.runStates.get(0).get(1);
        assertEquals(Arrays.asList("tiny-1", TinyAppInfo.RunStateType.START), Arrays.asList(reported.appId, reported.stateType));

        // At 2.7.0 the same report goes out as a TinyAppRunStateReportReq carrying the target id,
        // and appDistribution.runStates stays at one entry.
        device.ioTSDKVersion = "2.7.0";
        assertEquals(0, tinyApps.reportTinyAppRunState("isv-apps", tinyApp("tiny-1", TinyAppAPI.RunStateType.STOP)));
        TinyApp.TinyAppRunStateReportReq old = device.tinyApps.runStates.get(0);
        assertEquals(Arrays.asList("isv-apps", "tiny-1", TinyApp.RunState.STOP),
                Arrays.asList(old.getTargetId(), old.getAppId(), old.getRunState()));
        assertEquals(1, device.appDistribution.runStates.size());

        // The full record needs 3.3.0; below, its basic part is reported.
        device.ioTSDKVersion = "3.2.9";
        // startReason is set but not checked; the record is matched by appId alone.
        TinyAppAPI.TinyAppInfoPro pro = new TinyAppAPI.TinyAppInfoPro();
        pro.appId = "tiny-2";
        pro.stateType = TinyAppAPI.RunStateType.START;
        pro.startReason = "scan";
        assertEquals(0, tinyApps.reportTinyAppRunState("isv-apps", pro));
        assertEquals("tiny-2", ((TinyAppInfo) device.appDistribution.runStates.get(1).get(1)).appId);
    }

    @Test
    public void tinyAppListChangesReachTheCallbackOnNewAndOldDevices() throws Exception {
        // On the current path the callback is registered with device.appDistribution,
        // deliverTinyApps calls it, and unregistering empties tinyAppCallbacks.
        assertEquals(0, tinyApps.registerTinyAppHandleCallback("target-new", apps -> told.add("new:" + apps.get(0).appId)));
        TinyAppInfo app = new TinyAppInfo();
        app.appId = "tiny-3";
        device.appDistribution.deliverTinyApps(Collections.singletonList(app));
        assertEquals(0, tinyApps.unregisterTinyAppHandle("target-new"));
        assertTrue(device.appDistribution.tinyAppCallbacks.isEmpty());

        device.ioTSDKVersion = "2.7.0";
        // At 2.7.0 the callback becomes a handler on device.tinyApps, and a protobuf list update
        // reaches it as TinyAppInfo objects with the same appId.
        assertEquals(0, tinyApps.registerTinyAppHandleCallback("target-old", apps -> told.add("old:" + apps.get(0).appId)));
        assertTrue(device.tinyApps.update(TinyApp.TinyAppList.newBuilder()
                .addTinyAppInfos(TinyApp.TinyAppInfo.newBuilder().setAppId("tiny-4")).build()));
        // containsAll, so the order of the two results does not matter.
        assertTrue(told.containsAll(Arrays.asList("new:tiny-3", "old:tiny-4")));
        assertEquals(0, tinyApps.unregisterTinyAppHandle("target-old"));
        assertTrue(device.tinyApps.handlers.isEmpty());
    }

    @Test
    public void unregisterAnswersWhatTheServiceSaysAndTheCallbackHearsNoMore() throws Exception {
        // An id that was never registered gives -1 from both unregister calls.
        assertEquals(-1, distribution.unregisterTinyAppHandle("isv-never"));
        assertEquals(-1, distribution.unregisterNativeAppHandle("isv-never"));

        // target-gone is registered and unregistered before the version drops. The later update
        // must reach only target-kept, so told holds exactly one entry.
        assertEquals(0, tinyApps.registerTinyAppHandleCallback("target-gone", apps -> told.add("gone:" + apps.get(0).appId)));
        assertEquals(0, tinyApps.unregisterTinyAppHandle("target-gone"));
        device.ioTSDKVersion = "2.7.0";
        assertEquals(0, tinyApps.registerTinyAppHandleCallback("target-kept", apps -> told.add("kept:" + apps.get(0).appId)));
        assertTrue(device.tinyApps.update(TinyApp.TinyAppList.newBuilder()
                .addTinyAppInfos(TinyApp.TinyAppInfo.newBuilder().setAppId("tiny-5")).build()));
        assertEquals(Collections.singletonList("kept:tiny-5"), told);
        assertEquals(0, tinyApps.unregisterTinyAppHandle("target-kept"));
    }

    @Test
    public void nativeAppDeliveredDownloadedAndInstalled() throws Exception {
        // Records list updates as apps:N and download states as STATE:appId.
        assertEquals(0, distribution.registerNativeAppHandleCallback("isv-apps", new NativeAppHandleCallback() {
            @Override
            public void onNativeAppUpdated(List<NativeAppInfo> list) {
                told.add("apps:" + list.size());
            }

            @Override
            public void onDownloadStateChanged(DownloadResult result) {
                told.add(result.downloadState + ":" + result.appId);
            }
        }));
        NativeAppInfo app = new NativeAppInfo();
        app.appId = "native-1";
        app.packageName = "com.example.pos";
        // Delivering one app calls onNativeAppUpdated with one entry and fills
        // getDeliveryNativeAppList.
        device.appDistribution.deliverNativeApps(Collections.singletonList(app));
        assertEquals("com.example.pos", distribution.getDeliveryNativeAppList().get(0).packageName);

        // Download and then install by the registered isv id. The callback sees START and SUCCESS
        // for the app and then an empty list, and the delivery list is empty after the install.
        assertEquals(0, distribution.startAppDownload("isv-apps", "native-1", "com.example.pos"));
        assertEquals(0, distribution.installApplication("isv-apps", "native-1", "com.example.pos"));
        assertEquals(Arrays.asList("apps:1", "START:native-1", "SUCCESS:native-1", "apps:0"), told);
        assertTrue(distribution.getDeliveryNativeAppList().isEmpty());

        // The two flags are read back by isAppAutoDownload and isAppAutoInstall, in that order.
        assertEquals(0, distribution.setAppAutoState("isv-apps", true, false));
        assertTrue(distribution.isAppAutoDownload());
        assertFalse(distribution.isAppAutoInstall());
    }

    @Test
    public void downloadStartedByAnUnknownInstallerIsRefused() throws Exception {
        // Registered as isv-known, so isv-unknown below is not a registered installer.
        distribution.registerNativeAppHandleCallback("isv-known", new NativeAppHandleCallback() {
            @Override
            public void onNativeAppUpdated(List<NativeAppInfo> list) {
            }

            @Override
            public void onDownloadStateChanged(DownloadResult result) {
            }
        });
        NativeAppInfo app = new NativeAppInfo();
        app.appId = "native-2";
        app.packageName = "com.example.kiosk";
        device.appDistribution.deliverNativeApps(Collections.singletonList(app));

        // Both calls return -1, and the device never records native-2 as downloaded.
        assertEquals(-1, distribution.startAppDownload("isv-unknown", "native-2", "com.example.kiosk"));
        assertEquals(-1, distribution.installApplication("isv-unknown", "native-2", "com.example.kiosk"));
        assertFalse(device.appDistribution.downloaded.contains("native-2"));
        // Removes the delivered app from the shared device, so it does not reach later tests'
        // lists.
        device.appDistribution.nativeApps.clear();
    }

    @Test
    public void distributionConfigFromTheServiceAbove330Only() throws Exception {
        // At the current version the value is read from device.appDistribution.config and answered
        // with true and the value, and a change made with setConfig reaches the registered
        // listener.
        device.appDistribution.config.put("shop.mode", "kiosk");
        assertTrue(distribution.getAppDistributionConfig("shop.mode", (ok, key, value) -> told.add(ok + ":" + value)));
        distribution.registerDistributionConfigChanged("shop.mode", (key, value) -> told.add("changed:" + value));
        device.appDistribution.setConfig("shop.mode", "counter");
        assertEquals(Arrays.asList("true:kiosk", "changed:counter"), told);

        // At 3.3.0 and below the SDK asks ConfigAPI, that is the device's config service.
        device.ioTSDKVersion = "3.3.0";
        // At 3.3.0 the same calls use device.config: the get answers fallback, and the shop.theme
        // listener hears light from device.config, not dark from the distribution service.
        device.config.put("shop.mode", "fallback");
        distribution.getAppDistributionConfig("shop.mode", (ok, key, value) -> told.add("old:" + value));
        distribution.registerDistributionConfigChanged("shop.theme", (key, value) -> told.add("old-changed:" + value));
        device.appDistribution.setConfig("shop.theme", "dark");
        device.config.put("shop.theme", "light");
        // Waits because these answers arrive later; a size of 4 means exactly two new entries
        // after the first two.
        assertTrue(SdkRun.idleUntil(() -> told.size() == 4, 5_000));
        assertTrue(told.containsAll(Arrays.asList("old:fallback", "old-changed:light")));
    }
}
