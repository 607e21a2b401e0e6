/*
 * A placeholder view that marks the booth's screen area and forwards its own lifecycle to
 * ZolozImpl.boothInvoke. It listens to itself for attach state and layout changes, so attaching,
 * detaching and every layout change become booth commands. Attach and detach send no params, and
 * layout changes send new and old bounds, the on-screen position and, when known, the display id
 * under the KEY_ constants. Whether the host app is debuggable is read once from its package flags
 * and cached in a static field, which picks a grey or transparent background. commandCode turns a
 * code into a readable name for logs.
 */
package com.alipay.zoloz.smile2pay.booth;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;

import com.alipay.zoloz.smile2pay.internal.ZolozImpl;
import com.alipay.iot.bpaas.api.log.Log;

import java.util.HashMap;
import java.util.Map;

public class BoothView extends View
implements View.OnAttachStateChangeListener, View.OnLayoutChangeListener {
    /** 创建 */
    public static final int BOOTH_COMMAND_CREATE = 0;
    /** 恢复 */
    public static final int BOOTH_COMMAND_RESUME = 1;
    /** 停止 */
    public static final int BOOTH_COMMAND_PAUSE = 2;
    /** 销毁 */
    public static final int BOOTH_COMMAND_DESTROY = 3;
    /** View加入窗口 */
    public static final int BOOTH_COMMAND_ON_VIEW_ATTACHED_TO_WINDOW = 1000;
    /** View离开窗口 */
    public static final int BOOTH_COMMAND_ON_VIEW_DETACHED_FROM_WINDOW = 1001;
    /** View大小变化 */
    public static final int BOOTH_COMMAND_ON_LAYOUT_CHANGED = 2000;
    /** 终止 */
    public static final int BOOTH_COMMAND_TERMINAL = -1;

    /**
     * Keys of the params map passed to boothInvoke; KEY_LAYOUT and KEY_OLD_LAYOUT hold a Rect in
     * parent coordinates, KEY_LOCATION_ON_SCREEN a Point and KEY_DISPLAY_INDEX an Integer.
     * KEY_COMMAND_CODE and KEY_PACKAGE_NAME are not filled in this class.
     */
    public static final String KEY_COMMAND_CODE = "commandCode";
    public static final String KEY_LAYOUT = "layout";
    public static final String KEY_OLD_LAYOUT = "oldLayout";
    public static final String KEY_LOCATION_ON_SCREEN = "locationOnScreen";
    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String KEY_DISPLAY_INDEX = "displayIndex";

    private static final String TAG = "BoothView";
    private final ZolozImpl zolozImpl;
    /**
     * Shared by all instances: it stays null until the first BoothView is built, then keeps that
     * value for the process.
     */
    private static Boolean isDebuggable;

    /**
     * Any code not listed maps to the generic unknown text, including BOOTH_COMMAND_TERMINAL (-1).
     */
    public static String commandCode(int commandCode){
        String str;
        switch (commandCode){
            case BOOTH_COMMAND_CREATE:
                str = "onCreate";
                break;
            case BOOTH_COMMAND_RESUME:
                str = "onResume";
                break;
            case BOOTH_COMMAND_PAUSE:
                str = "onPause";
                break;
            case BOOTH_COMMAND_DESTROY:
                str = "onDestroy";
                break;
            case BOOTH_COMMAND_ON_VIEW_ATTACHED_TO_WINDOW:
                str = "onViewAttachedToWindow";
                break;
            case BOOTH_COMMAND_ON_VIEW_DETACHED_FROM_WINDOW:
                str = "onViewDetachedFromWindow";
                break;
            case BOOTH_COMMAND_ON_LAYOUT_CHANGED:
                str = "onLayoutChange";
                break;
            default:
                str = "Unknown booth command code.";
                break;
        }
        return str;
    }

    public BoothView(Context context, ZolozImpl impl) {
        super(context);

        zolozImpl = impl;

        // Only the first construction asks the package manager; later instances reuse the cached
        // flag.
        if (null == isDebuggable){
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo;
            try{
                packageInfo = packageManager.getPackageInfo(packageName, 0);
            }catch (Throwable e){
                // A failed lookup is rethrown unchecked, so construction fails and isDebuggable
                // stays null for the next attempt.
                throw new RuntimeException("Failed to getPackageInfo(" + packageName + ", 0)", e);
            }
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // Tests only the FLAG_DEBUGGABLE bit of the flags: true if that bit is set, whatever
            // other bits are set.
            isDebuggable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        Log.w(TAG, "new BoothView() : context=" + context + ", isDebuggable=" + isDebuggable);
        // Debuggable builds paint the area opaque grey so it can be seen. Other builds leave it
        // fully transparent.
        if(isDebuggable){
            setBackgroundColor(Color.LTGRAY);
        }else{
            setBackgroundColor(Color.TRANSPARENT);
        }
        // The view registers itself, so the callbacks below fire only for changes to this view.
        addOnAttachStateChangeListener(this);
        addOnLayoutChangeListener(this);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        Log.w(TAG, "onViewAttachedToWindow() : view=" + view);
        // Attach and detach carry no data, so both extra arguments are null.
        zolozImpl.boothInvoke(BOOTH_COMMAND_ON_VIEW_ATTACHED_TO_WINDOW, null, null);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        Log.w(TAG, "onViewDetachedFromWindow() : view=" + view);
        zolozImpl.boothInvoke(BOOTH_COMMAND_ON_VIEW_DETACHED_FROM_WINDOW, null, null);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // getLocationOnScreen writes the top-left corner in screen coordinates into [x, y]. left
        // and top are relative to the parent, so a view at left=0 inside a parent placed at x=200
        // reports location x=200.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Log.w(TAG, "onLayoutChange() : view=" + view
                + ", [left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + "]"
                + ", [oldLeft=" + oldLeft + ", oldTop=" + oldTop + ", oldRight=" + oldRight + ", oldBottom=" + oldBottom + "]"
                + ", [location.x=" + location[0] + ", location.y=" + location[1] + "]"
        );
        Map<String, Object> params = new HashMap<>();

        params.put(KEY_LAYOUT, new Rect(left, top, right, bottom));
        params.put(KEY_OLD_LAYOUT, new Rect(oldLeft, oldTop, oldRight, oldBottom));
        params.put(KEY_LOCATION_ON_SCREEN, new Point(location[0], location[1]));
        Display display;
        // getDisplay returns null while the view is not attached, so KEY_DISPLAY_INDEX is left out
        // of the map in that case.
        if(null != view && null != (display = view.getDisplay())){
            params.put(KEY_DISPLAY_INDEX, display.getDisplayId());
        }
        // Sent on every layout change, even when old and new bounds are the same.
        zolozImpl.boothInvoke(BOOTH_COMMAND_ON_LAYOUT_CHANGED, params, null);
    }
}
