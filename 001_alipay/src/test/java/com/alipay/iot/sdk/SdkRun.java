package com.alipay.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.os.Looper;

import com.alipay.iot.device.IoTDevice;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * What the tests do as an app's main thread: start the SDK and run the main looper while waiting.
 */
public final class SdkRun {
    private SdkRun() {
    }

    /**
     * initialize, then the result of initFinished; fails after a minute without it.
     */
    public static Boolean start(Application app, String isvId) throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        APIManager.getInstance().initialize(app, isvId, result::set);
        return waitFor(result);
    }

    /**
     * Installs the stand-in device on this test's application and starts the SDK on it.
     */
    public static IoTDevice startOnDevice(String isvId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IoTDevice device = IoTDevice.install(app);
        assertEquals(true, start(app, isvId));
        return device;
    }

    /**
     * The connection that a part of the SDK, owner, has bound on app, the one the host tells when
     * that service dies; null when it has none.
     */
    public static ServiceConnection boundConnection(Application app, Class<?> owner) {
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (connection.getClass().getEnclosingClass() == owner) {
                return connection;
            }
        }
        return null;
    }

    public static Boolean waitFor(AtomicReference<Boolean> result) throws InterruptedException {
        if (!idleUntil(() -> result.get() != null, 60_000)) {
            fail("no initFinished");
        }
        return result.get();
    }

    /**
     * Runs the main looper until done holds; false when it still does not after timeoutMs.
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Runs the main looper with its clock, 100 ms a step, until done holds; false when it still
     * does not after steps steps. For work that the SDK posts with a delay.
     */
    public static boolean runClockUntil(BooleanSupplier done, int steps) throws InterruptedException {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}
