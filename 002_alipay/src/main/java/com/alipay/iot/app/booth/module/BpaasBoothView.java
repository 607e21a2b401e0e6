/*
 * An on-screen placeholder view that reports its own lifecycle and geometry to a booth service.
 * Attaching sends a create command through the configured service code. Detaching sends a destroy
 * command, and each layout change sends bounds, screen location and display id; both go through
 * the local service code "_BoothLocalService". Each command is written into the shared mParams map
 * under commandCode, and a task then copies that map and runs as a transaction. While the view is
 * attached, an IPC listener passes disconnects on to the BpaasBoothViewListener.
 */
package com.alipay.iot.app.booth.module;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;

import com.alipay.iot.bpaas.api.InnerApi;
import com.alipay.iot.bpaas.api.asynctask.AsyncTaskExecutor;
import com.alipay.iot.bpaas.api.ipc.IpcChannel;
import com.alipay.iot.bpaas.api.ipc.IpcListener;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;
import com.alipay.iot.bpaas.api.log.Log;

import java.util.HashMap;
import java.util.Map;

public class BpaasBoothView extends View implements View.OnAttachStateChangeListener, View.OnLayoutChangeListener {
    /**
     * Runtime class name, so a subclass logs under its own tag.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Key names for entries in mParams that are sent with each command.
     */
    public static final String KEY_LAYOUT = "layout";
    public static final String KEY_TYPE = "type";
    public static final String KEY_OLD_LAYOUT = "oldLayout";
    public static final String KEY_EXT = "ext";
    public static final String KEY_LAYOUT_LEFT = "layoutLeft";
    public static final String KEY_LAYOUT_TOP = "layoutTop";
    public static final String KEY_LAYOUT_BOTTOM = "layoutBottom";
    public static final String KEY_LAYOUT_RIGHT = "layoutRight";
    public static final String KEY_LOCATION_ON_SCREEN = "locationOnScreen";
    public static final String KEY_LOCATION_ON_SCREEN_X = "locationOnScreenX";
    public static final String KEY_LOCATION_ON_SCREEN_Y = "locationOnScreenY";
    public static final String KEY_COMMAND_CODE = "commandCode";
    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String KEY_BOOTH_TOKEN = "boothToken";
    public static final String KEY_DISPLAY_INDEX = "displayIndex";
    public static final String KEY_IS_DOUBLE_DISPLAY = "isDoubleDisplay"; // 单屏判断

    /**
     * Values for KEY_COMMAND_CODE; attach sends CREATE, detach sends DESTROY and a layout change
     * sends ON_LAYOUT_CHANGED.
     */
    public static final int BOOTH_COMMAND_TERMINAL = -1;          // 仅发送界面终止命令
    public static final int BOOTH_COMMAND_CREATE = 0;             // 创建界面
    public static final int BOOTH_COMMAND_RESUME = 1;             // 唤醒界面
    public static final int BOOTH_COMMAND_PAUSE = 2;              // 暂停界面
    public static final int BOOTH_COMMAND_DESTROY = 3;            // 销毁界面
    public static final int BOOTH_COMMAND_ON_VIEW_ATTACHED_TO_WINDOW = 1000;        // 附加到界面
    public static final int BOOTH_COMMAND_ON_VIEW_DETACHED_FROM_WINDOW = 1001;      // 从界面卸载
    public static final int BOOTH_COMMAND_ON_LAYOUT_CHANGED = 2000;      // 布局改变了

    /**
     * Null until the first view is built with the full constructor; after that, one result is
     * shared by all instances in the process.
     */
    private static Boolean isDebuggable = null;

    private IBPaaSApi mBPaaSApiImpl;
    private String mAppId;
    private String mServiceCode;
    /**
     * Destroy and layout commands go to this code, while create goes to mServiceCode.
     */
    private String mLocalServiceCode = "_BoothLocalService";
    private Map<String, Object> mParams;
    private BPaaSCallback mBPaaSCallback;
    private IpcListener mIpcListener;
    private BpaasBoothViewListener mBpaasBoothViewListener;



    /**
     * Registers no listeners and sets no API or params, so the attach and layout callbacks below
     * never run for a view built this way.
     */
    public BpaasBoothView(Context context) {
        super(context);
    }

    public BpaasBoothView(Context context, IBPaaSApi api, String appId, String serviceCode, Map<String, Object> params, BPaaSCallback callback) {
        super(context);

        this.mBPaaSApiImpl = api;
        this.mAppId = appId;
        this.mServiceCode = serviceCode;
        // The caller's map is kept, not copied. The seeding and every command below write into it.
        // Without one, the commands go out in a map of the view's own.
        this.mParams = params != null ? params : new HashMap<String, Object>();
        this.mBPaaSCallback = callback;

        // The package flags are read only once, for the first view; later views reuse the cached
        // flag.
        if(null == isDebuggable) {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(packageName, 0);
            }
            catch (Throwable e) {
                // A failed lookup becomes an unchecked exception, so the constructor fails instead
                // of guessing the flag.
                throw new RuntimeException("Failed to getPackageInfo(" + packageName + ", 0)", e);
            }
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // The flag bit is tested alone; any nonzero result of the AND marks the build as
            // debuggable.
            isDebuggable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        Log.w(TAG, "new BoothView() : context=" + context + ", isDebuggable=" + isDebuggable);
        // Debug builds paint the booth area light gray so it is visible. Release builds leave it
        // fully transparent.
        if(isDebuggable) {
            // 给一个背景色
            this.setBackgroundColor(Color.LTGRAY);
        }
        else {
            this.setBackgroundColor(Color.TRANSPARENT);
        }
        // The view registers itself, so its own attach, detach and layout events reach the methods
        // below.
        this.addOnAttachStateChangeListener(this);
        this.addOnLayoutChangeListener(this);

        // Seeds zero geometry, so a create sent before the first layout still carries every
        // position key.
        if(mParams != null) {
            mParams.put(BpaasBoothView.KEY_LAYOUT_LEFT, 0);
            mParams.put(BpaasBoothView.KEY_LAYOUT_TOP, 0);
            mParams.put(BpaasBoothView.KEY_LAYOUT_BOTTOM, 0);
            mParams.put(BpaasBoothView.KEY_LAYOUT_RIGHT, 0);
            mParams.put(BpaasBoothView.KEY_LOCATION_ON_SCREEN_X, 0);
            mParams.put(BpaasBoothView.KEY_LOCATION_ON_SCREEN_Y, 0);
        }


        mIpcListener = new IpcListener() {

            @Override
            public void onConnected(IpcChannel ipcChannel) {
                Log.w(TAG, "[onConnected] : channel=" + ipcChannel);
            }

            @Override
            public void onDisconnected(IpcChannel ipcChannel) {
                Log.w(TAG, "[onDisconnected] : channel=" + ipcChannel);
                // Only disconnects reach the view listener; connect and failure events are just
                // logged.
                if(mBpaasBoothViewListener != null) {
                    mBpaasBoothViewListener.onDisconnected();
                }
            }

            @Override
            public void onConnectionFailed(IpcChannel ipcChannel) {
                Log.w(TAG, "[onConnectionFailed] : channel=" + ipcChannel);
            }
        };

    }

    @Override
    public void onViewAttachedToWindow(View v) {
        Log.w(TAG, "[onViewAttachedToWindow] view=" + v);
        // The code is written into the shared map just before the task copies it, so this task
        // carries CREATE.
        this.mParams.put(KEY_COMMAND_CODE, BOOTH_COMMAND_CREATE);
        BoothServiceTransactionTask boothViewTask = new BoothServiceTransactionTask(getContext(), mBPaaSApiImpl, mAppId, mServiceCode, mParams, mBPaaSCallback);

        // This runs before the create transaction is added, so it cannot remove that transaction.
        AsyncTaskExecutor.getInstance().clearTransactions("");
        boothViewTask.doTransaction();
        // The listener is added on attach and removed on detach, which ties IPC notices to the
        // window lifetime.
        InnerApi.addIpcListener(mIpcListener);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        Log.w(TAG, "[onViewDetachedFromWindow] view=" + v);
        this.mParams.put(KEY_COMMAND_CODE, BOOTH_COMMAND_DESTROY);
        // Carries DESTROY together with the last geometry written to mParams.
        BoothInvokeTransactionTask boothViewTask = new BoothInvokeTransactionTask(getContext(), mBPaaSApiImpl, mAppId, mLocalServiceCode, mParams, mBPaaSCallback);
        boothViewTask.doTransaction();
        InnerApi.removeIpcListener(mIpcListener);

    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Filled with absolute screen coordinates, while left, top, right and bottom are relative
        // to the parent.
        int location[] = new int[2];
        v.getLocationOnScreen(location);
        Log.w(TAG, "onLayoutChange() : view=" + v
                + ", [left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + "]"
                + ", [oldLeft=" + oldLeft + ", oldTop=" + oldTop + ", oldRight=" + oldRight + ", oldBottom=" + oldBottom + "]"
                + ", [location.x=" + location[0] + ", location.y=" + location[1] + "]"
        );
        // The display id is updated only when a display is available; otherwise the earlier value,
        // if any, stays in the map.
        if(v != null && v.getDisplay() != null) {
            this.mParams.put(KEY_DISPLAY_INDEX, v.getDisplay().getDisplayId());
        }
        // Example: bounds 0,100,800,600 with screen location (0,140) store layoutLeft=0,
        // layoutTop=100, layoutRight=800, layoutBottom=600, locationOnScreenX=0,
        // locationOnScreenY=140.
        this.mParams.put(BpaasBoothView.KEY_LAYOUT_LEFT, left);
        this.mParams.put(BpaasBoothView.KEY_LAYOUT_TOP, top);
        this.mParams.put(BpaasBoothView.KEY_LAYOUT_RIGHT, right);
        this.mParams.put(BpaasBoothView.KEY_LAYOUT_BOTTOM, bottom);
        this.mParams.put(BpaasBoothView.KEY_LOCATION_ON_SCREEN_X, location[0]);
        this.mParams.put(BpaasBoothView.KEY_LOCATION_ON_SCREEN_Y, location[1]);
        this.mParams.put(KEY_COMMAND_CODE, BOOTH_COMMAND_ON_LAYOUT_CHANGED);
        // Every layout change queues a new task with its own copy of the map, so earlier tasks
        // keep their earlier values.
        BoothInvokeTransactionTask boothViewTask = new BoothInvokeTransactionTask(getContext(), mBPaaSApiImpl, mAppId, mLocalServiceCode, mParams, mBPaaSCallback);
        boothViewTask.doTransaction();
    }

    /**
     * Only onDisconnected is called on this listener, from the IPC listener set up in the
     * constructor.
     */
    public void setBpaasBoothViewListener(BpaasBoothViewListener listener) {
        this.mBpaasBoothViewListener = listener;
    }
}
