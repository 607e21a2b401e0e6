/*
 * Drives the cloud bus API the way an app would: discovery, connect, bind, heartbeat, device
 * lists, and service calls in both directions. The first setUp gets the API and runs start(),
 * which installs a device and waits for initialize to report success. Each ack pushes one string
 * onto the answers queue, and next() takes them in arrival order, so a test compares each outcome
 * as text. The light listener is the service handler registered by these tests. It chooses its
 * reply from the payload.
 */
package com.alipay.iot.sdk.xconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alipay.iot.device.IoTDevice;
import com.alipay.iot.sdk.SdkRun;
import com.alipay.iot.sdk.xconnect.ack.BindAck;
import com.alipay.iot.sdk.xconnect.ack.CloudBusListener;
import com.alipay.iot.sdk.xconnect.ack.ConnectAck;
import com.alipay.iot.sdk.xconnect.ack.DeviceListAck;
import com.alipay.iot.sdk.xconnect.ack.DisconnectAck;
import com.alipay.iot.sdk.xconnect.ack.DiscoveryAck;
import com.alipay.iot.sdk.xconnect.ack.RegisterServiceAck;
import com.alipay.iot.sdk.xconnect.ack.RemoteAck;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The bus on the stand-in device, through CloudBusSDK.getApi as an app calls it; APIManager is not
 * needed. The bus is one instance bound to the first test's application, so it starts once and the
 * device stays for the later tests; each test uses devices and services of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBusTest {
    /**
     * Replaced by every start(), including the restart in
     * busStartsOnTheGatewayStopsAndStartsAgain, so later tests see the newest device.
     */
    private static IoTDevice device;
    /**
     * Null only before the first setUp, and that check keeps start() to a single run.
     */
    private static CloudBusApi api;
    /**
     * One queue per test instance, so no answers carry over from one test to the next.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    /**
     * Answers with method, payload in capitals and service version; refuses "refuse", never
     * answers "silent" and answers "nothing" with no response.
     */
    private final CloudBusListener light = (context, service, method, payload) -> {
        // Returns an error without acking; the caller sees "fail 1001".
        if (payload.equals("refuse")) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }
        if (payload.equals("nothing")) {
            // Acks with null data, which the caller's ack turns into "ok null".
            api.thisAckRemote(context, null);
        } else if (!payload.equals("silent")) {
            // For example, method "set", payload "on" and service version 2 give "set ON v2", and
            // the caller records "ok set ON v2".
            api.thisAckRemote(context, method + " " + payload.toUpperCase() + " v" + service.getVersion());
        }
        // A "silent" call also returns success but is never acked, so the caller only fails when
        // its timeout runs out.
        return ErrorCodeEnum.DEVICE_SUCCESS;
    };

    @Before
    public void setUp() throws Exception {
        if (api == null) {
            api = CloudBusSDK.getApi(RuntimeEnvironment.getApplication());
            start();
        }
    }

    /**
     * Installs a new device and initializes the bus on it; the startup steps wait 1 s each on the
     * clock, so the clock runs with the main looper.
     */
    private static void start() throws InterruptedException {
        device = IoTDevice.install(RuntimeEnvironment.getApplication());
        AtomicBoolean ready = new AtomicBoolean();
        // compareAndSet(false, result) sets ready only when initialization reports true, so a
        // false result leaves the wait below to fail.
        assertEquals(ErrorCodeEnum.DEVICE_SUCCESS, api.initialize(result -> ready.compareAndSet(false, result), "cert"));
        // Fails with the message "initFinished(true)" if ready never turns true while the clock
        // runs.
        assertTrue("initFinished(true)", SdkRun.runClockUntil(ready::get, 100));
    }

    @Test
    public void busStartsOnTheGatewayStopsAndStartsAgain() throws Exception {
        String gateway = device.bus.gateway.getXpId();
        assertEquals(device.productKey, api.getGatewayDevice().getProductKey());

        api.deInitialize();
        // deInitialize finishes in the background, so this polls up to 100 times, 20 ms apart
        // (about 2 s), until the gateway is gone.
        for (int i = 0; i < 100 && api.getGatewayDevice() != null; i++) {
            Thread.sleep(20);
        }
        assertNull(api.getGatewayDevice());
        // Once deinitialized, connect is refused right away instead of being acked.
        assertEquals(ErrorCodeEnum.DEVICE_TYPE_SDK_NOT_INIT, api.connect(gateway, 1000, connectAck()));

        // Starts the bus again on a new device, leaving it running for the tests after this one.
        start();
        assertEquals(gateway, api.getGatewayDevice().getXpId());
    }

    @Test
    public void discoveryGivesTheSubDeviceInRangeAnXpId() throws Exception {
        // Only devices put in range can be discovered; "lamp-far" never is, so its discovery fails
        // with 1005.
        device.bus.putInRange("BLEMESH", "PK-LAMP", "lamp-1");
        XpDevice lamp = new XpDevice("BLEMESH", "PK-LAMP", "lamp-1");

        assertEquals(ErrorCodeEnum.DEVICE_SUCCESS, api.discovery(lamp, 1000, discoveryAck()));
        String answer = next();
        assertEquals("found " + lamp.getXpId() + " PK-LAMP lamp-1", answer);
        assertEquals("lamp-1", device.bus.device(lamp.getXpId()).getDeviceName());

        api.discovery(new XpDevice("BLEMESH", "PK-LAMP", "lamp-far"), 1000, discoveryAck());
        assertEquals("fail 1005", next());
    }

    @Test
    public void connectBindHeartbeatAndDisconnectKnownDevices() throws Exception {
        String lamp = discover("lamp-2");
        String fan = discover("fan-2");

        api.connect(lamp, 1000, connectAck());
        assertEquals("connected " + lamp, next());
        api.connect(fan, 1000, connectAck());
        assertEquals("connected " + fan, next());
        // The bind ack names the gateway as master and the fan as slave.
        api.bind(fan, 1000, bindAck());
        assertEquals("bound " + device.bus.gateway.getXpId() + " " + fan, next());
        // heartbeat has no ack; it is checked through device.bus.heartbeats further down.
        api.heartbeat(lamp);
        api.disconnect(lamp, 1000, disconnectAck());
        assertEquals("disconnected " + lamp, next());

        assertEquals(lamp, device.bus.heartbeats.get(0));
        // Disconnecting the lamp clears only its remote connect state; the fan stays connected.
        assertFalse(device.bus.device(lamp).getConnectStateRemote());
        assertTrue(device.bus.device(fan).getConnectStateRemote());

        // An id the bus has never discovered fails with 1005 for both connect and bind.
        api.connect("xp-nowhere", 1000, connectAck());
        assertEquals("fail 1005", next());
        api.bind("xp-nowhere", 1000, bindAck());
        assertEquals("fail 1005", next());
    }

    @Test
    public void deviceListNamesTheDevicesOfferingAService() throws Exception {
        String lamp = discover("lamp-3");
        register(lamp, "light-3");
        // The fan-3 service is registered on the gateway, so the list for light-3 holds just the
        // lamp, as a JSON array string.
        register(device.bus.gateway.getXpId(), "fan-3");

        api.queryDeviceList("light-3", 1000, deviceListAck());
        assertEquals("list [\"" + lamp + "\"]", next());
        api.queryDeviceList("heater-3", 1000, deviceListAck());
        // No device offers heater-3, and the ack fails with 1009.
        assertEquals("fail 1009", next());
    }

    @Test
    public void serviceOnOneDeviceAnswersCallsFromAnother() throws Exception {
        String lamp = discover("lamp-4");
        register(lamp, "light-4");

        assertEquals("ok set ON v2", call(lamp, "light-4", "on", 2000));
        assertEquals("ok set DIM v2", call(lamp, "light-4", "dim", 2000));
        assertEquals("ok null", call(lamp, "light-4", "nothing", 2000));
        assertTrue(device.bus.timeLogs.get(0).contains("\"C4\""));

        api.unRegisterService(lamp, new XpService("light-4", 2));
        // After unregistering, the same call fails with 1006.
        assertEquals("fail 1006", call(lamp, "light-4", "on", 2000));
    }

    @Test
    public void serviceAnswersACallFromASubDevice() throws Exception {
        String fan = discover("fan-5");
        String gateway = device.bus.gateway.getXpId();
        register(gateway, "light-5");

        // The fan calls the gateway's service at version 3; the listener echoes
        // service.getVersion(), hence "v3", and the reply is addressed back to the fan.
        XpMessage answer = device.bus.call(fan, gateway, new XpService("light-5", 3), "set", "on", 2000);
        assertEquals("set ON v3 to " + fan, answer.getPayload() + " to " + answer.getDstXpId());
        assertTrue(answer.isSuccess());
    }

    @Test
    public void remoteCallsThatFail() throws Exception {
        String lamp = discover("lamp-6");
        register(lamp, "light-6");

        assertEquals("fail 1001", call(lamp, "light-6", "refuse", 2000));
        assertEquals("fail 1005", call("xp-nowhere", "light-6", "on", 2000));
        long start = System.currentTimeMillis();
        // With a 300 ms timeout the silent call fails with 1008, and only after at least that
        // long.
        assertEquals("fail 1008", call(lamp, "light-6", "silent", 300));
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    /**
     * Puts a device under product "PK" in range, discovers it and returns its xpId. Each test
     * passes names of its own because the device is shared.
     */
    private String discover(String name) throws InterruptedException {
        device.bus.putInRange("BLEMESH", "PK", name);
        XpDevice found = new XpDevice("BLEMESH", "PK", name);
        api.discovery(found, 1000, discoveryAck());
        String answer = next();
        assertEquals("found " + found.getXpId() + " PK " + name, answer);
        return found.getXpId();
    }

    private void register(String xpId, String serviceKey) throws InterruptedException {
        // Registers version 2 of the service, handled by light, and waits for the "registered"
        // ack.
        api.registerService(xpId, new XpService(serviceKey, 2), light, 1000, new RegisterServiceAck() {
            public void success(String xpId) {
                answers.add("registered " + xpId);
            }

            public void fail(String errorCode, String errorMsg) {
                answers.add("fail " + errorCode);
            }
        });
        assertEquals("registered " + xpId, next());
    }

    /**
     * A call of method "set" from the gateway; the ack's answer.
     */
    private String call(String dstXpId, String serviceKey, String payload, int timeout) throws InterruptedException {
        // reqService has to return DEVICE_SUCCESS even for calls that later fail; any failure
        // arrives through the ack and shows up in the string from next().
        CloudBusResult result = api.reqService("", dstXpId, new XpService(serviceKey, 2), "set", payload,
                new HashMap<>(), timeout, new RemoteAck() {
                    public void success(XpContext context, String data) {
                        answers.add("ok " + data);
                    }

                    public void fail(XpContext context, String errorCode, String errorMsg) {
                        answers.add("fail " + errorCode);
                    }
                });
        assertEquals(ErrorCodeEnum.DEVICE_SUCCESS, result.getErrorCodeEnum());
        return next();
    }

    private String next() throws InterruptedException {
        // Returns null after 5 s with no answer, so a missing ack shows as a failed comparison
        // instead of a hang.
        return answers.poll(5, TimeUnit.SECONDS);
    }

    /**
     * This ack and the ones below turn success into a string naming the outcome and its ids, and
     * turn fail into "fail " plus the error code only.
     */
    private DiscoveryAck discoveryAck() {
        return new DiscoveryAck() {
            public void success(String xpId, String pk, String dn) {
                answers.add("found " + xpId + " " + pk + " " + dn);
            }

            public void fail(String errorCode, String errorMsg) {
                answers.add("fail " + errorCode);
            }
        };
    }

    private ConnectAck connectAck() {
        return new ConnectAck() {
            public void success(String xpId) {
                answers.add("connected " + xpId);
            }

            public void fail(String errorCode, String errorMsg) {
                answers.add("fail " + errorCode);
            }
        };
    }

    private DisconnectAck disconnectAck() {
        return new DisconnectAck() {
            public void success(String xpId) {
                answers.add("disconnected " + xpId);
            }

            public void fail(String errorCode, String errorMsg) {
                answers.add("fail " + errorCode);
            }
        };
    }

    private BindAck bindAck() {
        return new BindAck() {
            public void success(String masterXpId, String slaverXpId) {
                answers.add("bound " + masterXpId + " " + slaverXpId);
            }

            public void fail(String errorCode, String errorMsg) {
                answers.add("fail " + errorCode);
            }
        };
    }

    private DeviceListAck deviceListAck() {
        return new DeviceListAck() {
            public void success(String deviceList) {
                answers.add("list " + deviceList);
            }

            public void fail(String errorCode, String errorMsg) {
                answers.add("fail " + errorCode);
            }
        };
    }
}
