/*
 * Runs OTA, firmware and FOTA calls with the SDK initialized under the installer package name, by
 * wrapping the Application in a ContextWrapper whose getPackageName returns INSTALLER. The first
 * setUp installs the device and waits for initialize's callback. Later, the device announces
 * updates and downloads that reach listeners registered through OTAAPI, FirmwareAPI and
 * IoTSDKApiV2, and the listeners append what they are told, in order, to told. The tests that
 * register a process notification remove it at the end, because the device and SDK are shared by
 * every test.
 */
package com.alipay.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;

import com.alipay.iot.api.pojo.DownloadResult;
import com.alipay.iot.api.pojo.FotaUpdateInfo;
import com.alipay.iot.device.IoTDevice;
import com.alipay.iot.sdk.apiv2.IoTSDKApiV2;
import com.alipay.iot.sdk.firmware.FirmwareAPI;
import com.alipay.iot.sdk.firmware.FirmwareUpdateCallback;
import com.alipay.iot.sdk.firmware.bean.FirmwareReportInfo;
import com.alipay.iot.sdk.firmware.bean.FirmwareUpdateInfo;
import com.alipay.iot.sdk.ota.OTAAPI;
import com.alipay.iot.sdk.ota.OTAUpdateInfoHandleListener;
import com.alipay.iot.service.proto.OtaPb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * OTA, firmware and FOTA as the device's installer app (a whitelisted package), which may act on
 * any package. The SDK starts once for the class, on one device.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaInstallerTest {
    /**
     * The package name the SDK sees as its own, and the only FOTA target that the calls below
     * accept.
     */
    private static final String INSTALLER = "com.alipay.iot.appcenter";
    private static IoTDevice device;
    private final OTAAPI ota = APIManager.getInstance().getOtaAPI();
    /**
     * What the listeners were told, as "method:package" or "method:state:app".
     */
    private final List<String> told = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        if (device == null) {
            Application app = RuntimeEnvironment.getApplication();
            device = IoTDevice.install(app);
            AtomicReference<Boolean> started = new AtomicReference<>();
            // The wrapper overrides only getPackageName, so every other call goes to app while the
            // SDK reports INSTALLER as its package.
            APIManager.getInstance().initialize(new ContextWrapper(app) {
                @Override
                public String getPackageName() {
                    return INSTALLER;
                }
            }, "isv-installer", started::set);
            // waitFor blocks until started holds a value, and true means initialize succeeded.
            assertEquals(true, SdkRun.waitFor(started));
        }
    }

    private OTAUpdateInfoHandleListener processListener() {
        return new OTAUpdateInfoHandleListener() {
            @Override
            public void onFotaUpdateInfoTrigger(List<FotaUpdateInfo> infos) {
                told.add("trigger:" + infos.get(0).packageName);
            }

            @Override
            public void onOtaUpdateChanged(FotaUpdateInfo info) {
            }

            @Override
            public void onDownloadStateChanged(DownloadResult result) {
                told.add("process:" + result.downloadState + ":" + result.appId);
            }
        };
    }

    private static FotaUpdateInfo fotaInfo(String packageName) {
        FotaUpdateInfo info = new FotaUpdateInfo();
        info.packageName = packageName;
        return info;
    }

    @Test
    public void twoPackagesRegisteredToldOfTheirUpdatesAndInstalled() {
        OTAAPI.OTAUpdateCallback callback = new OTAAPI.OTAUpdateCallback() {
            @Override
            public OTAAPI.OTAInstallType handleUpdate(OTAAPI.UpdateInfo info) {
                told.add("update:" + info.packageName);
                return OTAAPI.OTAInstallType.PACKAGE_MANAGER;
            }

            @Override
            public void handleUpdateBeforeDownload(OTAAPI.UpdateInfo info) {
            }
        };
        // Each package is registered, then its announced update reaches the callback. The
        // callback's PACKAGE_MANAGER answer arrives at the device as an install request carrying
        // the proto's matching enum.
        for (String pkg : Arrays.asList("com.example.a", "com.example.b")) {
            assertEquals(0, ota.register(pkg, "app-" + pkg, "1.0", null, true, null, callback));
            assertEquals("rpcOTAForceRegister", OtaTest.lastTopic());
            device.ota.announce(OtaTest.update(pkg, "2.0", ""));
            assertTrue(device.ota.installs.contains(
                    Arrays.asList("rpcOTAInstallUpdate", pkg, OtaPb.OTAInstallType.PACKAGE_MANAGER)));
        }
        assertEquals(Arrays.asList("update:com.example.a", "update:com.example.b"), told);
    }

    @Test
    public void firmwareRegisteredItsUpdateDeliveredAndReported() {
        FirmwareAPI firmware = APIManager.getInstance().getFirmwareAPI();
        FirmwareUpdateCallback callback = new FirmwareUpdateCallback() {
            @Override
            public void firmwareUpdate(FirmwareUpdateInfo info) {
                told.add("firmware:" + info.getPackageName() + ":" + info.getVersion());
            }

            @Override
            public void handleUpdateBeforeDownload(FirmwareUpdateInfo info) {
            }
        };
        assertEquals(0, firmware.registerFirmware("fw-1", "modem", "1.0", "firmware", callback));
        // Registering with type "firmware" gives the device's record the extra "type=firmware;",
        // and update notification is on for modem.
        assertEquals("type=firmware;", device.ota.registrations.get("modem").getExtra());
        assertEquals(true, device.ota.notifyUpdate.get("modem"));
        // gps is registered without a callback, yet after setDefaultUpdateCallback its 3.0 update
        // still reaches the callback, as told shows.
        assertEquals(0, firmware.registerFirmware("fw-2", "gps", "1.0", "firmware", null));
        firmware.setDefaultUpdateCallback(callback);

        device.ota.announce(OtaTest.update("modem", "2.0", ""));
        device.ota.announce(OtaTest.update("gps", "3.0", ""));
        assertEquals(Arrays.asList("firmware:modem:2.0", "firmware:gps:3.0"), told);
        // The firmware update is sent to the device as a MANUAL install.
        assertTrue(device.ota.installs.contains(Arrays.asList("rpcOTAInstallUpdate", "modem", OtaPb.OTAInstallType.MANUAL)));

        assertEquals(0, firmware.reportOtaStatus(new FirmwareReportInfo("task-1", "fw-1", "1.0", "2.0", 0, 1)));
        // The report reaches the device, and its fourth constructor argument comes back as the
        // to-version.
        assertEquals("2.0", device.ota.firmwareReports.get(0).getToVersion());

        assertEquals(0, firmware.unregisterFirmware("fw-1"));
        assertFalse(device.ota.registrations.containsKey("modem"));
    }

    @Test
    public void fotaListenersToldOfAnUpdateAndADownload() throws Exception {
        ota.registerOtaProcessNotification(INSTALLER, processListener());
        assertEquals(0, ota.registerOtaDownloadListener("app-x", new OTAAPI.OTAUpdateDownloadListener() {
            @Override
            public void onDownloadStateChanged(DownloadResult result) {
                told.add("download:" + result.downloadState + ":" + result.appId);
            }
        }));
        device.fota.announce(Collections.singletonList(fotaInfo("com.example.x")));
        // One download start reaches the installer's process listener first and the download
        // listener for app-x second.
        assertEquals(0, ota.startFotaAppDownload(INSTALLER, "app-x", "com.example.x"));
        assertEquals(Arrays.asList("trigger:com.example.x", "process:START:app-x", "download:START:app-x"), told);

        assertEquals(0, ota.setOtaAutoDownload(INSTALLER, true));
        assertEquals(0, ota.setOtaAutoInstall(INSTALLER, true));
        assertTrue(ota.isOtaAutoDownload() && ota.isOtaAutoInstall());
        assertEquals(0, ota.unregisterOtaDownloadListener("app-x"));
        ota.unregisterOtaProcessNotification(INSTALLER);
        // Both unregistrations must leave the device's listener maps empty.
        assertTrue(device.fota.processListeners.isEmpty() && device.fota.downloadListeners.isEmpty());
    }

    @Test
    public void fotaRefusesTargetsOutsideTheWhitelist() {
        String other = "com.example.other";
        // Both flags are reset first, so the check below shows the refused calls left them
        // unchanged.
        device.fota.autoDownload = device.fota.autoInstall = false;
        ota.registerOtaProcessNotification(other, processListener());
        assertFalse(device.fota.processListeners.containsKey(other));
        // For a package outside the whitelist the process listener is not registered, and both
        // auto settings return -101.
        assertEquals(-101, ota.setOtaAutoDownload(other, true));
        assertEquals(-101, ota.setOtaAutoInstall(other, true));
        assertFalse(device.fota.autoDownload || device.fota.autoInstall);

        ota.registerOtaProcessNotification(INSTALLER, processListener());
        // Even with INSTALLER's listener registered, a download for another package returns -1 and
        // no download is recorded.
        assertEquals(-1, ota.startFotaAppDownload(other, "app-y", "com.example.y"));
        assertFalse(device.fota.downloads.contains(Arrays.asList("app-y", "com.example.y")));
        ota.unregisterOtaProcessNotification(INSTALLER);
    }

    @Test
    public void otaThroughApiV2() {
        IoTSDKApiV2 v2 = APIManager.getInstance().getIoTSDKApiV2();
        ota.registerOtaProcessNotification(INSTALLER, processListener());
        // The device stores the app id, version and the two trailing arguments under the package
        // name.
        assertEquals(0, v2.registerOta("app-v", "com.example.v", "1.0", "", "updates"));
        assertEquals(Arrays.asList("app-v", "1.0", "", "updates"), device.fota.registrations.get("com.example.v"));
        device.fota.updates.add(fotaInfo("com.example.v"));
        // checkUpdate picks up the queued update, and the process listener is told of it as a
        // trigger.
        v2.checkUpdate();
        assertEquals(Collections.singletonList("trigger:com.example.v"), told);
        assertEquals(0, v2.unregisterOta("app-v", "com.example.v"));
        assertFalse(device.fota.registrations.containsKey("com.example.v"));
        ota.unregisterOtaProcessNotification(INSTALLER);
    }
}
