/*
 * Reads camera preview frames that a camera service writes into shared memory and hands them to
 * one registered CameraPreviewCallback at a time. register asks the service to initialise the
 * camera and maps the returned descriptor as a MemoryFile: the first byte is a status flag and one
 * frame follows it. register then starts a worker thread that runs PreviewRunnable every 20 ms.
 * The runnable and writeMemFileStatus move that status byte through WRITTEN, READING and IDLE,
 * under a PLock when initZolozCamera set one up before register. unregister releases the camera,
 * stops the thread and frees the memory file so that a new callback can register.
 */
package com.alipay.zoloz.smile2pay.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.system.OsConstants;

import com.alipay.zoloz.smile2pay.ISmile2PayService;
import com.alipay.zoloz.smile2pay.internal.Converter;
import com.alipay.iot.bpaas.api.log.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import me.pqpo.plocklib.PLock;

/**
 * Zoloz Camera
 */

public class ZolozCamera {

    private static final String TAG = "Camera";
    /**
     * Created eagerly at class load; all state below lives in this one instance and is shared
     * between the calling thread and the worker thread.
     */
    private static ZolozCamera sInstance = new ZolozCamera ();

    // ZolozCamera status
    public static final int STATUS_INVALID = -1;    // MemoryFile Invalid Status
    /**
     * These values are the status byte at offset 0 of the memory file; PreviewRunnable only acts
     * on STATUS_WRITTEN and leaves the other values as they are.
     */
    public static final int STATUS_IDLE = 0;        // MemoryFile Idle Status
    public static final int STATUS_WRITTEN = 1;     // MemoryFile Written Status
    public static final int STATUS_WRITING = 2;     // MemoryFile Writing Status
    public static final int STATUS_READING = 3;     // MemoryFile Reading Status

    /**
     * Protection flags for mapping the memory file; OsConstants is not available before Lollipop,
     * so literal flag values are used there instead.
     */
    private static final int PROT_READ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? OsConstants.PROT_READ : 1;
    private static final int PROT_WRITE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? OsConstants.PROT_WRITE : 2;

    //IPC for camera
    private ISmile2PayService mSmile2PayService;

    private HandlerThread mWorkerThread;
    private Handler mWorkerThreadHandler;
    private PreviewRunnable mPreviewRunnable;

    /**
     * Holds one frame plus a leading status byte; it is created in register and closed in
     * unregister.
     */
    private MemoryFile mMemoryFile;
    /**
     * Stays null when initZolozCamera was not called or the storage permission was missing;
     * PreviewRunnable then reads and updates the status without locking.
     */
    private PLock mPLockMem = null;

    /**
     * Registered preview callback, receives the frames read from the memory file
     */
    private CameraPreviewCallback mPreviewCallback;
    /**
     * application context
     */
    private Context mContext = null;

    private ZolozCamera () {
        // The same runnable instance is posted here and later removed by identity in unregister,
        // so it is created only once.
        mPreviewRunnable = new PreviewRunnable ();
    }

    /**
     * 获取 sInstance 对象
     */
    public static synchronized ZolozCamera getInstance () {
        return sInstance;
    }


    /**
     * Init ZolozCamera
     *
     * @param context application context
     */
    public void initZolozCamera (Context context) {
        mContext = context;

        //init plock memory
        PackageManager pm = context.getPackageManager ();
        // The lock file lives on external storage, so the lock is only set up when
        // WRITE_EXTERNAL_STORAGE is granted.
        int permission = pm.checkPermission (Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName ());
        if (permission == PackageManager.PERMISSION_GRANTED) {
            String lockFilePath = Environment.getExternalStorageDirectory ().getAbsolutePath () + File.separator + ".plock-smile";
            mPLockMem = new PLock (lockFilePath);
            PLock.setDefault (mPLockMem);
            Log.d (TAG, getClass ().getSimpleName () + ".initZolozCamera() : mPLockMem=" + mPLockMem + ",lockFile = " + lockFilePath);
        }
    }


    /**
     *
     * @param frameType        frame type passed to initCamera2
     * @param params           init camera parameters
     * @param smile2PayService camera service
     * @param previewCallback  receiver of the preview frames
     */
    public void register (final int frameType, Map<String, Object> params, ISmile2PayService smile2PayService, final CameraPreviewCallback previewCallback) {
        Log.d (TAG, getClass ().getSimpleName () + ".register() : smile2PayService=" + smile2PayService + ", previewCallback=" + previewCallback);
        // A null callback gives no place to report errors, so the call is ignored.
        if (null == previewCallback) {
            return;
        }
        synchronized (ZolozCamera.class) {
            // Only one callback may be registered at a time; another one gets ERROR_CODE_EXCLUSIVE
            // until unregister clears the first.
            if (null != mPreviewCallback) {
                previewCallback.error (CameraPreviewCallback.ERROR_CODE_EXCLUSIVE, "null != mPreviewCallback", null);
            } else if (null == smile2PayService) {
                previewCallback.error (CameraPreviewCallback.ERROR_CODE_CAMERA_INIT, "null == smile2PayService", null);
            } else {
                //register and init camera input
                mSmile2PayService = smile2PayService;
                // Both fields are set before initCamera2 is called, so the remote onCameraError
                // stub below can already forward errors to mPreviewCallback.
                mPreviewCallback = previewCallback;

                CameraParams outCameraParams = new CameraParams ();
                try {
                    // initCamera2 fills outCameraParams with the frame size, the format and the
                    // shared-memory descriptor; a return code other than 0 is reported as a
                    // failure.
                    int code = smile2PayService.initCamera2 (frameType, params, outCameraParams, new ICameraCallback.Stub () {

                        @Override
                        public void onCameraError (int errCode, String errMsg, Bundle bundle) throws RemoteException {
                            // The binder callback can arrive after unregister has cleared the
                            // field, which is why it is checked for null.
                            if (mPreviewCallback != null) {
                                Map<String, Object> map = Converter.bundleToMap (bundle);
                                mPreviewCallback.error (errCode, errMsg, map);
                            }
                        }
                    });

                    Log.d (TAG, "cameraParams=" + outCameraParams + ", code=" + code);
                    if (code != 0) {
                        previewCallback.error (code, "initCamera failed", null);
                    } else {
                        //Init the MemFile
                        int length = length (outCameraParams.getWidth (), outCameraParams.getHeight (), outCameraParams.getFrameFormat ());
                        Log.d (TAG, "length=" + length);
                        ParcelFileDescriptor fd = outCameraParams.getParcelFileDescriptor ();
                        // One extra byte holds the status flag at offset 0, so a 460800-byte frame
                        // maps a 460801-byte file with the frame starting at offset 1.
                        mMemoryFile = MemoryFileHelper.openMemoryFile (fd, length + 1, PROT_WRITE | PROT_READ);

                        try {
                            // Keeps the shared pages from being purged while they are in use; a
                            // failure here is only logged.
                            mMemoryFile.allowPurging (false);
                        } catch (Throwable e) {
                            Log.w (TAG, e);
                        }

                        // Marks the buffer as free before the callback is told that the camera is
                        // ready.
                        writeMemFileStatus (STATUS_IDLE);
                        // The callback's buffer has exactly the frame length, and run() fills this
                        // same array for every frame, so a callback that keeps the array sees
                        // later frames overwrite it.
                        previewCallback.mByteBuffer = new byte[length];
                        previewCallback.cameraInit (outCameraParams, null);
                    }
                } catch (Throwable e) {
                    Log.w (TAG, e);
                    previewCallback.error (CameraPreviewCallback.ERROR_CODE_CAMERA_INIT, android.util.Log.getStackTraceString (e), null);
                    return;
                }

                // The worker thread is created once and reused; unregister quits it and clears the
                // field so that the next register creates a new one.
                if (null == mWorkerThread) {
                    mWorkerThread = new HandlerThread ("zoloz_ashmem_camera");
                    mWorkerThread.setDaemon (true);
                    mWorkerThread.setPriority (Thread.MAX_PRIORITY);
                    mWorkerThread.start ();
                    mWorkerThreadHandler = new Handler (mWorkerThread.getLooper ());
                }
                // Starts the polling loop; run() reposts itself, so one post is enough.
                mWorkerThreadHandler.post (mPreviewRunnable);
            }
        }
    }


    /**
     * Polls the memory file status and reads a frame once it has been written
     */
    class PreviewRunnable implements Runnable {

        /**
         * Delay in milliseconds between status checks, which limits polling to at most about 50
         * checks a second.
         */
        static final int DELAY_MILLIS = 20;

        @Override
        public void run() {
            // Stays STATUS_INVALID when the status byte cannot be read, and that value matches no
            // case in the switch below.
            int currentStatus = STATUS_INVALID;
            if (null != mMemoryFile) {
                InputStream ins = null;
                // The lock is held from the status read until the switch is done, so checking for
                // WRITTEN and updating the status happen as one step with respect to other holders
                // of the lock.
                if(mPLockMem != null) {
                    mPLockMem.lock ();
                }
                try {
                    // Each new stream starts at offset 0, so this single read() returns the status
                    // byte.
                    ins = mMemoryFile.getInputStream ();
                    currentStatus = ins.read ();
                } catch (Throwable e) {
                    Log.w (TAG, e);
                } finally {
                    if (null != ins) {
                        try {
                            ins.close ();
                        } catch (Throwable e) {
                            Log.w (TAG, e);
                        }
                    }
                }
                switch (currentStatus) {
                    case STATUS_WRITTEN:
                        //ptr from shm
                        writeMemFileStatus (STATUS_READING);

                        boolean callback = true;
                        int count = 0;
                        try {
                            ins = mMemoryFile.getInputStream ();
                            // Re-reads the status through a fresh stream; if it is no longer
                            // READING, the frame is skipped and the status is not reset to IDLE.
                            currentStatus = ins.read ();
                            if (null == mPreviewCallback) {
                                Log.w (TAG, "IllegalState: null == mPreviewCallback");
                            } else {
                                if (STATUS_READING == currentStatus) {
                                    // This stream is already past the status byte, so the frame is
                                    // copied from offset 1 into the whole buffer, and count is the
                                    // number of bytes actually read.
                                    count = ins.read (mPreviewCallback.mByteBuffer, 0, mPreviewCallback.mByteBuffer.length);
                                } else {
                                    callback = false;
                                    Log.i (TAG, "read: "
                                            + "status == " + status (currentStatus)
                                            + ", callback=false, "
                                            + "count=0");
                                }
                            }
                        } catch (Throwable e) {
                            Log.w (TAG, e);
                        } finally {
                            if (null != ins) {
                                try {
                                    ins.close ();
                                } catch (Throwable e) {
                                    Log.w (TAG, e);
                                }
                            }
                        }

                        // A count of 0 or less, including after an exception, still frees the
                        // buffer but is reported as ERROR_CODE_CAMERA_DATA instead of a frame.
                        if (callback) {
                            writeMemFileStatus (STATUS_IDLE);
                            if (null != mPreviewCallback) {
                                if (count > 0) {
                                    // The callback runs on the worker thread while the lock is
                                    // still held.
                                    mPreviewCallback.previewFrame (mPreviewCallback.mByteBuffer);
                                } else {
                                    mPreviewCallback.error (CameraPreviewCallback.ERROR_CODE_CAMERA_DATA, "read camera data count = " + count, null);
                                }
                            }
                        }
                        break;
                    case STATUS_IDLE:
                        //nothing to do
                        break;
                    case STATUS_WRITING:
                        //nothing to do
                        break;
                    case STATUS_READING:
                        //nothing to do
                        break;
                }
                if(mPLockMem != null) {
                    mPLockMem.unlock ();
                }
            }
            // unregister clears the handler, which ends the loop after the current pass.
            if (null != mWorkerThreadHandler) {
                mWorkerThreadHandler.postDelayed (this, DELAY_MILLIS);
            }
        }
    }

    /**
     * Unregister the Preview Callback
     */
    public void unregister(){
        Log.d(TAG, getClass().getSimpleName() + ".unregister()");
        // Delegates with the current callback, so whatever is registered gets released.
        if(null != mPreviewCallback){
            unregister(mPreviewCallback);
        }
    }

    /**
     * Unregister the Preview Callback
     */
    public void unregister (CameraPreviewCallback previewCallback) {
        Log.d(TAG, getClass().getSimpleName() + ".unregister() : previewCallback="+previewCallback);
        if(null == previewCallback){
            return;
        }
        synchronized (ZolozCamera.class) {
            if (null == mPreviewCallback) {
                Log.w(TAG, "IllegalState : null == mPreviewCallback, already unregister before ???");
            } else if (mPreviewCallback == previewCallback) {
                try {
                    if (null != mSmile2PayService) {
                        // The finally block below runs even if this remote call throws, so local
                        // cleanup always happens.
                        int code = mSmile2PayService.releaseCamera (-1, null);
                        Log.d (TAG, "Smile2PayService2.releaseCamera(-1, null) : code=" + code);
                    }
                } catch (Throwable e) {
                    Log.w (TAG, e);
                } finally {
                    // Order matters: stop reposting, then quit and join the thread, so no run() is
                    // still reading into mByteBuffer, or from mMemoryFile, when they are cleared
                    // below.
                    if (null != mWorkerThreadHandler) {
                        mWorkerThreadHandler.removeCallbacks (mPreviewRunnable);
                        mWorkerThreadHandler = null;
                    }
                    if (null != mWorkerThread) {
                        // quitSafely lets messages that are already due finish first; older
                        // platforms only offer quit.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            mWorkerThread.quitSafely ();
                        } else {
                            mWorkerThread.quit ();
                        }
                        Log.d (TAG, "mWorkerThread.quitSafely()");
                        try {
                            mWorkerThread.join ();
                        } catch (InterruptedException e) {
                            Log.w (TAG, e);
                        }
                        mWorkerThread = null;
                    }

                    // Closing the memory file unmaps it and closes the descriptor it shares with
                    // the ParcelFileDescriptor the host sent.
                    if (null != mMemoryFile) {
                        mMemoryFile.close ();
                        mMemoryFile = null;
                    }

                    if (null != mPreviewCallback) {
                        // The buffer reference is dropped before cameraRelease, so the callback
                        // cannot use it there.
                        mPreviewCallback.mByteBuffer = null;
                        mPreviewCallback.cameraRelease (null);
                        mPreviewCallback = null;
                    }
                    // With every field cleared, a later register starts from scratch.
                    mSmile2PayService = null;
                }
            }
        }
    }


    /**
     * Frame size in bytes for the given frame format, -1 if the format is unknown
     */
    private static int length (int width, int height, int frameFormat) {
        // Returns -1 for any format other than 0, 3 and 4; for 640x480, format 3 gives 1228800
        // bytes and format 4 gives 921600, while format 0 multiplies by 3 before the integer
        // division by 2.
        int r = -1;
        switch (frameFormat) {
            case 0:
                r = (width * height * 3) / 2;
                break;
            case 3:
                r = 4 * width * height;
                break;
            case 4:
                r = 3 * width * height;
                break;
            default:
                break;
        }
        return r;
    }

    /**
     * Gives a name for log output; -1 and any other value outside 0 to 3 print as STATUS_INVALID.
     */
    public static String status (int status) {
        switch (status) {
            case STATUS_IDLE:
                return "STATUS_IDLE";
            case STATUS_WRITTEN:
                return "STATUS_WRITTEN";
            case STATUS_WRITING:
                return "STATUS_WRITING";
            case STATUS_READING:
                return "STATUS_READING";
            default:
                return "STATUS_INVALID";
        }
    }


    /**
     * Set the writing memory field of current status
     *
     * @param iStatus status byte to write
     */
    public boolean writeMemFileStatus (int iStatus) {
        // Before register or after unregister there is no memory file, so nothing is written and
        // false is returned.
        if (mMemoryFile == null) {
            return false;
        }
        boolean bResult = true;
        OutputStream outs = null;
        try {
            // A new output stream starts at offset 0, so the single byte written replaces the
            // status flag without touching the frame data.
            outs = mMemoryFile.getOutputStream ();
            outs.write (iStatus);
            outs.flush ();
        } catch (Throwable e) {
            // Write errors are logged and reported only through the return value, which the
            // callers in this class ignore.
            bResult = false;
            Log.w (TAG, e);
        } finally {
            if (null != outs) {
                try {
                    outs.close ();
                } catch (Throwable e) {
                    Log.w (TAG, e);
                }
            }
        }
        return bResult;
    }

}
