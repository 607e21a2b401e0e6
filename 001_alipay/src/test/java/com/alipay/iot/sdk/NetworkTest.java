/*
 * Exercises subscribe, publish and RPC on the device's network service through two clients: a
 * BussinessNetworkImpl the test creates and initializes itself, and the BizNetworkAPI that
 * APIManager holds. The first setUp installs the device, starts the SDK, installs an echo RPC
 * handler and saves BizNetworkAPI's connection. Later setUps only re-offer the network service to
 * the new Application. Subscribe calls are retried in idleUntil until they return true, and the
 * device is then polled until it lists the subscriber, so publishes are heard.
 */
package com.alipay.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;

import com.alipay.android.iot.iotsdk.transport.schema.IoTGeneralMessagePB.IoTGeneralMessage;
import com.alipay.iot.device.IoTDevice;
import com.alipay.iot.sdk.bussiness.BizNetworkAPI;
import com.alipay.iot.sdk.bussiness.BizNetworkImpl;
import com.alipay.iot.sdk.network.BussinessNetworkImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Subscribe, publish and RPC over the device's network service, through BussinessNetworkImpl (as
 * an app creates it) and through APIManager's BizNetworkAPI. The SDK starts once for the class.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private static IoTDevice device;
    private static ServiceConnection bizConnection;
    private Application app;
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (device != null) {
            device.network.offer(app);
            return;
        }
        device = IoTDevice.install(app);
        assertEquals(true, SdkRun.start(app, "isv-network"));
        // The RPC cloud: the reply names the operation and echoes the request.
        device.network.answer("alipay.iot.echo", request -> {
            IoTGeneralMessage in = IoTGeneralMessage.parseFrom(request);
            return IoTGeneralMessage.newBuilder().setCmd(in.getCmd())
                    .setContent("echo " + in.getCmd() + " " + in.getContent()).build().toByteArray();
        });
        // BizNetworkAPI's connection, which the host tells when the network service dies.
        assertTrue(SdkRun.idleUntil(() -> (bizConnection = SdkRun.boundConnection(app, BizNetworkImpl.class)) != null, 5000));
    }

    private void idleUntilHeard(int count) throws InterruptedException {
        assertTrue(heard.toString(), SdkRun.idleUntil(() -> heard.size() >= count, 5000));
    }

    @Test
    public void bussinessNetworkSubscribesPublishesAndCalls() throws Exception {
        BussinessNetworkImpl network = new BussinessNetworkImpl();
        network.initialize(app, "isv-network");
        // subscribe is retried until it returns true, and the check below waits until the device
        // lists the topic's subscriber.
        assertTrue(SdkRun.idleUntil(() -> network.subscribe("shop/orders", (cmd, content) -> heard.add(cmd + " " + content)), 5000));
        assertTrue(SdkRun.idleUntil(() -> !device.network.subscribers("shop/orders").isEmpty(), 5000));

        assertTrue(network.publish("shop/orders", 7, "order-1"));
        // Publishing to a topic with no subscriber still returns true, but nothing is heard.
        assertTrue(network.publish("shop/nobody", 8, "lost"));
        idleUntilHeard(1);
        assertEquals("echo 3 ping", network.sendRpc("alipay.iot.echo", 3, "ping"));
        // An operation with no handler on the device makes sendRpc return null.
        assertNull(network.sendRpc("alipay.iot.nobody", 3, "ping"));
        network.finallize();
        // finallize lets the service go; a later initialize binds it again.
        assertNull(SdkRun.boundConnection(app, BussinessNetworkImpl.class));
        network.initialize(app, "isv-network");
        // After re-initializing, the RPC is retried until the new bind can answer it.
        assertTrue(SdkRun.idleUntil(() -> "echo 3 again".equals(network.sendRpc("alipay.iot.echo", 3, "again")), 5000));
        network.finallize();

        assertEquals(Collections.singletonList("7 order-1"), heard);
    }

    @Test
    public void bizNetworkSubscribesUnderTheDeviceTopicPublishesAndCalls() throws Exception {
        BizNetworkAPI network = APIManager.getInstance().getBizNetworkAPI();
        // fill puts the device's values into the two %s slots. BizNetworkAPI subscribes
        // "shop/notes" under that prefix, so the device lists the filled topic.
        String deviceTopic = device.network.fill("%s/%s/shop/notes");
        assertTrue(SdkRun.idleUntil(() -> network.subscribe("shop/notes", (cmd, content) -> heard.add(cmd + " " + content)), 5000));
        assertTrue(SdkRun.idleUntil(() -> !device.network.subscribers(deviceTopic).isEmpty(), 5000));

        assertTrue(network.publish(deviceTopic, 5, "note-1"));
        // The bare topic is accepted, yet nothing is heard, because the subscription lives only
        // under the device topic.
        assertTrue(network.publish("shop/notes", 6, "not under the device topic"));
        idleUntilHeard(1);
        assertEquals("echo 4 pong", network.sendRpc("alipay.iot.echo", 4, "pong"));
        assertNull(network.sendRpc("alipay.iot.nobody", 4, "pong"));

        assertEquals(Arrays.asList("5 note-1"), heard);
    }

    @Test
    public void bizNetworkSubscribesAgainUnderTheDeviceTopicAfterTheServiceRestarts() throws Exception {
        BizNetworkAPI network = APIManager.getInstance().getBizNetworkAPI();
        String deviceTopic = device.network.fill("%s/%s/kiosk/alerts");
        assertTrue(SdkRun.idleUntil(() -> network.subscribe("kiosk/alerts", (cmd, content) -> heard.add(cmd + " " + content)), 5000));
        assertTrue(SdkRun.idleUntil(() -> !device.network.subscribers(deviceTopic).isEmpty(), 5000));

        // restart drops the device's subscribers. The disconnect makes the SDK bind again, and the
        // wait shows it subscribed again under the device topic.
        device.network.restart();
        bizConnection.onServiceDisconnected(new ComponentName("com.alipay.iot.service", "NetworkService"));
        assertTrue(SdkRun.idleUntil(() -> !device.network.subscribers(deviceTopic).isEmpty(), 5000));
        assertTrue(network.publish(deviceTopic, 9, "alert-1"));
        idleUntilHeard(1);

        assertEquals(Collections.singletonList("9 alert-1"), heard);
    }
}
