/*
 * Abstract base for booth results: subclasses implement onError and onEvent, and callers go
 * through the final error and event wrappers, which catch and log anything the subclass throws.
 * setBoothView attaches the view that release() later detaches. error() always ends in release(),
 * so reporting an error removes the booth view from its parent on the UI thread, while event()
 * leaves the view in place.
 */
package com.alipay.zoloz.smile2pay.booth;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.alipay.iot.bpaas.api.log.Log;

import java.util.Map;

public abstract class BoothCallback {

    protected String TAG = getClass().getSimpleName();
    private BoothView mBoothView;

    public BoothCallback() {
        // Anonymous subclasses have an empty simple name, so the tag falls back to the binary
        // name, for example Outer$1.
        if (TextUtils.isEmpty(TAG)) {
            TAG = getClass().getName();
        }
    }

    /**
     * Negative code for a failed smile service connection, paired with the message below; it lies
     * outside the 0 to 3 result codes.
     */
    public static final int ERROR_CODE_SERVICE_ERROR = -1;
    public static final String ERROR_MSG_SERVICE_ERROR = "smile服务连接异常";

    /** 正常 */
    public static final int ERROR_CODE_SUCCESS  = 0;
    /** 参数异常 */
    public static final int ERROR_CODE_PARAMS   = 1;
    /** 加密错误 */
    public static final int ERROR_CODE_SECURITY = 2;
    /** 业务异常 */
    public static final int ERROR_CODE_BIZ      = 3;

    public final void setBoothView(BoothView boothView){
        Log.d(TAG, "setBoothView() : boothView=" + boothView);
        mBoothView = boothView;
    }

    public final void release(){
        Log.d(TAG, "release() : mBoothView=" + mBoothView);
        View boothView;
        // The field is cleared before posting, so a second release() finds null and does nothing.
        if(null != (boothView = mBoothView)){
            mBoothView = null;
            final ViewParent parent = boothView.getParent();
            Log.d(TAG, "release() : parent=" + parent);
            // A view that has no parent has nothing to be removed from, so it is just forgotten.
            if(null != parent){
                // The removal is posted to the view's queue, so the hierarchy is changed on the UI
                // thread whatever thread called release().
                boothView.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup)parent).removeView(boothView);
                        boothView.setVisibility(View.INVISIBLE);
                        Log.w(TAG, "release() : parent.removeView(boothView)");
                        parent.requestLayout();
                    }
                });
            }
        }
    }

    /**
     * The throwable from onError is caught first, so release() still runs when the subclass fails.
     */
    public final void error(int code, String message){
        try{
            onError(code, message);
        }catch (Throwable e){
            Log.e(TAG, "error() code=" + code + ", message=" + message, e);
        }
        release();
    }

    protected abstract void onError(int code, String message);

    public final void event(int code, Map<String, Object> params){
        try{
            onEvent(code, params);
        }catch (Throwable e){
            // params may be null; otherwise its entries are joined with commas for the log line.
            String strParams = (null == params ? null : TextUtils.join(",", params.entrySet()));
            Log.e(TAG, "event() code=" + code + ", params=[" + strParams + "]", e);
        }
    }

    protected abstract void onEvent(int code, Map<String, Object> params);

}
