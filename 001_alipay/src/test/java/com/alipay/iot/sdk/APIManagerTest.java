/*
 * Drives APIManager through initialize, deinitialize and the calls that follow on a Robolectric
 * application. Each test checks what reached the device through the calls recorded by IoTDeviceIpc
 * and what the manager reports back. setUp installs a fresh IoTDevice on the application before
 * each test, and tearDown deinitializes the manager, so every test begins with an uninitialized
 * SDK. The tests cover argument checks, a repeated initialize, initializing again after
 * deinitialize, receiver cleanup, the death recipient and the error toast.
 */
package com.alipay.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alipay.iot.device.IoTDevice;
import com.alipay.iot.device.IoTDeviceIpc;
import com.alipay.iot.sdk.config.ConfigAPIImpl;
import com.alipay.iot.sdk.device.DeviceAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Starts the SDK as an app does, on the stand-in device. The SDK is one instance for all tests of
 * this class, so each test ends with deinitialize.
 */
@RunWith(RobolectricTestRunner.class)
public class APIManagerTest {
    private final APIManager manager = APIManager.getInstance();
    private Application app;
    private IoTDevice device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installed before any start, so device fields set later in a test, such as deviceId or
        // deviceSn, are the values the SDK reads.
        device = IoTDevice.install(app);
    }

    @After
    public void tearDown() throws InterruptedException {
        manager.deinitialize();
    }

    private Boolean start(String isvId) throws Exception {
        return SdkRun.start(app, isvId);
    }

    @Test
    public void initializeFinishesActivatedOnTheDevice() throws Exception {
        // Set before start, so getDeviceId is expected to return exactly this id.
        device.deviceId = "DEVICE-START";

        assertEquals(true, start("isv-start"));
        assertTrue(manager.getIsActivated());
        assertEquals("DEVICE-START", manager.getDeviceAPI().getDeviceId());
        // The first argument of the first recorded initSdk call is the isv id given to initialize.
        assertEquals("isv-start", IoTDeviceIpc.calls("initSdk").get(0).get(0));
    }

    @Test
    public void deviceApiReadsTheDeviceIdentity() throws Exception {
        start("isv-identity");
        // Changed after start, and the expected list still shows the new serial, so DeviceAPI is
        // expected to read it from the device on each call rather than keep a copy from start.
        device.deviceSn = "SN-CHANGED";
        DeviceAPI api = manager.getDeviceAPI();

        assertEquals(Arrays.asList(device.deviceId, "SN-CHANGED", device.apdidToken, 1, device.supplierId,
                        device.productKey, device.itemId, device.ioTSDKVersion, device.iotDid),
                Arrays.asList(api.getDeviceId(), api.getDeviceSn(), api.getApdidToken(), api.getDeviceStatus(),
                        api.getSupplierId(), api.getProductKey(), api.getItemId(), api.getIoTSDKVersion(),
                        api.getIotDid()));
    }

    @Test
    public void initializeRejectsNoContextOrIsvId() {
        // Each row is one invalid pair: a null application, an empty isv id and a null isv id.
        // Each must throw APIInitException right away, and the check after the loop confirms that
        // no initSdk reached the device.
        for (Object[] args : new Object[][]{{null, "isv"}, {app, ""}, {app, null}}) {
            try {
                manager.initialize((Application) args[0], (String) args[1], result -> { });
                fail("no APIInitException for " + Arrays.toString(args));
            } catch (APIManager.APIInitException expected) {
            }
        }
        assertTrue(IoTDeviceIpc.calls("initSdk").isEmpty());
    }

    @Test
    public void secondInitializeKeepsTheFirstIsvId() throws Exception {
        AtomicReference<Boolean> first = new AtomicReference<>();
        AtomicReference<Boolean> second = new AtomicReference<>();
        // Two initialize calls back to back. Only the first isv id is sent, in a single initSdk
        // call, and once the first callback has answered, the second callback still has not run.
        manager.initialize(app, "isv-first", first::set);
        manager.initialize(app, "isv-second", second::set);

        assertEquals(true, SdkRun.waitFor(first));
        assertEquals(1, IoTDeviceIpc.calls("initSdk").size());
        assertEquals("isv-first", IoTDeviceIpc.calls("initSdk").get(0).get(0));
        assertEquals(null, second.get());
    }

    @Test
    public void initializeAgainAfterDeinitialize() throws Exception {
        assertEquals(true, start("isv-again"));
        // deinitialize must send uninitSdk, so that the next start sends initSdk again, giving two
        // calls in all.
        manager.deinitialize();
        assertFalse(IoTDeviceIpc.calls("uninitSdk").isEmpty());

        // The new id is expected after the second start, so nothing read during the first run may
        // be kept.
        device.deviceId = "DEVICE-AGAIN";
        assertEquals(true, start("isv-again"));
        assertEquals("DEVICE-AGAIN", manager.getDeviceAPI().getDeviceId());
        assertEquals(2, IoTDeviceIpc.calls("initSdk").size());
    }

    @Test
    public void deinitializeUnregistersTheConfigPackageReceiver() throws Exception {
        assertEquals(true, start("isv-receiver"));
        manager.deinitialize();
        // Counts the receivers declared inside ConfigAPIImpl: 0 after deinitialize and 1 after the
        // next start, so a restart does not leave two registered.
        assertEquals(0, receiversOf(ConfigAPIImpl.class));

        assertEquals(true, start("isv-receiver"));
        assertEquals(1, receiversOf(ConfigAPIImpl.class));
    }

    private long receiversOf(Class<?> owner) {
        // Matches on the receiver's enclosing class, so only nested or anonymous receivers
        // declared in owner are counted; a top-level receiver class has no enclosing class and is
        // never counted.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getBroadcastReceiver().getClass().getEnclosingClass() == owner).count();
    }

    @Test
    public void deathRecipientRunsWhenTheServiceDies() throws Exception {
        AtomicReference<Boolean> died = new AtomicReference<>(false);
        // Registered before start. A normal start must not run it; only killService, which ends
        // the service, must.
        manager.registerDeathRecipient(() -> died.set(true));
        start("isv-death");
        assertFalse(died.get());

        device.killService();
        assertTrue(died.get());
    }

    @Test
    public void envIsReadyOnTheDevice() {
        // Called without start; only the application context is passed.
        assertTrue(manager.isIoTSDKEnvReady(app));
    }

    @Test
    public void showErrorToastShowsItsReason() throws Exception {
        start("isv-toast");
        // Two toasts in a row. After the main looper runs, one toast has been shown and it carries
        // the later reason, so a newer error toast replaces one that is still pending.
        manager.showErrorToast("first reason");
        manager.showErrorToast("no network");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("no network", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
