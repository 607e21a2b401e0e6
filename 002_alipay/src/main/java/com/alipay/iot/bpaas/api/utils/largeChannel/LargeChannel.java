package com.alipay.iot.bpaas.api.utils.largeChannel;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SharedMemory;

import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;

import java.nio.ByteBuffer;

/**
 * Reads the camera frames a service writes into shared memory (event "20001") and hands them to
 * the caller: first "10001" with the host's extra, then "10002" with the bytes under "data" for
 * each frame, until stop().
 *
 * extra holds the memory under "sharedMemory" (android.os.SharedMemory). Byte 0 is the status and
 * the frame fills the rest. The host writes a frame while the status is IDLE, marking WRITING and
 * then WRITTEN; this side marks READING, copies the frame and sets IDLE again. The status is
 * polled every 20 ms on the channel's own thread.
 */
public class LargeChannel {

    private static final String TAG = "LargeChannel";

    private static final String KEY_SHARED_MEMORY = "sharedMemory";
    private static final String KEY_DATA = "data";

    private static final String EVENT_INIT = "10001";
    private static final String EVENT_FRAME = "10002";

    private static final byte STATUS_IDLE = 0;
    private static final byte STATUS_WRITTEN = 1;
    private static final byte STATUS_READING = 3;

    private static final int DELAY_MILLIS = 20;

    private final String mEventId;

    private SharedMemory mSharedMemory;
    private ByteBuffer mBuffer;
    /**
     * Refilled for every frame; each "10002" event carries this same array.
     */
    private byte[] mFrame;
    private BPaaSCallback mCallback;
    private HandlerThread mThread;
    private Handler mHandler;

    public LargeChannel(String eventId) {
        mEventId = eventId;
    }

    public synchronized void read(Bundle extra, BPaaSCallback callback) {
        SharedMemory sharedMemory = extra.getParcelable(KEY_SHARED_MEMORY);
        Log.i(TAG, "read eventId=" + mEventId + ", sharedMemory=" + sharedMemory);
        if (sharedMemory == null) {
            return;
        }
        try {
            mBuffer = sharedMemory.mapReadWrite();
        } catch (Throwable e) {
            Log.e(TAG, "map shared memory error", e);
            return;
        }
        mSharedMemory = sharedMemory;
        mFrame = new byte[mBuffer.capacity() - 1];
        mCallback = callback;
        mBuffer.put(0, STATUS_IDLE);

        mThread = new HandlerThread("bpaas_large_channel");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mHandler.post(mReadRunnable);

        callback.onEvent(mEventId, EVENT_INIT, extra);
    }

    private final Runnable mReadRunnable = new Runnable() {
        @Override
        public void run() {
            byte[] frame = null;
            BPaaSCallback callback;
            synchronized (LargeChannel.this) {
                if (mBuffer == null) {
                    return;
                }
                if (mBuffer.get(0) == STATUS_WRITTEN) {
                    mBuffer.put(0, STATUS_READING);
                    // If the writer took the status back meanwhile, the frame is skipped and the
                    // status left as the writer set it.
                    if (mBuffer.get(0) == STATUS_READING) {
                        ByteBuffer src = mBuffer.duplicate();
                        src.position(1);
                        src.get(mFrame);
                        mBuffer.put(0, STATUS_IDLE);
                        frame = mFrame;
                    }
                }
                callback = mCallback;
                mHandler.postDelayed(this, DELAY_MILLIS);
            }
            if (frame != null && callback != null) {
                Bundle bundle = new Bundle();
                bundle.putByteArray(KEY_DATA, frame);
                callback.onEvent(mEventId, EVENT_FRAME, bundle);
            }
        }
    };

    public synchronized void stop() {
        Log.i(TAG, "stop eventId=" + mEventId);
        if (mHandler != null) {
            mHandler.removeCallbacks(mReadRunnable);
            mHandler = null;
        }
        if (mThread != null) {
            mThread.quitSafely();
            mThread = null;
        }
        if (mBuffer != null) {
            SharedMemory.unmap(mBuffer);
            mBuffer = null;
        }
        if (mSharedMemory != null) {
            mSharedMemory.close();
            mSharedMemory = null;
        }
        mCallback = null;
    }
}
