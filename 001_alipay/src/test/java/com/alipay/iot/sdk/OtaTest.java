/*
 * Tests drive the SDK's OTA and app-registration APIs from the app's own package, then check what
 * the device object recorded: registrations, per-package settings, install requests and the topic
 * of the last IPC call. Updates the device announces reach the test through a callback that
 * appends each UpdateInfo to a shared list and answers with a chosen install type. The device is
 * installed and the SDK started only in the first setUp, because the static field outlives each
 * test instance. Each test that registers the own package unregisters it before ending, so the
 * next test starts without that registration.
 */
package com.alipay.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.alipay.iot.device.IoTDevice;
import com.alipay.iot.device.IoTDeviceIpc;
import com.alipay.iot.sdk.app.AppAPI;
import com.alipay.iot.sdk.ota.OTAAPI;
import com.alipay.iot.service.proto.OtaPb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * OTA and app registration as an ordinary app, which may act on its own package only. The SDK
 * starts once for the class, on one device.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    /**
     * Static so that the installed device and the started SDK carry over to later tests; JUnit
     * builds a new OtaTest instance for every test method.
     */
    private static IoTDevice device;
    private final OTAAPI ota = APIManager.getInstance().getOtaAPI();
    /**
     * Filled by both callback methods in call order, so index 0 is the first notice this test
     * received; a new list comes with each test instance.
     */
    private final List<OTAAPI.UpdateInfo> told = new CopyOnWriteArrayList<>();
    /**
     * The app's package name, the one package these tests expect the SDK to act on.
     */
    private String own;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        own = app.getPackageName();
        if (device == null) {
            device = IoTDevice.install(app);
            // start returns the Boolean passed to initFinished; the OTA calls below need it to be
            // true.
            assertEquals(true, SdkRun.start(app, "isv-ota"));
        }
    }

    /**
     * Builds the protobuf form the device announces; an empty url stands for an update without a
     * download, which the app later sees as a null downloadUrl.
     */
    static OtaPb.UpdateInfo update(String packageName, String version, String url) {
        return OtaPb.UpdateInfo.newBuilder().setPackageName(packageName).setVersion(version)
                .setDownloadUrl(url).build();
    }

    /**
     * Topic of the most recent nanoIpcCall, taken as that call's first argument; this needs at
     * least one recorded call.
     */
    static Object lastTopic() {
        List<List<Object>> calls = IoTDeviceIpc.calls("nanoIpcCall");
        return calls.get(calls.size() - 1).get(0);
    }

    /**
     * Both methods log the notice, and handleUpdate answers with type, so callback(null) makes it
     * answer null.
     */
    private OTAAPI.OTAUpdateCallback callback(OTAAPI.OTAInstallType type) {
        return new OTAAPI.OTAUpdateCallback() {
            @Override
            public OTAAPI.OTAInstallType handleUpdate(OTAAPI.UpdateInfo info) {
                told.add(info);
                return type;
            }

            @Override
            public void handleUpdateBeforeDownload(OTAAPI.UpdateInfo info) {
                told.add(info);
            }
        };
    }

    @Test
    public void ownPackageIsToldOfItsUpdateAndInstallsIt() throws Exception {
        assertEquals(0, ota.register(own, "app-own", "1.0", null, true, null, callback(OTAAPI.OTAInstallType.PM_COMMAND)));
        assertEquals("1.0", device.ota.registrations.get(own).getVersion());
        assertEquals("rpcOTARegister", lastTopic());

        // The callback answers PM_COMMAND, which comes back to the device as an install request
        // carrying topic, package and type.
        assertTrue(device.ota.announce(update(own, "2.0", "")));
        assertEquals("2.0", told.get(0).version);
        assertNull(told.get(0).downloadUrl);
        assertTrue(device.ota.installs.contains(Arrays.asList("rpcOTAInstallUpdate", own, OtaPb.OTAInstallType.PM_COMMAND)));

        // With a download URL the app is told before the download, and the device performs it.
        device.ota.announce(update(own, "3.0", "http://localhost/app.apk"));
        // Index 1 is the before-download notice for "3.0"; the follow-up request carries only
        // topic and package, with no install type.
        assertEquals("http://localhost/app.apk", told.get(1).downloadUrl);
        assertTrue(device.ota.installs.contains(Arrays.asList("rpcOTAPerformUpdate", own)));

        assertEquals(0, ota.unregister(own, "app-own"));
        assertFalse(device.ota.registrations.containsKey(own));
    }

    @Test
    public void settingsCheckAndInstallOfOwnPackage() {
        ota.setAutoUpdate(own, true);
        ota.setNotifyUpdate(own, true);
        ota.setDownloadDir(own, "updates");
        assertEquals(Arrays.asList(true, true, "updates"), Arrays.asList(device.ota.autoUpdate.get(own),
                device.ota.notifyUpdate.get(own), device.ota.downloadDir.get(own)));

        // Clears any pending update so that checkOtaExecuteUpdate has nothing to run and returns
        // -1.
        device.ota.updates.remove(own);
        assertEquals(-1, ota.checkOtaExecuteUpdate());
        ota.register(own, "app-own", "1.0", null, false, null, callback(OTAAPI.OTAInstallType.AUTO));
        // Queues "4.0" on the device, so checkUpdate finds it and the callback logs it as the
        // first notice.
        device.ota.updates.put(own, update(own, "4.0", ""));
        ota.checkUpdate();
        assertEquals("4.0", told.get(0).version);
        assertEquals(0, ota.checkOtaExecuteUpdate());
        // The no-argument installUpdate sends rpcInstallUpdate for the own package.
        ota.installUpdate();
        assertTrue(device.ota.installs.contains(Arrays.asList("rpcInstallUpdate", own)));
        ota.unregister(own, "app-own");
    }

    @Test
    public void anotherAppsPackageIsRefused() {
        String other = "com.example.other";
        // Refused with -1 before registering, so the callback(null) is never consulted.
        assertEquals(-1, ota.register(other, "app-other", "1.0", null, true, null, callback(null)));
        assertEquals(-1, ota.unregister(other, "app-other"));
        ota.setAutoUpdate(other, true);
        ota.installUpdate(other, OTAAPI.OTAInstallType.AUTO);
        // setAutoUpdate and installUpdate return nothing to check, so the test checks that neither
        // left a trace on the device.
        assertFalse(device.ota.registrations.containsKey(other) || device.ota.autoUpdate.containsKey(other));

        // A global notice installs the app's own package only.
        List<String> notices = new CopyOnWriteArrayList<>();
        ota.registerOtaGlobalNotification(info -> {
            notices.add(info.packageName);
            return OTAAPI.OTAInstallType.MANUAL;
        });
        try {
            assertTrue(device.ota.globalNotify);
            device.ota.announce(update(other, "2.0", ""));
            device.ota.announce(update(own, "2.0", ""));
            // The listener hears both packages in announcement order, even the one this app may
            // not act on.
            assertEquals(Arrays.asList(other, own), notices);
            assertTrue(device.ota.installs.contains(Arrays.asList("rpcOTAInstallUpdate", own, OtaPb.OTAInstallType.MANUAL)));
            for (List<Object> install : device.ota.installs) {
                assertFalse(install.contains(other));
            }
        } finally {
            // Reset in finally because the device is shared, so later tests are not sent global
            // notices.
            device.ota.globalNotify = false;
        }
    }

    @Test
    public void updateForAPackageNotRegisteredHereIsDropped() {
        ota.register(own, "app-own", "1.0", null, false, null, callback(OTAAPI.OTAInstallType.AUTO));
        // Registered on the device by another app.
        device.ota.registrations.put("com.example.elsewhere", OtaPb.RegisterReq.getDefaultInstance());
        // announce still returns true, but the SDK neither calls this app's callback nor requests
        // an install for a package it did not register.
        assertTrue(device.ota.announce(update("com.example.elsewhere", "2.0", "")));
        assertTrue(told.isEmpty());
        for (List<Object> install : device.ota.installs) {
            assertFalse(install.contains("com.example.elsewhere"));
        }
        ota.unregister(own, "app-own");
    }

    @Test
    public void appRegistration() {
        AppAPI apps = APIManager.getInstance().getAppAPI();
        Bundle info = new Bundle();
        info.putString("shop", "42");
        assertEquals(0, apps.registerApp("app-reg", "Shop", "1.2", info));
        assertEquals("Shop", device.apps.apps.get("app-reg").getName());
        // The Bundle reaches the device as a "key=value;" string: "shop" with "42" gives
        // "shop=42;".
        assertEquals("shop=42;", device.apps.apps.get("app-reg").getExtra());
        assertEquals(0, apps.unregisterApp("app-reg"));
        // Unregistering an app that is already gone returns -1.
        assertEquals(-1, apps.unregisterApp("app-reg"));

        // AppAPI.register with the own package lands in the OTA registrations and carries the same
        // flattened extra.
        assertEquals(0, apps.register(own, "app-reg", "1.2", info, true, "dir", null));
        assertEquals("shop=42;", device.ota.registrations.get(own).getExtra());
        assertEquals(0, apps.unregister(own, "app-reg"));
        assertFalse(device.ota.registrations.containsKey(own));
    }
}
