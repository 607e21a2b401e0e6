/*
 * Checks results from the host's scan service. Registering a ScanCallback yields event 0. Each
 * scan then arrives as a result whose desc is JSON naming its code type and a running index, and
 * scanner errors arrive as events. The SDK does scan work on its own looper thread, so tests idle
 * that thread after register and unregister. tearDown kills the scan service, so the next test's
 * register binds to another one.
 */
package com.alipay.zoloz.smile2pay;

import static com.alipay.zoloz.smile2pay.ZolozRun.idleThread;
import static com.alipay.zoloz.smile2pay.ZolozRun.params;
import static com.alipay.zoloz.smile2pay.ZolozRun.runClockUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.zoloz.scan2pay.ScanCallback;
import com.alipay.zoloz.smile.Scan2PayService;
import com.alipay.zoloz.smile.SmileHost;
import com.alipay.zoloz.smile2pay.internal.ZCodeConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Barcode scan results, from a host app installed anew for each test; its scan service dies after
 * each, so that the SDK binds to the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanPayTest {
    /**
     * Name of the SDK's scan thread, whose looper idleThread runs.
     */
    private static final String SCAN_THREAD = "zoloz_scan_instance";
    private SmileHost host;
    private Zoloz zoloz;
    /**
     * JUnit builds a new test instance per test, so each test has its own Scans.
     */
    private final Scans scans = new Scans();

    @Before
    public void setUp() {
        host = SmileHost.install(RuntimeEnvironment.getApplication());
        zoloz = Zoloz.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        host.scan.die();
    }

    /**
     * Keeps each call as text.
     */
    private static class Scans extends ScanCallback {
        final List<String> got = new CopyOnWriteArrayList<>();

        @Override
        public void onEvent(String code, String desc) {
            got.add("event " + code + " " + desc);
        }

        @Override
        public void onResult(String barcode, String desc) {
            got.add("result " + barcode + " " + desc);
        }
    }

    @Test
    public void scannedBarcodesAndErrorsReachTheApp() throws Exception {
        zoloz.register(params("merchantId", "merchant-scan"), scans);
        // Runs the queued register on the scan thread before the host starts scanning.
        idleThread(SCAN_THREAD);
        assertTrue(host.scan.scan("6920000000017"));
        assertTrue(host.scan.scan("pay-code-b"));
        assertTrue(host.scan.error("Z7001", "scanner covered"));

        // The index counts from 1; "6920000000017" arrives as barcode and "pay-code-b" as qrcode.
        assertEquals(Arrays.asList("event 0 ", "result 6920000000017 {\"codeType\":\"barcode\",\"index\":1}",
                "result pay-code-b {\"codeType\":\"qrcode\",\"index\":2}", "event Z7001 scanner covered"), scans.got);
    }

    @Test
    public void syncResultsSayWhetherTheAppTookThemAndNoneComesAfterUnregister() throws Exception {
        // With KEY_SYNC_RESULT true, scan and error return whether the app took the result.
        zoloz.register(params(Scan2PayService.KEY_SYNC_RESULT, true), scans);
        idleThread(SCAN_THREAD);
        assertTrue(host.scan.scan("111"));
        zoloz.unregister(scans);
        idleThread(SCAN_THREAD);

        // After unregister, both scan and error return false and nothing reaches scans.
        assertFalse(host.scan.scan("222"));
        assertFalse(host.scan.error("Z7001", "scanner covered"));
        assertEquals(Arrays.asList("event 0 ", "result 111 {\"codeType\":\"barcode\",\"index\":1}"), scans.got);
    }

    @Test
    public void theScanServiceIsBoundAgainAfterItDies() throws Exception {
        zoloz.register(params(), scans);
        idleThread(SCAN_THREAD);
        host.scan.die();
        // runClockUntil advances the clock so the delayed re-bind runs: event 0, then
        // DISCONNECT_ERROR with its message, then event 0 again.
        assertTrue(runClockUntil(() -> scans.got.size() == 3, 10_000));
        assertEquals(Arrays.asList("event 0 ", "event " + ZCodeConstants.DISCONNECT_ERROR + " "
                + ZCodeConstants.getMessage(ZCodeConstants.DISCONNECT_ERROR), "event 0 "), scans.got);

        // A register with null params after the re-bind is accepted, and the next scan reaches the
        // app as a fourth call.
        zoloz.register(null, scans);
        idleThread(SCAN_THREAD);
        assertTrue(host.scan.scan("333"));
        assertEquals(4, scans.got.size());
    }

    @Test
    public void theAppStaysRegisteredWhenTheScanServiceIsBoundAgain() throws Exception {
        zoloz.register(params(), scans);
        idleThread(SCAN_THREAD);
        host.scan.die();
        assertTrue(runClockUntil(() -> scans.got.size() == 3, 10_000));
        // No new register: the app is still registered after the re-bind, and the next scan
        // arrives with its index back at 1.
        idleThread(SCAN_THREAD);
        assertTrue(host.scan.scan("444"));
        assertEquals("result 444 {\"codeType\":\"barcode\",\"index\":1}", scans.got.get(3));
    }
}
