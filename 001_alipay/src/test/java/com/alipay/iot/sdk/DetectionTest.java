/*
 * Checks the SDK on a host that lacks the device's service package: the readiness check reports
 * false, and an initialize at MIDDLE detection reports its level and a detection error over the
 * device IPC without ever calling back.
 */
package com.alipay.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alipay.iot.device.IoTDeviceIpc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A host without the device's service package. Only the first initialize of an SDK instance runs
 * the detection, so this class holds one test that initializes.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
    private final APIManager manager = APIManager.getInstance();

    @Test
    public void envIsNotReadyWithoutTheService() {
        assertFalse(manager.isIoTSDKEnvReady(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void detectionAtTheStoredLevelBlocksWithoutTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The level is set before initialize, so detection runs at it; the first report below
        // gives this level as "1".
        manager.setDetectionLevel(APIManager.DetectionLevel.MIDDLE);
        AtomicReference<Boolean> result = new AtomicReference<>();
        manager.initialize(app, "isv-detection", result::set);

        // Thirty rounds of idling the main looper and sleeping 100 ms give the SDK about three
        // seconds to post and run its work before the checks.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Reports come back in call order: the first names the detection level, and the second
        // carries an error whose text must contain errorCode=-211.
        List<List<Object>> reports = IoTDeviceIpc.calls("mdapReport");
        assertEquals(Arrays.asList("c_detection", "detection_level", "1"), reports.get(0));
        assertEquals("detection_error", reports.get(1).get(1));
        assertTrue((String) reports.get(1).get(2), ((String) reports.get(1).get(2)).contains("errorCode=-211"));
        // A blocked detection never calls the initialize callback, so the reference stays null
        // rather than holding false.
        assertNull(result.get());
    }
}
