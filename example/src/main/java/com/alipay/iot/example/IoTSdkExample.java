package com.alipay.iot.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alipay.iot.device.IoTDevice;
import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.device.DeviceAPI;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An app using the IoT SDK (001_alipay): it starts the SDK, waits until it is ready, prints what
 * the device API reads and stops the SDK. Robolectric is the Android host, with the stand-in
 * device installed on it.
 */
@RunWith(RobolectricTestRunner.class)
public class IoTSdkExample {

    public static void main(String[] args) {
        runOnRobolectric(IoTSdkExample.class);
    }

    /**
     * Runs an example's run() under Robolectric, prints what failed, and exits with 0 on success.
     */
    static void runOnRobolectric(Class<?> example) {
        Result result = new JUnitCore().run(example);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the device's IoT service.
        IoTDevice.install(app);

        // The app's part.
        AtomicReference<Boolean> activated = new AtomicReference<>();
        APIManager.getInstance().initialize(app, "2088000000000000", activated::set);
        while (activated.get() == null) {
            // initFinished comes on the main thread, which runs while it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("initFinished: " + activated.get());

        DeviceAPI device = APIManager.getInstance().getDeviceAPI();
        System.out.println("device id: " + device.getDeviceId());
        System.out.println("IoT SDK version: " + device.getIoTSDKVersion());

        APIManager.getInstance().deinitialize();
    }
}
