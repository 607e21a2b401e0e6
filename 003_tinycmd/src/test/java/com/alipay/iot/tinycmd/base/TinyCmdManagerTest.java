/*
 * Drives TinyCmdManager end to end over a pseudo-terminal pair that socat links into a temp
 * directory: the manager opens one end, and the test reads and writes the other end as the device.
 * Static fields carry the manager, the socat process and a queue of heard commands from one test
 * to the next. Tests run in name order, so each step builds on the state the earlier ones left: b
 * opens the port, c and d listen on it, e closes it, and f and g open it again. Frames are built
 * and read with the program's own ProtocolHelper and FrameComposer.
 */
package com.alipay.iot.tinycmd.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alipay.iot.tinycmd.base.protocol.FrameComposer;
import com.alipay.iot.tinycmd.base.protocol.ProtocolHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The serial jobs, through TinyCmdManager as Main joins it, against a socat pty pair: one end is
 * the port the manager opens, the other the peer device. TinyCmdManager is a singleton, so the
 * steps run in order in this one class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TinyCmdManagerTest {

    private static File sDir;
    private static File sPort;
    private static File sPeer;
    private static Process sSocat;
    private static TinyCmdManager sManager;
    /**
     * Holds each command the listener hears as "type/data". Tests poll it with a timeout, so an
     * empty poll means nothing arrived in that time.
     */
    private static final BlockingQueue<String> sListened = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void setUp() throws Exception {
        sDir = Files.createTempDirectory("tinycmd").toFile();
        sPort = new File(sDir, "ttyUSB0");
        sPeer = new File(sDir, "peer");
        // RXTX finds ports outside /dev only when they are named to it.
        System.setProperty("gnu.io.rxtx.SerialPorts", sPort.getPath());
        // The pty pair has to exist before any test, because getDefault and open are given sPort's
        // path.
        startPeer();
    }

    @AfterClass
    public static void tearDown() {
        // This stays null if no getDefault call succeeded. Closing here releases the port even
        // when a test failed midway.
        if (sManager != null) {
            sManager.close();
        }
        stopPeer();
    }

    private static void startPeer() throws Exception {
        // socat makes two linked raw ptys with echo off, with symlinks at sPort and sPeer, so
        // bytes written to one come out of the other.
        sSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + sPort,
                "pty,raw,echo=0,link=" + sPeer).inheritIO().start();
        // Waits up to 100 × 50 ms, about 5 s, for both links to appear.
        for (int i = 0; i < 100 && !(sPort.exists() && sPeer.exists()); i++) {
            Thread.sleep(50);
        }
        assertTrue("socat made no pty pair", sPort.exists() && sPeer.exists());
    }

    private static void stopPeer() {
        if (sSocat != null) {
            // Ending socat is how tests d and g take the device away.
            sSocat.destroy();
            try {
                sSocat.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Opens the peer end fresh on each call. Each chunk is flushed, then followed by a 100 ms
     * pause, so the manager can receive the chunks as separate reads; test c relies on this to
     * split a frame.
     */
    private static void peerWrite(byte[]... chunks) throws Exception {
        try (FileOutputStream out = new FileOutputStream(sPeer)) {
            for (byte[] chunk : chunks) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        }
    }

    private static byte[] frame(int type, String data) {
        return ProtocolHelper.pack(TinyCommandProto.TinyCommand.newBuilder().setTypeValue(type)
                .setData(data).build());
    }

    /** Reads one frame on the peer side with the composer the program itself uses. */
    private static TinyCommandProto.TinyCommand peerReadFrame(InputStream in) throws IOException {
        // A new composer for each call means bytes left over from an earlier read cannot join this
        // frame.
        FrameComposer composer = new FrameComposer();
        int b;
        // Feeds bytes one at a time until the composer returns a whole frame. It returns null only
        // if the stream ends first.
        while ((b = in.read()) != -1) {
            byte[] frame = composer.composeFrame((byte) b);
            if (frame != null) {
                return ProtocolHelper.unpack(frame);
            }
        }
        return null;
    }

    /**
     * Finds the port's watch thread among live threads by its class-name suffix. Tests e and f use
     * this to check that close stops watching and open starts it again.
     */
    private static boolean watching() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("FileWatcher$WatchThread")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_baudrateOutsideTheListIsRefused() {
        try {
            TinyCmdManager.getDefault(sPort.getPath(), 14400);
            fail("14400 accepted");
        } catch (IllegalArgumentException expected) {
            // no instance was made
        }
    }

    @Test
    public void a_commonRate57600IsTaken() {
        // The steps below run on this instance: a pty takes any standard rate.
        sManager = TinyCmdManager.getDefault(sPort.getPath(), 57600);
    }

    @Test
    public void b_menuCommandsGoOutOneFrameEach() throws Exception {
        sManager = TinyCmdManager.getDefault(sPort.getPath(), TinyCmdManager.BAUDRATE_9600);
        // Every later listening test reads what this listener puts in sListened.
        sManager.open((type, data) -> sListened.add(type + "/" + data));
        try (FileInputStream in = new FileInputStream(sPeer)) {
            // Types and bodies pair up by index; types 3, 4 and 5 go out with an empty body.
            int[] types = {2, 3, 4, 5, 100};
            String[] bodies = {"0.02", "", "", "", "{\"target\": \"QT\"}"};
            for (int i = 0; i < types.length; i++) {
                // Each send must return 0, and its frame must be read back before the next send.
                assertEquals(0, sManager.sendCommand(types[i], bodies[i]));
                TinyCommandProto.TinyCommand cmd = peerReadFrame(in);
                assertEquals(types[i], cmd.getTypeValue());
                assertEquals(bodies[i], cmd.getData());
            }
        }
    }

    @Test
    public void c_peerFramesAreListenedAndBrokenOnesDropped() throws Exception {
        byte[] abc = frame(3, "abc");
        byte[] bad = frame(3, "bad");
        // Changes one byte near the end so that this frame is expected to be dropped.
        bad[bad.length - 4]++;
        byte[] split = frame(4, "split");
        // The two junk bytes before the first frame must be skipped. The split frame arrives in
        // two writes cut at byte 6 and must still compose as one.
        peerWrite(new byte[] {0x11, 0x22}, abc, bad, Arrays.copyOfRange(split, 0, 6),
                Arrays.copyOfRange(split, 6, split.length));
        assertEquals("3/abc", sListened.poll(5, TimeUnit.SECONDS));
        assertEquals("4/split", sListened.poll(5, TimeUnit.SECONDS));
        // Only two commands may arrive; a third poll must stay empty, which shows the broken frame
        // produced nothing.
        assertNull(sListened.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void d_portIsOpenedAgainWhenItsDeviceComesBack() throws Exception {
        stopPeer();
        // The watcher polls every 5 seconds: let it see the node gone, then back.
        Thread.sleep(11000);
        startPeer();
        // After the restart, waits a little over two polls again for the watcher to reopen the
        // port.
        Thread.sleep(11000);
        peerWrite(frame(1, "again"));
        assertEquals("1/again", sListened.poll(5, TimeUnit.SECONDS));
        // Both directions must work on the reopened port.
        try (FileInputStream in = new FileInputStream(sPeer)) {
            assertEquals(0, sManager.sendCommand(2, "0.02"));
            assertEquals("0.02", peerReadFrame(in).getData());
        }
    }

    @Test
    public void e_closedManagerHearsNoMore() throws Exception {
        sManager.close();
        // A second close must not throw.
        sManager.close();
        // A frame written after close must not reach the listener.
        peerWrite(frame(3, "late"));
        assertNull(sListened.poll(1, TimeUnit.SECONDS));
        // The port's watcher polls every 5 seconds and ends with the close.
        for (int i = 0; i < 70 && watching(); i++) {
            Thread.sleep(100);
        }
        assertFalse("the watch thread polls on", watching());
    }

    @Test
    public void f_closedManagerOpensAgain() throws Exception {
        // The same instance must open again after close, with a new listener.
        sManager.open((type, data) -> sListened.add(type + "/" + data));
        assertTrue("the port is not watched", watching());
        peerWrite(frame(3, "again"));
        assertEquals("3/again", sListened.poll(5, TimeUnit.SECONDS));
        // Closed here so that test g starts from a closed manager.
        sManager.close();
    }

    @Test
    public void g_failedOpenIsTriedAgain() throws Exception {
        stopPeer();
        try {
            // With socat ended, the device is absent, so open must throw IOException.
            sManager.open((type, data) -> sListened.add(type + "/" + data));
            fail("opened without its device");
        } catch (IOException expected) {
            // the device is absent
        }
        startPeer();
        // The same open must succeed once the device is back. The manager is left open, and
        // tearDown closes it.
        sManager.open((type, data) -> sListened.add(type + "/" + data));
        peerWrite(frame(4, "retried"));
        assertEquals("4/retried", sListened.poll(5, TimeUnit.SECONDS));
    }
}
