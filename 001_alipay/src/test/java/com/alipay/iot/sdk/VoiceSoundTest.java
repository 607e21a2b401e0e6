/*
 * Tests play voice events and fetched sound banks through the SDK and compare the device's played
 * log, which holds strings such as "welcome", "thanks:12.50" or "app-1/bells:stop". Unknown events
 * return false and add nothing to the log. The SDK starts once; setUp clears the log before each
 * test, so each assertion sees only that test's plays. A bank fetch finishes through delayed work
 * on the main looper, so the fetch helper moves the looper clock forward until the finished
 * callback runs.
 */
package com.alipay.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alipay.iot.device.IoTDevice;
import com.alipay.iot.sdk.sound.SoundAPIImpl;
import com.alipay.iot.sdk.sound.SoundBank;
import com.alipay.iot.sdk.voice.VoiceAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Voice prompts and sound banks over the device's IPC. The SDK starts once for the class, on one
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceSoundTest {
    /**
     * Static so the started SDK and its device are shared by all tests in the class.
     */
    private static IoTDevice device;
    private final APIManager manager = APIManager.getInstance();

    @Before
    public void setUp() throws Exception {
        if (device == null) {
            device = SdkRun.startOnDevice("isv-voice");
        }
        device.sound.played.clear();
    }

    /**
     * Fetches a bank and runs the main looper, with its clock, until Finished; the bank, or null.
     */
    private static SoundBank fetch(String appId, String bankName) throws InterruptedException {
        // Holds the bank, or the string "null" when the callback got null, so that a null result
        // can be told apart from a fetch that has not finished.
        AtomicReference<Object> finished = new AtomicReference<>();
        assertTrue(new SoundAPIImpl().fetchSoundBank(appId, bankName,
                bank -> finished.set(bank == null ? "null" : bank)));
        // At most 200 steps of 100 ms, which is 20 seconds of looper time.
        SdkRun.runClockUntil(() -> finished.get() != null, 200);
        assertNotNull("no Finished", finished.get());
        // Turns the "null" marker back into null.
        return finished.get() instanceof SoundBank ? (SoundBank) finished.get() : null;
    }

    @Test
    public void voicePlaysTheDevicesEvents() {
        VoiceAPI voice = manager.getVoiceAPI();
        assertEquals(device.sound.voiceEvents, voice.getEventList());
        assertTrue(voice.play("welcome"));
        assertFalse(voice.play("no-such-event"));
        // A parameter is logged after a colon: "thanks" with "12.50" becomes "thanks:12.50".
        assertTrue(voice.play("thanks", "12.50"));
        assertFalse(voice.play("no-such-event", "1"));
        voice.stop();

        assertEquals(Arrays.asList("welcome", "thanks:12.50", "stop"), device.sound.played);
    }

    @Test
    public void payEventsAreTheKitsWhenTheKitIsInstalled() {
        PackageInfo kit = new PackageInfo();
        kit.packageName = "com.alipay.iot.kit";
        // With this package installed, the voice API refuses the two pay events below and still
        // plays "thanks".
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kit);
        VoiceAPI voice = manager.getVoiceAPI();

        assertFalse(voice.play("ZFBDZ", "8.00"));
        assertFalse(voice.play("f41", "8.00"));
        assertTrue(voice.play("thanks", "8.00"));
        assertEquals(Arrays.asList("thanks:8.00"), device.sound.played);
    }

    @Test
    public void fetchedBankPlaysItsEvents() throws Exception {
        Map<String, Integer> events = new HashMap<>();
        events.put("ding", 0);
        events.put("amount", 2);
        // Each event maps to its parameter count: "ding" takes none and "amount" takes two.
        device.sound.addBank("app-1", "bells", events);

        SoundBank bank = fetch("app-1", "bells");
        assertEquals(Arrays.asList("amount", "ding"), bank.getEventList());
        assertEquals(2, bank.getEventParamNumber("amount"));
        assertTrue(bank.play("ding"));
        // The two parameters of "amount" go as one comma-separated string, logged under the bank's
        // "appId/bankName" prefix.
        assertTrue(bank.play("amount", "3,yuan"));
        assertFalse(bank.play("no-such-event"));
        bank.stop();

        assertEquals(Arrays.asList("app-1/bells:ding", "app-1/bells:amount:3,yuan", "app-1/bells:stop"),
                device.sound.played);
    }

    @Test
    public void fetchInProgressKeepsItsBankAndIsFinishedOnce() throws Exception {
        device.sound.addBank("app-1", "bells", new HashMap<>());
        // Five steps make this fetch take longer than the 2 that the finally block restores for
        // the other tests.
        device.sound.fetchSteps = 5;
        try {
            List<SoundBank> first = new CopyOnWriteArrayList<>();
            List<SoundBank> second = new CopyOnWriteArrayList<>();
            SoundAPIImpl sound = new SoundAPIImpl();
            assertTrue(sound.fetchSoundBank("app-1", "bells", first::add));
            // 100 ms of looper time, so the first fetch is still in progress when the second is
            // asked for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A second fetch while one is still running returns false, and its callback is never
            // called.
            assertFalse(sound.fetchSoundBank("app-1", "drums", second::add));

            SdkRun.runClockUntil(() -> !first.isEmpty(), 200);
            // Up to 20 more steps, two seconds of looper time, to show that Finished does not
            // arrive a second time.
            SdkRun.runClockUntil(() -> first.size() > 1, 20);
            assertEquals(1, first.size());
            assertNotNull(first.get(0));
            assertTrue(second.isEmpty());
        } finally {
            device.sound.fetchSteps = 2;
        }
    }

    @Test
    public void bankTheDeviceLacksFails() throws Exception {
        device.sound.addBank("app-1", "bells", new HashMap<>());
        // A bank the device does not have is reported as null through the callback.
        assertNull(fetch("app-1", "drums"));
    }
}
