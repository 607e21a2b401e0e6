/*
 * Checks FrameComposer and ProtocolHelper.unpack on their own, with no port. Bytes are fed one at
 * a time through one composer, and each whole frame it returns is unpacked. Junk, bad lengths and
 * stale partial frames must therefore yield no command, while a good frame fed after them still
 * decodes.
 */
package com.alipay.iot.tinycmd.base.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alipay.iot.tinycmd.base.TinyCommandProto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FrameComposerTest {

    /**
     * JUnit 4 makes a new test object for each test, so every test starts with an empty composer.
     */
    private final FrameComposer mComposer = new FrameComposer();

    private static byte[] frame(int type, String data) {
        return ProtocolHelper.pack(TinyCommandProto.TinyCommand.newBuilder().setTypeValue(type)
                .setData(data).build());
    }

    /** Feeds bytes as TinyCmdManager.process does and keeps the commands that unpack. */
    private List<TinyCommandProto.TinyCommand> feed(byte[]... chunks) {
        List<TinyCommandProto.TinyCommand> commands = new ArrayList<>();
        for (byte[] chunk : chunks) {
            for (byte b : chunk) {
                byte[] frame = mComposer.composeFrame(b);
                // unpack returns null for a frame it refuses, and such frames are not counted.
                TinyCommandProto.TinyCommand command = frame == null ? null
                        : ProtocolHelper.unpack(frame);
                if (command != null) {
                    commands.add(command);
                }
            }
        }
        return commands;
    }

    @Test
    public void brokenHeadAndOversizeLengthAreDroppedAndTheNextFrameComposes() {
        byte[] good = frame(3, "abc");
        // Both byte runs begin like a frame but are not valid ones. They must be dropped without
        // taking any bytes of the good frame fed after them.
        byte[] brokenHead = {(byte) 0xdf, 0x20, 0x55};
        byte[] oversize = {(byte) 0xdf, 0x20, 0x19, 0x01, 0x00, 0x00, 0x40, 0x01};
        List<TinyCommandProto.TinyCommand> commands = feed(brokenHead, oversize, good);
        assertEquals(1, commands.size());
        assertEquals("abc", commands.get(0).getData());
    }

    @Test
    public void partialFrameIsDiscardedAfterTwoQuietSeconds() throws Exception {
        byte[] good = frame(4, "quiet");
        assertEquals(0, feed(Arrays.copyOfRange(good, 0, 10)).size());
        // 2.5 s is longer than the 2 s quiet time, so the first 10 bytes are thrown away. The
        // remaining bytes then cannot complete a frame, but a whole frame fed afterwards still
        // does.
        Thread.sleep(2500);
        assertEquals(0, feed(Arrays.copyOfRange(good, 10, good.length)).size());
        assertEquals(1, feed(good).size());
    }

    @Test
    public void unpackRefusesShortFramesAndLengthsThatDoNotFit() {
        // Eleven bytes are too short to be a frame.
        assertNull(ProtocolHelper.unpack(new byte[11]));
        byte[] tooLong = frame(3, "abc");
        // Each altered copy states a length that does not fit the bytes it holds, so unpack must
        // refuse it.
        tooLong[7] = 0x40;
        assertNull(ProtocolHelper.unpack(tooLong));
        byte[] oversize = frame(3, "abc");
        oversize[6] = 0x40;
        assertNull(ProtocolHelper.unpack(oversize));
    }
}
