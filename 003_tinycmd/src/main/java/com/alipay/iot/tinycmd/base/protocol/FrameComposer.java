/*
 * Rebuilds frames from a serial byte stream one byte at a time, using the layout
 * ProtocolHelper.pack writes: a 3-byte head, a version byte, a 4-byte big-endian content length,
 * the content, a 1-byte checksum and a 3-byte tail. composeFrame runs the step methods in a fixed
 * order (head, version, length, tail, content). The first step that claims the byte ends the call,
 * and the flags and counters the steps share tell which part of the frame comes next. Bytes are
 * copied into one output stream, which composeFrame returns once the tail is complete. A daemon
 * timer discards a partial frame if no byte arrives for two seconds.
 */
package com.alipay.iot.tinycmd.base.protocol;

import com.alipay.iot.tinycmd.base.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * To combine a entire frame for incoming bytes.
 */
public class FrameComposer implements IFrameComposer {

    private static final String TAG = FrameComposer.class.getSimpleName();

    private static final int BUFFER_SIZE = 1024 * 16;
    /**
     * Idle gap in milliseconds after which the reset task clears a partial frame; every incoming
     * byte restarts the wait.
     */
    private static final int TIMEOUT = 1000 * 2;

    private static final int HEADER_SIZE = 3;
    private static final int VERSION_SIZE = 1;
    private static final int LENGTH_SIZE = 4;
    private static final int CHECK_SUM_SIZE = 1;
    private static final int TAIL_SIZE = 3;
    /**
     * Largest frame allowed: 3 + 1 + 4 + 16384 + 1 + 3 = 16396 bytes; composeContent aborts once
     * the stream grows past it.
     */
    private static final int MAX_FRAME_SIZE = HEADER_SIZE + VERSION_SIZE + LENGTH_SIZE
            + ProtocolHelper.MAX_BUFFER_SIZE + CHECK_SUM_SIZE + TAIL_SIZE;

    private ByteArrayOutputStream mOutputStream;
    private boolean mStartFrame = false;
    private boolean mHeaderComposed = false;
    private boolean mEndFrame = false;
    private boolean mTailComposed = false;
    private boolean mVersionComposed = false;
    private int mHeaderIndex = 0;
    private int mTailIndex = 0;
    private int mContentLengthIndex = 0;
    /**
     * -1 until all four length bytes are read; startFrame and abortFrame set it back to -1.
     */
    private int mContentLength;
    /**
     * Counts bytes after the length field: content, the checksum and any tail bytes that reach
     * composeContent. The tail can open only when this equals the content length plus one.
     */
    private int mReceivedContentBytes;
    /**
     * Bytes written for the current frame; it tracks the stream size, which lets composeContent
     * spot the checksum position.
     */
    private int mFrameSize = 0;
    private byte mCheckSum;
    private byte mVersion = 0;

    private final Timer mTimer;
    private final byte mContentLengthBytes[] = new byte[LENGTH_SIZE];

    private TimerTask mResetTask = new ResetTask();

    /**
     * Runs on the timer thread; locking on the composer keeps it from resetting in the middle of a
     * composeFrame step.
     */
    private final class ResetTask extends TimerTask {

        @Override
        public void run() {
            synchronized (FrameComposer.this) {
                resetFrame();
            }
        }
    }

    public FrameComposer() {
        mOutputStream = new ByteArrayOutputStream(BUFFER_SIZE);
        mTimer = new Timer(true);
    }

    @Override
    public byte[] composeFrame(byte data) {
        // A TimerTask that has been cancelled or already scheduled can't be scheduled again, so
        // each byte cancels the old task and schedules a new one. This runs outside the lock; the
        // task takes the lock itself before resetting.
        mResetTask.cancel();
        mResetTask = new ResetTask();
        mTimer.schedule(mResetTask, TIMEOUT);
        synchronized (this) {
            // Tail runs before content. composeTail writes the first tail byte itself; the next
            // tail bytes are matched there, return false and fall through to composeContent, which
            // writes them and ends the frame once the third byte matches.
            if (composeHead(data)) {
                return null;
            }

            if (composeVersion(data)) {
                return null;
            }

            if (composeContentLength(data)) {
                return null;
            }

            if (composeTail(data)) {
                return null;
            }

            if (composeContent(data)) {
                byte[] bytes = mOutputStream.toByteArray();
                // reset keeps the stream's grown internal array, so a frame of BUFFER_SIZE bytes
                // or more gets a new stream and that larger array is dropped.
                if (bytes.length < BUFFER_SIZE) {
                    mOutputStream.reset();
                } else {
                    mOutputStream = new ByteArrayOutputStream(BUFFER_SIZE);
                }
                // resetFrame also clears mEndFrame, which endFrame leaves set.
                resetFrame();
                return bytes;
            } else {
                return null;
            }
        }
    }

    private boolean composeHead(byte data) {
        // HEAD[0] starts a frame only while none is in progress; once the head is complete, the
        // same value is treated as ordinary data.
        if (data == ProtocolHelper.HEAD[0] && !mStartFrame) {
            startFrame();

            mOutputStream.write(data);
            ++mFrameSize;
            System.out.println("composeHead: " + mHeaderIndex);
            return true;
        }

        if (mStartFrame && !mHeaderComposed) {
            // A byte that breaks the head sequence drops the partial head. It is itself discarded
            // unless it is HEAD[0], which starts the next head.
            if (data == ProtocolHelper.HEAD[++mHeaderIndex]) {
                // Index 2 is the last head byte. For example, HEAD[0] HEAD[0] HEAD[1] HEAD[2]
                // still yields a head, because the second HEAD[0] restarts the sequence.
                if (mHeaderIndex >= HEADER_SIZE - 1) {
                    mHeaderComposed = true;
                }
                System.out.println("composeHead: " + mHeaderIndex);
                mOutputStream.write(data);
                ++mFrameSize;
            } else {
                mStartFrame = false;
                mOutputStream.reset();
                System.out.println("composeHead: failed, " + mHeaderIndex + "->" + String
                        .format("%02X", data));
                mHeaderIndex = 0;
                if (data == ProtocolHelper.HEAD[0]) {
                    composeHead(data);
                }
            }

            return true;
        }
        return false;
    }

    private boolean composeVersion(byte data) {
        if (mHeaderComposed && !mVersionComposed) {
            // The version byte is written to the stream and counted in mFrameSize, as the
            // checksum position in composeContent expects.
            mVersion = data;
            mVersionComposed = true;

            mOutputStream.write(data);
            ++mFrameSize;
            return true;
        }
        return false;
    }

    private boolean composeContentLength(byte data) {
        // Takes exactly the four bytes after the version, since mContentLength stays -1 until the
        // fourth one arrives.
        if (mHeaderComposed && mVersionComposed && mContentLength == -1) {
            mContentLengthBytes[mContentLengthIndex++] = data;
            if (mContentLengthIndex >= LENGTH_SIZE) {
                // ByteBuffer reads big-endian, so the bytes 00 00 01 00 give a length of 256.
                mContentLength = ByteBuffer.wrap(mContentLengthBytes).getInt();
                Arrays.fill(mContentLengthBytes, (byte) 0);
                System.out.println("composeContentLength: " + mContentLength);
                // An out-of-range length aborts the frame, and the fourth length byte is not
                // written.
                if (mContentLength < 0 || mContentLength > ProtocolHelper.MAX_BUFFER_SIZE) {
                    System.out.println("composeContentLength: invalid length " + mContentLength);
                    abortFrame();
                    return true;
                }
            }
            mOutputStream.write(data);
            ++mFrameSize;
            // Reset on every length byte, so counting starts at zero with the first byte after the
            // field.
            mReceivedContentBytes = 0;
            return true;
        }
        return false;
    }

    private boolean composeContent(byte data) {
        mOutputStream.write(data);
        ++mFrameSize;
        ++mReceivedContentBytes;
        System.out.println("composeContent: received bytes: " + mFrameSize +
                ", received content bytes: " + mReceivedContentBytes);

        // True only on the checksum byte. With a content length of 2, that is the 11th byte (3 + 1
        // + 4 + 2 + 1), and a mismatch aborts the frame.
        if (mFrameSize == HEADER_SIZE + VERSION_SIZE + LENGTH_SIZE + mContentLength +
                CHECK_SUM_SIZE) {
            if (!checkSum(data)) {
                abortFrame();
                return false;
            }
        }

        if (mOutputStream.size() > MAX_FRAME_SIZE) {
            System.out.println("composeFrame: buffer overflow " + mOutputStream.size());
            abortFrame();
            return false;
        }

        // composeTail sets mTailComposed on this same byte once the third tail byte matches, so
        // the frame ends right after that byte is written.
        if (mTailComposed) {
            endFrame();
            return true;
        }
        return false;
    }

    private boolean composeTail(byte data) {
        // The tail can open only after the content and the checksum byte have arrived, so TAIL[0]
        // values inside the content are not taken for the tail.
        if (data == ProtocolHelper.TAIL[0] && !mEndFrame && mReceivedContentBytes == mContentLength
                + CHECK_SUM_SIZE) {
            mEndFrame = true;
            mTailIndex = 0;
            System.out.println("composeTail: endFrame0 " + mTailIndex);
            mOutputStream.write(data);
            ++mFrameSize;
            return true;
        }

        if (mEndFrame && !mTailComposed) {
            // A mismatched tail byte is dropped and clears the start and end flags, so a following
            // HEAD[0] can start a new frame through startFrame.
            if (data != ProtocolHelper.TAIL[++mTailIndex]) {
                mEndFrame = false;
                mStartFrame = false;
                System.out.println("composeTail: endFrame failed " + mTailIndex + "->" + String
                        .format("%02X", data));
                mTailIndex = 0;
                return true;
            } else {
                if (mTailIndex >= TAIL_SIZE - 1) {
                    mTailComposed = true;
                }
                System.out.println("composeTail: endFrame1 " + mTailIndex);
            }
        }
        return false;
    }

    /**
     * Resets every counter and flag a new frame depends on, including the length index and
     * mContentLength, which resetFrame and endFrame leave alone.
     */
    private void startFrame() {
        System.out.println("startFrame: ");
        mContentLength = -1;
        mStartFrame = true;
        mEndFrame = false;
        mHeaderComposed = false;
        mHeaderIndex = 0;
        mTailComposed = false;
        mVersionComposed = false;
        mContentLengthIndex = 0;
        mFrameSize = 0;
        mCheckSum = -1;
        mOutputStream.reset();
    }

    /**
     * Leaves the stream intact, because composeFrame still has to read it; composeFrame calls
     * resetFrame afterwards.
     */
    private void endFrame() {
        System.out.println("endFrame: " + mOutputStream.size());
        mHeaderComposed = false;
        mTailComposed = false;
        mStartFrame = false;
        mTailIndex = 0;
        mFrameSize = 0;
    }

    /**
     * Adds every byte before the last with byte overflow, so the sum wraps modulo 256 (a running
     * total of 300 becomes 44). It is compared with the last byte, the value ProtocolHelper.pack
     * writes before the tail. The argument is only logged.
     */
    private boolean checkSum(byte data) {
        System.out.println("checkSum: " + ByteUtils.bytes2HexString(new byte[] {data}));
        byte[] bytes = mOutputStream.toByteArray();
        byte sum = 0;
        int N = bytes.length - 1;
        for (int i = 0; i < N; i++) {
            sum += bytes[i];
        }
        if (sum == bytes[N]) {
            System.out.println("checkSum: success");
            return true;
        } else {
            System.out.println("checkSum: failed " + sum);
            return false;
        }
    }

    /**
     * Unlike resetFrame, also clears the version and length state and the head index;
     * mContentLengthIndex is reset later by startFrame before the next frame.
     */
    private void abortFrame() {
        System.out.println("abortFrame: " + ByteUtils.bytes2HexString(mOutputStream.toByteArray()));
        mHeaderComposed = false;
        mVersionComposed = false;
        mTailComposed = false;
        mContentLength = -1;
        mStartFrame = false;
        mEndFrame = false;
        mHeaderIndex = 0;
        mFrameSize = 0;
        mCheckSum = -1;
        mOutputStream.reset();
    }

    /**
     * Called by the idle timer and after a completed frame, both under the lock. Clears the flags
     * and the buffer but keeps the length and version state, which startFrame resets when the next
     * head begins. Bytes that arrive before then fall through to composeContent and stay buffered
     * until a later reset clears them.
     */
    private void resetFrame() {
        System.out.println("resetFrame: " + mOutputStream.size());
        mStartFrame = false;
        mEndFrame = false;
        mHeaderComposed = false;
        mTailComposed = false;

        mOutputStream.reset();
        mFrameSize = 0;
    }

}
