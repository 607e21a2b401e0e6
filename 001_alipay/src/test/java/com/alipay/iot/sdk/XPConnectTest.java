/*
 * Tests XPConnect publishing, subscriptions and activation reports through XPConnectAPI. The
 * device's xpConnect holds the activation flag, records each publish as a JSON object and sends
 * numbered downstream messages. startOnce sets the device activated before every test, because one
 * test switches it off. Subscriptions take effect on the SDK's XPConnect worker looper, so tests
 * run that looper before sending messages.
 */
package com.alipay.iot.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.alipay.iot.device.IoTDevice;
import com.alipay.iot.sdk.xpconnect.ISubscribeCallback;
import com.alipay.iot.sdk.xpconnect.ISubscribeCallbackEx;
import com.alipay.iot.sdk.xpconnect.XPConnectAPI;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * XPConnect over the device's IPC channel cmdXpIpc, on the stand-in device. The SDK starts once for
 * the class. Robolectric clears every looper's queue after each test, and with it the SDK's
 * activation check, which initialize posts once: the test of that check runs first, by name.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XPConnectTest {
    private static IoTDevice device;
    /**
     * Static counter, so message numbers keep rising across tests and each send's body differs
     * from the one before it.
     */
    private static int sent;
    private final XPConnectAPI xp = APIManager.getInstance().getXpConnectAPI();

    @Before
    public void startOnce() throws Exception {
        if (device == null) {
            device = SdkRun.startOnDevice("isv-xpconnect");
        }
        device.xpConnect.activated = true;
    }

    @Test
    public void activationProductKeyAndBothPublishForms() throws Exception {
        assertTrue(xp.isActivated());
        assertEquals(device.productKey, xp.getProductKey());
        // Recorded as JSON with the method and the sessionId 7.
        assertTrue(xp.publish("order.paid", "{\"amount\":1}", 7, "h1"));
        assertTrue(xp.publish(new byte[]{1, 2, 3}));

        assertEquals("order.paid", device.xpConnect.published.get(0).getString("method"));
        assertEquals(7, device.xpConnect.published.get(0).getLong("sessionId"));
        // The raw publish form is recorded Base64-encoded under "everything".
        assertArrayEquals(new byte[]{1, 2, 3},
                Base64.decode(device.xpConnect.published.get(1).getString("everything"), Base64.DEFAULT));
        device.xpConnect.activated = false;
        assertFalse(xp.isActivated());
        // When the device is deactivated, publish returns false.
        assertFalse(xp.publish("order.paid", "{}", 8, ""));
    }

    @Test
    public void activationCallbackIsToldEvery10Seconds() throws Exception {
        List<Boolean> told = new CopyOnWriteArrayList<>();
        xp.setDeviceActivationStateCallback(told::add);

        // For true, true, then false, each 10 seconds of looper clock must give exactly one
        // report, carrying the state current at that moment.
        for (boolean activated : new boolean[]{true, true, false}) {
            device.xpConnect.activated = activated;
            int before = told.size();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // The report may follow the check after a while, so this waits up to five real
            // seconds, then makes sure only one report arrived.
            assertTrue(SdkRun.idleUntil(() -> told.size() > before, 5000));
            assertEquals(before + 1, told.size());
            assertEquals(activated, told.get(before));
        }
    }

    @Test
    public void downstreamMessageReachesBothCallbackKindsUntilUnsubscribed() throws Exception {
        List<String> plain = new CopyOnWriteArrayList<>();
        List<byte[]> raw = new CopyOnWriteArrayList<>();
        ISubscribeCallback onPlain = (method, body) -> plain.add(method + ":" + body);
        // The Ex kind receives the raw payload bytes, while the plain kind receives the method and
        // body text.
        ISubscribeCallbackEx onRaw = raw::add;
        xp.subscribe("order.notify", onPlain);
        xp.subscribe("order.notify", onRaw);
        // Runs the worker first, or the message could arrive before the subscriptions are in
        // place.
        idleWorker();
        int n = send();

        assertTrue(plain.contains("order.notify:body" + n));
        // Payload is {9, n}, so the second byte identifies this send.
        assertArrayEquals(new byte[]{9, (byte) n}, raw.get(0));

        xp.unsubscribe("order.notify", onPlain);
        xp.unsubscribe("order.notify", onRaw);
        List<String> later = new CopyOnWriteArrayList<>();
        xp.subscribe("order.notify", (ISubscribeCallback) (method, body) -> later.add(body));
        // Runs the worker again so that both unsubscribes and the new subscription are in place
        // before the next send.
        idleWorker();
        n = send();
        assertEquals(Collections.singletonList("body" + n), later);
        assertFalse(plain.contains("order.notify:body" + n));
        // The last raw entry is still from the first send, so its second byte is that earlier
        // number and not n.
        assertFalse(raw.get(raw.size() - 1)[1] == (byte) n);
    }

    /**
     * Runs what the SDK's XPConnect worker has been given: the subscriptions and unsubscriptions
     * made so far are in place. Downstream messages read them on the delivering thread.
     */
    private static void idleWorker() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the SDK's worker thread is run; if no looper has that thread name, nothing
            // runs.
            if (looper.getThread().getName().equals("XPConnectWorkerClientThread")) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Sends the next numbered downstream message and returns its number.
     */
    private static int send() throws Exception {
        // Pre-increment, so the first send in a run is numbered 1.
        int n = ++sent;
        assertTrue(device.xpConnect.send("order.notify", "body" + n, new byte[]{9, (byte) n}));
        return n;
    }
}
