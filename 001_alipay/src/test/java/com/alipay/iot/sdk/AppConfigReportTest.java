/*
 * Checks that the SDK's app config, data driver, collection, inspection, log and raw IPC APIs each
 * turn a call into the expected record on the device. The device starts in the first setUp and is
 * kept in a static field, so records from earlier tests remain. setUp puts deviceStatus back to 1
 * because the offline test sets it to 0. Calls that reach the device later are awaited with
 * SdkRun.idleUntil or assertCall, each with a limit of 5000, and callback output is collected in
 * got.
 */
package com.alipay.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.alipay.iot.device.IoTDevice;
import com.alipay.iot.device.IoTDeviceIpc;
import com.alipay.iot.sdk.appconfig.AppConfigAPI;
import com.alipay.iot.sdk.appconfig.AppConfigValueCallback;
import com.alipay.iot.sdk.coll.Behavior;
import com.alipay.iot.sdk.coll.CollectionAPI;
import com.alipay.iot.sdk.coll.Pair;
import com.alipay.iot.sdk.coll.TradeDataConstants;
import com.alipay.iot.sdk.datadriver.DataDriverAPI;
import com.alipay.iot.sdk.ipc.IpcClientAPI;
import com.alipay.iot.sdk.log.ICLogger;
import com.alipay.iot.sdk.log.Logger;
import com.alipay.iot.service.proto.AppConfigParam;
import com.alipay.iot.service.proto.CloudDevice2;
import com.alipay.iot.service.proto.Utility;
import com.alipay.iot.service.proto.VoicePb;
import com.google.protobuf.GeneratedMessageV3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App config, data driver, collection, inspection, logs and raw IPC over the device's IPC and
 * native channel. The SDK starts once for the class, on one device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigReportTest {
    private static IoTDevice device;
    private final APIManager manager = APIManager.getInstance();
    /**
     * A new list for each test, because JUnit creates a new instance per test method. It is a
     * copy-on-write list, so callbacks on other threads can add to it while the test reads it.
     */
    private final List<String> got = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        if (device == null) {
            device = SdkRun.startOnDevice("isv-report");
        }
        // With 1, app config calls go through; the offline test sets 0, and then they return -1.
        device.deviceStatus = 1;
    }

    /**
     * Waits until the device has recorded the call name with args.
     */
    private static void assertCall(String name, Object... args) throws InterruptedException {
        // The arguments are compared as a list, so the expected arguments must match the recorded
        // ones in order and by equals, including the empty strings the SDK passes for unused
        // arguments.
        List<Object> call = Arrays.asList(args);
        // Waits until the call appears or the limit passes. On failure the message shows the
        // expected call and every call recorded under that name.
        assertTrue(name + call + " not in " + IoTDeviceIpc.calls(name),
                SdkRun.idleUntil(() -> IoTDeviceIpc.calls(name).contains(call), 5000));
    }

    @Test
    public void appConfigIsPushedAndStatusReported() throws Exception {
        device.appConfig.configs.put("app.shop", "{\"color\":\"red\"}");
        AppConfigAPI appConfig = manager.getAppConfigAPI();
        AppConfigValueCallback callback = new AppConfigValueCallback() {
            public void onValueUpdate(String requestId, String jsonGroup) {
                got.add(requestId + " " + jsonGroup);
            }

            public void onValueFailed(String code, String msg) {
                got.add(code + " " + msg);
            }
        };
        // getAppConfig returns 0 once the request is sent. The value or the failure arrives later
        // through the callback, so the test waits for two callback results.
        assertEquals(0, appConfig.getAppConfig("app.shop", "1.0", "color", callback));
        // A target with no config reaches onValueFailed with code NOT_FOUND; a null key is
        // accepted.
        assertEquals(0, appConfig.getAppConfig("app.none", "1.0", null, callback));
        assertTrue(SdkRun.idleUntil(() -> got.size() == 2, 5000));
        // Sorted because the two answers may arrive in either order.
        Collections.sort(got);
        // The success line shows that the requestId passed to onValueUpdate equals the target id
        // app.shop and that the group is the stored JSON.
        assertEquals(Arrays.asList("NOT_FOUND no config for target app.none", "app.shop {\"color\":\"red\"}"), got);

        assertEquals(0, appConfig.reportAppConfigStatus(AppConfigAPI.ConfigEventType.CONFIG_APPLY_FAILED,
                "app.shop", "1.0", "color", "red", "bad colour"));
        // Read without waiting, so reportAppConfigStatus is expected to reach the device before it
        // returns. Only the event type, target, key and message are checked.
        AppConfigParam.SendConfigStatusReq report = device.appConfig.configStatus.get(0);
        assertEquals(Arrays.asList(AppConfigParam.ConfigEventType.CONFIG_APPLY_FAILED, "app.shop", "color", "bad colour"),
                Arrays.asList(report.getEventTye(), report.getTargetId(), report.getKeyName(), report.getMessage()));
    }

    @Test
    public void appConfigIsRefusedWhileTheDeviceIsOffline() {
        device.deviceStatus = 0;
        AppConfigAPI appConfig = manager.getAppConfigAPI();
        // Counted before the calls, so the final assertion shows that neither call sent a
        // nanoIpcCall while offline.
        int calls = IoTDeviceIpc.calls("nanoIpcCall").size();

        assertEquals(-1, appConfig.getAppConfig("app.shop", "1.0", "color", null));
        assertEquals(-1, appConfig.reportAppConfigStatus(AppConfigAPI.ConfigEventType.CONFIG_RECEIVED,
                "app.shop", "1.0", "color", "red", ""));
        assertEquals(calls, IoTDeviceIpc.calls("nanoIpcCall").size());
    }

    @Test
    public void dataDriverReportsReachTheDevice() throws Exception {
        DataDriverAPI dataDriver = manager.getDataDriverAPI();
        // Each transaction report is recorded twice on the device, as the four-string write and as
        // the typed write; the assertCall pairs below check both. The QR code lands in the second
        // string and the bar code in the fourth.
        assertEquals(0, dataDriver.dataDriverReportTransaction(DataDriverAPI.TransactionDataType.TransactionDataTypeQrCode, "qr-9"));
        assertEquals(0, dataDriver.dataDriverReportSecondaryTransaction(DataDriverAPI.TransactionDataType.TransactionDataTypeBarCode, "bc-3"));
        assertEquals(0, dataDriver.dataDriverReportCloudModel("lamp", "m-1", "on"));
        assertEquals(0, dataDriver.dataDriverReportMeshInfo(DataDriverAPI.MasterDeviceType.TYPE_POS, "mesh-7"));
        DataDriverAPI.ModelEntity entity = new DataDriverAPI.ModelEntity();
        entity.key = "power";
        entity.value = "12";
        // Scope 3 is refused with -1 and sends nothing; models2 ends with exactly one entry, the
        // scope 2 one.
        assertEquals(-1, dataDriver.dataDriverReportCloudModel("m-2", 3, entity));
        assertEquals(0, dataDriver.dataDriverReportCloudModel("m-2", 2, entity));

        assertCall("writeTransactionData", "", "qr-9", "", "");
        assertCall("writeTransactionDataWithType", 1, "qr-9");
        assertCall("writeSecondaryTransactionData", "", "", "", "bc-3");
        assertCall("writeSecondaryTransactionDataWithType", 3, "bc-3");
        // Model and mesh reports arrive later, so the test waits until all three device lists have
        // an entry.
        assertTrue(SdkRun.idleUntil(() -> !device.appConfig.models.isEmpty() && !device.appConfig.models2.isEmpty()
                && !device.appConfig.meshInfos.isEmpty(), 5000));
        assertEquals("lamp/m-1=on", device.appConfig.models.get(0).getModelName() + "/"
                + device.appConfig.models.get(0).getModelId() + "=" + device.appConfig.models.get(0).getModelValue());
        CloudDevice2.CloudDeviceModelReq2 model2 = device.appConfig.models2.get(0);
        // The entity status 2 comes from the SDK, because the test sets only key and value.
        assertEquals(Arrays.asList("m-2", 2, "power", "12", 2), Arrays.asList(model2.getModelName(), model2.getScope(),
                model2.getEntities(0).getModelkey(), model2.getEntities(0).getModelValue(), model2.getEntities(0).getStatus()));
        assertEquals(1, device.appConfig.models2.size());
        // TYPE_POS is recorded as 2.
        assertEquals(2, device.appConfig.meshInfos.get(0).getMasterDeviceType());
        assertEquals("mesh-7", device.appConfig.meshInfos.get(0).getMeshInfoValue());
    }

    @Test
    public void collectionWritesReachTheDevice() throws Exception {
        CollectionAPI collection = manager.getCollectionAPI();
        // The three-string report is recorded as writeData with 7 as its first argument.
        collection.report("page", "open", "home");
        // A BEHAVIOR report with an empty third argument is expected to write nothing; writePairs
        // is recorded exactly once, for the NETWORK report.
        collection.report(CollectionAPI.BizType.BEHAVIOR, "page", "", Collections.singletonMap("k", "dropped"));
        collection.report(CollectionAPI.BizType.NETWORK, "net", "lost", Collections.singletonMap("wifi", "off"));
        // TIMEOUT and _WIFI are recorded in writeTradeData as 1 and 3.
        collection.reportTradeData(false, TradeDataConstants.TradeFailType.TIMEOUT, "slow",
                TradeDataConstants.NetworkType._WIFI, 900);
        collection.reportTransactionData("trade-1", "qr-1");
        Behavior behavior = new Behavior();
        collection.reportSpm(behavior);

        assertCall("writeData", 7, "page", "open", "home");
        assertCall("writeTradeData", false, 1, "slow", 3, 900);
        assertCall("writeTransactionData", "trade-1", "qr-1", "", "");
        assertTrue(SdkRun.idleUntil(() -> !IoTDeviceIpc.calls("writeSpm").isEmpty()
                && !IoTDeviceIpc.calls("writePairs").isEmpty(), 5000));
        // reportSpm hands the Behavior on, and the recorded one must equal it.
        assertEquals(behavior, IoTDeviceIpc.calls("writeSpm").get(0).get(0));
        List<Object> pairs = IoTDeviceIpc.calls("writePairs").get(0);
        // The fourth recorded argument is a Pair array; the map's single entry becomes its first
        // Pair.
        Pair pair = ((Pair[]) pairs.get(3))[0];
        assertEquals(Arrays.asList(3, "net", "lost", "wifi", "off"),
                Arrays.asList(pairs.get(0), pairs.get(1), pairs.get(2), pair.key, pair.value));
        assertEquals(1, IoTDeviceIpc.calls("writePairs").size());
    }

    /**
     * Fixture for inspect reports. The expected string shows public and private fields written as
     * name=value and joined by ^, and the null field unset left out.
     */
    public static class Bean {
        public int count = 3;
        public String state = "ok";
        private String secret = "hidden";
        private String unset;
    }

    @Test
    public void inspectCallsOneBizcodeOrAll() {
        manager.getInspectAPI().registerCallback("printer", got::add);
        manager.getInspectAPI().registerCallback("scanner", got::add);
        // A named bizcode reaches only its own callback, while "all" reaches every registered one
        // in no order the test relies on, hence the sort.
        IoTDeviceIpc.inspect("scanner");
        assertEquals(Arrays.asList("scanner"), got);

        got.clear();
        IoTDeviceIpc.inspect("all");
        Collections.sort(got);
        assertEquals(Arrays.asList("printer", "scanner"), got);

        manager.getInspectAPI().report("printer", new Bean());
        assertTrue(IoTDeviceIpc.calls("report").contains(Arrays.asList("printer", "count=3^state=ok^secret=hidden")));
    }

    @Test
    public void logsGoToTheAppsLoggerOnceSet() {
        // Before an ICLogger is set, logs go to the device's log call, with i recorded as level 2.
        Logger.i("tag-native", "to the device");
        int logs = IoTDeviceIpc.calls("log").size();
        assertTrue(IoTDeviceIpc.calls("log").contains(Arrays.asList("tag-native", 2, "to the device")));

        // Once set, the app's logger takes the messages instead: w goes to its w, f goes to its e,
        // and the device's log count stays the same.
        Logger.setICLogger(new ICLogger() {
            public void v(String tag, String msg) {
                got.add("v " + msg);
            }

            public void d(String tag, String msg) {
                got.add("d " + msg);
            }

            public void i(String tag, String msg) {
                got.add("i " + msg);
            }

            public void w(String tag, String msg) {
                got.add("w " + msg);
            }

            public void e(String tag, String msg) {
                got.add("e " + msg);
            }
        });
        try {
            Logger.w("tag", "low paper");
            Logger.f("tag", "fatal");
            assertEquals(Arrays.asList("w low paper", "e fatal"), got);
            assertEquals(logs, IoTDeviceIpc.calls("log").size());
        } finally {
            // Reset in finally, so later tests in this class log to the device again even when an
            // assertion here fails.
            Logger.setICLogger(null);
        }

        // mdapReport still reaches the device after the logger changes.
        manager.mdapReport("c_pay", "e-1", "paid");
        assertTrue(IoTDeviceIpc.calls("mdapReport").contains(Arrays.asList("c_pay", "e-1", "paid")));
    }

    @Test
    public void rawIpcCallsAndSubscriptions() throws Exception {
        IpcClientAPI ipc = manager.getIpcClientAPI();
        // The reply is parsed into the given class; a null request is accepted.
        assertTrue(((Utility.UtilityGetNtpTimeResp) ipc.IpcCallWithPb("utility_get_ntp_time", null,
                Utility.UtilityGetNtpTimeResp.class)).getTime() > 0);
        // NanoIpcCallWithPb takes one more argument than IpcCallWithPb, here 500, and the event
        // ids must match the device's voice events.
        assertEquals(device.sound.voiceEvents, ((VoicePb.GetEventIdListRsp) ipc.NanoIpcCallWithPb(
                "rpcGetEventIdList", null, VoicePb.GetEventIdListRsp.class, 500)).getEventsList());
        // An unknown topic gives null rather than an exception.
        assertNull(ipc.IpcCallWithPb("no_such_topic", null, Utility.UtilityGetNtpTimeResp.class));

        List<GeneratedMessageV3> pushed = new ArrayList<>();
        // The subscription parses each pushed byte array into the given class before calling back.
        // push is expected to return true while subscribed and false after UnsubscribeIpcMsg.
        assertTrue(ipc.SubscribeIpcMsg("clock_tick", (topic, message) -> pushed.add(message),
                Utility.UtilityGetNtpTimeResp.class));
        assertTrue(IoTDeviceIpc.push("clock_tick", Utility.UtilityGetNtpTimeResp.newBuilder().setTime(42).build().toByteArray()));
        assertEquals(42, ((Utility.UtilityGetNtpTimeResp) pushed.get(0)).getTime());

        ipc.UnsubscribeIpcMsg("clock_tick");
        assertFalse(IoTDeviceIpc.push("clock_tick", new byte[0]));
    }
}
