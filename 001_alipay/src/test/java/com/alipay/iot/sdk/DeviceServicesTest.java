/*
 * Drives the config, message and IoTKit services of an installed device through the APIManager
 * singleton. The first setUp installs the device, starts the SDK and saves the config service's
 * connection in static fields. Each later setUp gets a fresh Robolectric Application and only
 * re-offers the config and kit services, so the SDK's binds resolve on it. Callbacks append to a
 * thread-safe list. Tests wait with SdkRun.idleUntil where the SDK answers from its pool thread.
 * Where a device put or send is heard synchronously, the assertions follow it directly.
 */
package com.alipay.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;

import com.alipay.iot.device.IoTDevice;
import com.alipay.iot.device.IoTDeviceIpc;
import com.alipay.iot.sdk.bussiness.IoTKitAPI;
import com.alipay.iot.sdk.config.ConfigAPI;
import com.alipay.iot.sdk.config.ConfigAPIImpl;
import com.alipay.iot.sdk.config.ConfigValueChangedCallback;
import com.alipay.iot.sdk.config.GetConfigCallback;
import com.alipay.iot.sdk.message.MessageAPI;
import com.alipay.iot.sdk.message.MessageComeCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's config, message and IoTKit services through APIManager. The SDK starts once for
 * the class; each later test routes the device's bind intents on its new Application.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    /**
     * Static so the device and connection outlive each test instance, because JUnit builds a new
     * instance for every test.
     */
    private static IoTDevice device;
    private static ServiceConnection configConnection;
    private final APIManager manager = APIManager.getInstance();
    /**
     * Copy-on-write because callbacks can append from the SDK's pool thread while the test thread
     * reads the list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // After the first test this re-offers the services and returns early, so the SDK is
        // started only once for the class.
        if (device != null) {
            device.config.offer(app);
            device.kit.offer(app);
            return;
        }
        device = IoTDevice.install(app);
        // start returns a Boolean, and comparing it with true fails on null as well as on false.
        assertEquals(true, SdkRun.start(app, "isv-services"));
        // The config service's connection, which the host tells when that service dies. The SDK
        // binds it from its pool thread, and the idle hands it the service.
        assertTrue(SdkRun.idleUntil(() -> (configConnection = SdkRun.boundConnection(app, ConfigAPIImpl.class)) != null, 5000));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails if fewer than count entries arrive within 5000 ms, and shows what was heard as the
     * message.
     */
    private void idleUntilHeard(int count) throws InterruptedException {
        assertTrue(heard.toString(), SdkRun.idleUntil(() -> heard.size() >= count, 5000));
    }

    @Test
    public void configValueIsReadAndItsChangesHeard() throws Exception {
        ConfigAPI config = manager.getConfigAPI();
        device.config.put("volume", "3");
        // getValue returns true once it accepts the request, and its answer arrives later, which
        // is why the wait follows.
        assertTrue(config.getValue("volume", (found, key, value) -> heard.add(found + " " + key + "=" + value)));
        idleUntilHeard(1);

        config.registerValueChangedNotification("volume", (key, value) -> heard.add(key + "->" + value));
        // Changes put after registration are heard at once. "brightness" has no listener, so only
        // "volume->5" follows the first read.
        device.config.put("volume", "5");
        device.config.put("brightness", "9");
        assertEquals(Arrays.asList("true volume=3", "volume->5"), heard);
    }

    @Test
    public void configKeyNotInTheStoreAndCancelledRead() throws Exception {
        ConfigAPI config = manager.getConfigAPI();
        GetConfigCallback cancelled = (found, key, value) -> heard.add("cancelled");
        // Both reads ask for a key the store lacks. The cancelled callback must never fire, so
        // exactly one "false missing=null" is expected.
        config.getValue("missing", (found, key, value) -> heard.add(found + " " + key + "=" + value));
        config.getValue("missing", cancelled);
        config.cancelGetValue(cancelled);
        idleUntilHeard(1);

        assertEquals(Collections.singletonList("false missing=null"), heard);
    }

    @Test
    public void configKeysRegisterAgainAfterTheServiceRestarts() throws Exception {
        manager.getConfigAPI().registerValueChangedNotification("mode", (key, value) -> heard.add(key + "->" + value));
        // restart clears the device's registrations. Telling the saved connection that the service
        // died makes the SDK bind again and re-register "mode", and the wait below confirms this.
        device.config.restart();
        configConnection.onServiceDisconnected(new ComponentName("com.alipay.iot.service", "ConfigService"));
        assertTrue(SdkRun.idleUntil(() -> !device.config.registered("mode").isEmpty(), 5000));

        device.config.put("mode", "night");
        assertEquals(Collections.singletonList("mode->night"), heard);
    }

    @Test
    public void configListenerUnregistersItselfWhileHearingAChange() throws Exception {
        ConfigAPI config = manager.getConfigAPI();
        config.registerValueChangedNotification("lang", new ConfigValueChangedCallback() {
            @Override
            public void onValueChanged(String key, String value) {
                heard.add("once " + value);
                // The listener removes itself during delivery. It must hear only "en", and the
                // second listener must still get both changes, in registration order.
                config.unregisterValueChangedNotification(key, this);
            }
        });
        config.registerValueChangedNotification("lang", (key, value) -> heard.add(key + "->" + value));
        device.config.put("lang", "en");
        device.config.put("lang", "fr");

        assertEquals(Arrays.asList("once en", "lang->en", "lang->fr"), heard);
    }

    @Test
    public void messageCallbackUnregistersItselfWhileHearingAMessage() throws Exception {
        MessageAPI messages = manager.getMessageAPI();
        messages.registerMessageNotification("alert", new MessageComeCallback() {
            @Override
            public void onMessageCome(String id, String key, long time, String content) {
                heard.add("once " + id);
                // The message callback also removes itself mid-delivery: it hears only a1, while
                // the other callback hears both messages.
                messages.unregisterMessageNotification(key, this);
            }
        });
        messages.registerMessageNotification("alert", (id, key, time, content) -> heard.add(id + " " + key));
        device.messages.send("a1", "alert", 1L, "first");
        device.messages.send("a2", "alert", 2L, "second");

        assertEquals(Arrays.asList("once a1", "a1 alert", "a2 alert"), heard);
    }

    @Test
    public void messagesOfARegisteredKeyArriveAndOneIsConsumed() throws Exception {
        MessageAPI messages = manager.getMessageAPI();
        messages.registerMessageNotification("notice", (id, key, time, content) -> heard.add(id + " " + key + " " + time + " " + content));

        // send returns how many callbacks received the message: 1 for the registered key and 0 for
        // "other".
        assertEquals(1, device.messages.send("m1", "notice", 100L, "hello"));
        assertEquals(1, device.messages.send("m2", "notice", 200L, "again"));
        assertEquals(0, device.messages.send("m3", "other", 300L, "nobody"));
        // The consume report reaches the device, which records its five arguments in consumed.
        assertTrue(messages.reportMessageConsume("m1", "notice", true, "0", "ok"));

        assertEquals(Arrays.asList("m1 notice 100 hello", "m2 notice 200 again"), heard);
        assertEquals(Collections.singletonList(Arrays.asList("m1", "notice", true, "0", "ok")), device.messages.consumed);
    }

    @Test
    public void kitBindUnbindAndTradeEventsArrive() throws Exception {
        IoTKitAPI kit = startKit();
        // The IPC log keeps calls from earlier tests, so the count taken here lets the check below
        // look only at this trade's write.
        int reported = IoTDeviceIpc.calls("writeTransactionData").size();
        Bundle trade = new Bundle();
        trade.putString("amount", "12.50");
        trade.putString("trade_id", "T-1");
        trade.putInt("speed", 2);
        device.kit.send("com.alipay.iot.bind", null);
        device.kit.send("com.alipay.iot.trade", trade);
        device.kit.send("com.alipay.iot.unbind", null);
        // After stopIoTKit the device holds no callback, so a further send returns false.
        kit.stopIoTKit();

        assertFalse(device.kit.send("com.alipay.iot.bind", null));
        // The trade event's params carry empty strings for the known keys the bundle lacked, and
        // the int speed arrives as "2". TreeMap sorts keys so the printed map matches the order
        // the callback printed.
        Map<String, String> expected = new TreeMap<>();
        for (String key : new String[]{"suffix", "voice_category", "timestamp", "timeout"}) {
            expected.put(key, "");
        }
        expected.put("amount", "12.50");
        expected.put("trade_id", "T-1");
        expected.put("speed", "2");
        assertEquals(Arrays.asList("IOT_KIT_EVENT_BIND {}", "IOT_KIT_EVENT_TRACE " + expected, "IOT_KIT_EVENT_UNBIND {}"),
                heard);
        // The SDK writes the transaction on its own pool thread.
        assertTrue(SdkRun.idleUntil(() -> IoTDeviceIpc.calls("writeTransactionData").size() > reported, 5000));
        // The transaction write carries the trade id followed by three empty values.
        assertEquals(Arrays.asList("T-1", "", "", ""), IoTDeviceIpc.calls("writeTransactionData").get(reported));
    }

    @Test
    public void kitTradeWithoutTradeIdReportsNoTransaction() throws Exception {
        // With no trade_id the event still arrives, with trade_id empty, and no transaction write
        // is made.
        IoTKitAPI kit = startKit();
        int reported = IoTDeviceIpc.calls("writeTransactionData").size();
        Bundle trade = new Bundle();
        trade.putString("amount", "3.00");
        device.kit.send("com.alipay.iot.trade", trade);
        kit.stopIoTKit();

        assertEquals(Collections.singletonList(
                "IOT_KIT_EVENT_TRACE {amount=3.00, suffix=, timeout=, timestamp=, trade_id=, voice_category=}"), heard);
        // The count must stay at its earlier value, so a trade without an id adds no
        // writeTransactionData call.
        assertEquals(reported, IoTDeviceIpc.calls("writeTransactionData").size());
    }

    private IoTKitAPI startKit() throws InterruptedException {
        IoTKitAPI kit = manager.getIoTKitAPI();
        assertTrue(kit.startIoTKit((event, params) -> heard.add(event + " " + new TreeMap<>(params))));
        // startIoTKit returns true before the device holds the callback, so the kit events are
        // sent only after the callback is set.
        assertTrue(SdkRun.idleUntil(() -> device.kit.callback != null, 5000));
        return kit;
    }
}
