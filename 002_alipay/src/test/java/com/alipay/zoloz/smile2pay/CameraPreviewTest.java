/*
 * Registers camera preview callbacks with Zoloz against a fake host app installed for each test,
 * and checks what reaches them. The host camera reports its frame size and format, and frames it
 * writes are read back through shared memory in order. Tests also cover releasing the shared
 * memory on unregister, refusing a second registration while one is active, passing host camera
 * errors to the active callback, and rejecting a frame format the SDK does not handle.
 */
package com.alipay.zoloz.smile2pay;

import static com.alipay.zoloz.smile2pay.ZolozRun.idleUntil;
import static com.alipay.zoloz.smile2pay.ZolozRun.params;
import static com.alipay.zoloz.smile2pay.ZolozRun.runClockUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.alipay.zoloz.smile.SmileHost;
import com.alipay.zoloz.smile2pay.camera.CameraParams;
import com.alipay.zoloz.smile2pay.camera.CameraPreviewCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileDescriptor;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Camera preview frames through shared memory, from a host app installed anew for each test. The
 * app holds the storage permission, so both sides take the PLock around the status byte.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    private SmileHost host;
    private Zoloz zoloz;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The app's package info is edited in place so the storage permission shows as granted
        // before the host is installed.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        host = SmileHost.install(app);
        zoloz = Zoloz.getInstance(app);
    }

    /**
     * Keeps each call as text, and a copy of each frame.
     */
    private static class Preview extends CameraPreviewCallback {
        final List<String> calls = new CopyOnWriteArrayList<>();
        final List<byte[]> frames = new CopyOnWriteArrayList<>();
        /**
         * volatile because onCameraInit writes this on the callback's thread while the test thread
         * reads it.
         */
        volatile FileDescriptor memory;

        @Override
        public void onCameraInit(CameraParams cameraParams, Map<String, Object> params) {
            memory = cameraParams.getParcelFileDescriptor().getFileDescriptor();
            calls.add("init " + cameraParams.getWidth() + "x" + cameraParams.getHeight() + " "
                    + cameraParams.getFrameFormat());
        }

        @Override
        public void onPreviewFrame(byte[] data) {
            frames.add(data.clone());
        }

        @Override
        public void onCameraRelease(Map<String, Object> params) {
            calls.add("release");
        }

        @Override
        public void onError(int code, String msg, Map<String, Object> params) {
            // Params are appended only when present. The exclusive refusal therefore shows the
            // bare code, while the stream error shows "{frameType=0}".
            calls.add("error " + code + (params == null ? "" : " " + params));
        }
    }

    @Test
    public void previewReadsTheHostsFramesInOrder() throws Exception {
        Preview preview = new Preview();
        zoloz.register(0, params(), preview);
        assertTrue(idleUntil(() -> !preview.calls.isEmpty(), 10_000));
        // The fake camera reports 4 × 2 frames in format 0.
        assertEquals("init 4x2 0", preview.calls.get(0));

        // Three 12-byte frames, where byte b of frame i is 16·i + b + 1. Frame 0 is 1..12, frame 1
        // is 17..28 and frame 2 is 33..44, so a swap or a stale frame would fail the comparison.
        byte[][] sent = new byte[3][12];
        for (int i = 0; i < sent.length; i++) {
            for (int b = 0; b < sent[i].length; b++) {
                sent[i][b] = (byte) (16 * i + b + 1);
            }
            host.service.camera.frame(sent[i]);
        }
        assertTrue(runClockUntil(() -> preview.frames.size() == 3, 10_000));
        for (int i = 0; i < sent.length; i++) {
            assertArrayEquals(sent[i], preview.frames.get(i));
        }

        zoloz.unregister(preview);
        // onCameraRelease has already run when unregister returns, and the host camera has
        // stopped.
        assertEquals(Arrays.asList("init 4x2 0", "release"), preview.calls);
        assertFalse(host.service.camera.running());
    }

    @Test
    public void unregisterLetsTheSharedMemoryGo() throws Exception {
        Preview preview = new Preview();
        zoloz.register(0, params(), preview);
        assertTrue(idleUntil(() -> !preview.calls.isEmpty(), 10_000));
        assertTrue(preview.memory.valid());
        zoloz.unregister(preview);
        // After unregister the shared-memory descriptor reports invalid, so it has been closed.
        assertFalse(preview.memory.valid());
    }

    @Test
    public void theRegisteredPreviewGetsCameraErrorsAndASecondIsRefused() throws Exception {
        Preview first = new Preview();
        Preview second = new Preview();
        zoloz.register(0, params(), first);
        assertTrue(idleUntil(() -> !first.calls.isEmpty(), 10_000));
        zoloz.register(1, params(), second);
        assertTrue(idleUntil(() -> !second.calls.isEmpty(), 10_000));
        // The second callback gets only the exclusive error and never an init.
        assertEquals(Arrays.asList("error " + CameraPreviewCallback.ERROR_CODE_EXCLUSIVE), second.calls);

        // The error reaches only the active first callback.
        host.service.camera.error(CameraPreviewCallback.CAMERA_COLOR_STREAM_ERROR, "stream lost");
        assertEquals("error 300 {frameType=0}", first.calls.get(1));
        zoloz.unregister(second);
        // Unregistering the refused callback leaves the active preview running, and only the first
        // one's unregister releases it.
        assertTrue(host.service.camera.running());
        zoloz.unregister(first);
        assertEquals("release", first.calls.get(2));
    }

    @Test
    public void aFrameFormatTheSdkDoesNotKnowFailsTheRegistration() throws Exception {
        // Format 1 makes registration fail with ERROR_CODE_CAMERA_INIT instead of calling
        // onCameraInit.
        host.service.camera.format = 1;
        Preview preview = new Preview();
        zoloz.register(0, params(), preview);
        assertTrue(idleUntil(() -> !preview.calls.isEmpty(), 10_000));
        assertEquals("error " + CameraPreviewCallback.ERROR_CODE_CAMERA_INIT, preview.calls.get(0));
        zoloz.unregister(preview);
    }
}
