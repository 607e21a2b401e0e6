// Stand-in of the camera of the host app com.alipay.zoloz.smile, behind the face pay service's
// initCamera2 and releaseCamera, for the Robolectric host. It shares its preview frames with the
// app through shared memory: one status byte (idle 0, written 1, writing 2, reading 3) followed by
// one frame, and writes the frames a run gives it one at a time, each once the app has read the
// one before.
package com.alipay.zoloz.smile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.system.ErrnoException;

import com.alipay.zoloz.smile2pay.camera.CameraParams;
import com.alipay.zoloz.smile2pay.camera.ICameraCallback;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.pqpo.plocklib.PLock;

public class SmileCamera {
    private static final byte IDLE = 0;
    private static final byte WRITTEN = 1;
    private static final byte WRITING = 2;

    /**
     * The preview's size and frame format, which initCamera2 hands out. The frame's byte count
     * follows the format: 0 w*h*3/2, 3 4*w*h, 4 3*w*h, any other 2*w*h (16 bits a pixel, as a
     * depth stream).
     */
    public volatile int width = 4;
    public volatile int height = 2;
    public volatile int format = 0;

    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private int frameType;
    private ICameraCallback callback;
    private Thread writer;

    /**
     * The camera gives the app this frame, after those given before.
     */
    public void frame(byte[] frame) {
        frames.add(frame.clone());
    }

    /**
     * The camera fails: the app's callback is told, with the frame type it asked for.
     */
    public synchronized void error(int code, String msg) throws RemoteException {
        if (callback != null) {
            Bundle extInfo = new Bundle();
            extInfo.putInt("frameType", frameType);
            callback.onCameraError(code, msg, extInfo);
        }
    }

    /**
     * Whether the camera runs (between initCamera2 and releaseCamera).
     */
    public synchronized boolean running() {
        return writer != null;
    }

    /**
     * Opens the camera: shared memory of one frame plus the status byte, described in params,
     * and a writer that follows the app's reads. 0, or -1 when the memory cannot be made.
     */
    synchronized int init(int frameType, CameraParams params, ICameraCallback callback) {
        release();
        int size = format == 0 ? width * height * 3 / 2 : format == 3 ? 4 * width * height
                : format == 4 ? 3 * width * height : 2 * width * height;
        ByteBuffer memory;
        try {
            SharedMemory shared = SharedMemory.create("smile-camera", size + 1);
            memory = shared.mapReadWrite();
            // Not ParcelFileDescriptor.dup: under Robolectric a dup is a copy, not the same memory.
            params.setParcelFileDescriptor(new ParcelFileDescriptor(shared.getFileDescriptor()));
        } catch (ErrnoException e) {
            return -1;
        }
        params.setWidth(width);
        params.setHeight(height);
        params.setFrameFormat(format);
        this.frameType = frameType;
        this.callback = callback;
        frames.clear();
        PLock lock = lock();
        writer = new Thread(() -> write(memory, lock), "smile-camera");
        writer.setDaemon(true);
        writer.start();
        return 0;
    }

    /**
     * Closes the camera: the writer stops. 0, or -1 when it was not open.
     */
    synchronized int release() {
        if (writer == null) {
            return -1;
        }
        writer.interrupt();
        writer = null;
        callback = null;
        return 0;
    }

    /**
     * Writes each frame once the status byte says idle: writing, the frame, written. Under the
     * app's PLock when the app takes it.
     */
    private void write(ByteBuffer memory, PLock lock) {
        try {
            while (true) {
                byte[] frame = frames.take();
                while (!offer(memory, lock, frame)) {
                    TimeUnit.MILLISECONDS.sleep(2);
                }
            }
        } catch (InterruptedException e) {
            // released
        }
    }

    private static boolean offer(ByteBuffer memory, PLock lock, byte[] frame) {
        if (lock != null) {
            lock.lock();
        }
        try {
            if (memory.get(0) != IDLE) {
                return false;
            }
            memory.put(0, WRITING);
            for (int i = 0; i < frame.length && i + 1 < memory.capacity(); i++) {
                memory.put(i + 1, frame[i]);
            }
            memory.put(0, WRITTEN);
            return true;
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * The lock file the app locks when it holds the storage permission, else none.
     */
    private static PLock lock() {
        Context app = RuntimeEnvironment.getApplication();
        if (app.getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",
                app.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return new PLock(new File(Environment.getExternalStorageDirectory(), ".plock-smile").getAbsolutePath());
    }
}
