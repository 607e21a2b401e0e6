/*
 * Receives face-detection results and passes them on to subclasses. Each public final entry point
 * logs its input, turns the Bundle extInfo into a Map with Converter, and calls a protected hook
 * that subclasses override. Each hook call is wrapped in a catch of Throwable, so an exception
 * thrown by a subclass is logged rather than passed back to the caller. Only onError must be
 * implemented; the other hooks do nothing by default.
 */
package com.alipay.zoloz.smile2pay.detect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.alipay.zoloz.smile2pay.internal.Converter;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.zoloz.smile2pay.verify.Smile2PayResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * the <tt>DetectCallback</tt> class provide a set of callback functions for
 * client to control application behavior
 */

public abstract class DetectCallback{

    private static final String TAG = "DetectCallback";

    /**
     * <h1>EVENT_CODE_HAS_FACE</h1> face captured event
     */
    public static final int EVENT_CODE_HAS_FACE = 0;
    
    /**
     * <h1>EVENT_CODE_EYE_FOCUS</h1> eye focus event
     */
    private static final int EVENT_CODE_EYE_FOCUS = 1;

    /**
     * <h1>EVENT_CODE_XXX_POSTURE</h1> posture event
     */
    private static final int EVENT_CODE_XXX_POSTURE = 2;

    /**
     * extInfo key of the face avatar, handed over as a decoded Bitmap
     */
    public static final String KEY_AVATAR = "avatar";
    
    public final void faceTrack(List<FaceAttr> faceAttrs, Bundle extInfo){
        // The verbose log shows only the keys of extInfo, never its values.
        Log.v (TAG, getClass ().getSimpleName () + ".onFaceTrack()" +
                ": faceAttrs=" + faceAttrs +
                ", extInfo=" + (null == extInfo ? "null" : Arrays.toString (extInfo.keySet ().toArray ())));
        try {
            onFaceTrack (faceAttrs, Converter.bundleToMap (extInfo));
        } catch (Throwable e){
            Log.w (TAG, e);
        }
    }
    
    
    protected void onFaceTrack(List<FaceAttr> faceAttrs, Map<String, Object> extInfo){
        //nothing to do
    }
    
    public final void faceDetect(boolean faceDetected, boolean newFace, Bundle extInfo){

        // Unlike the other entry points, the Bundle conversion and avatar lookup run outside any
        // try block; only the Bitmap decode and the onFaceDetect call catch exceptions.
        Map<String, Object> map = Converter.bundleToMap (extInfo);
        Bitmap btmAvatar = null;
        if(null != map && map.containsKey (KEY_AVATAR)){
            // The avatar entry is removed first and put back only as a decoded Bitmap; if it is
            // not a non-empty byte array or decoding throws, onFaceDetect receives the map without
            // it.
            Object avatar = map.remove (KEY_AVATAR);
            Log.d (TAG, "avatar=" + (null == avatar ? "null" : "***"));
            if(avatar instanceof byte[]){
                byte[] avatarData = (byte[])avatar;
                if(0 != avatarData.length){
                    try{
                        // decodeByteArray returns null for data it cannot decode, and in that case
                        // the key is put back with a null value.
                        btmAvatar = BitmapFactory.decodeByteArray (avatarData, 0, avatarData.length);
                        map.put (KEY_AVATAR, btmAvatar);
                    }catch (Throwable e){
                        Log.e (TAG, e);
                    }
                }
            }
        }
        Log.i (TAG, getClass ().getSimpleName () + ".onFaceDetect(): " +
                "faceDetected=" + faceDetected +
                ", avatar=" + btmAvatar +
                ", newFace=" + newFace +
                ", extInfo=" + (null == extInfo ? "null" : Arrays.toString (extInfo.keySet ().toArray ())));
        try {
            onFaceDetect (faceDetected, newFace, map);
        }catch (Throwable e){
            Log.w (TAG, e);
        } 
    }
    
    protected void onFaceDetect(boolean faceDetected, boolean newFace, Map<String, Object> extInfo){
    }
    
    public final void error(String errorCode, String errorInfo){
        // The error is logged before onError runs, so it is recorded even if the subclass hook
        // throws.
        Log.e (TAG, getClass ().getSimpleName () + ".onError(" + errorCode + ") : " + errorInfo);
        try {
            onError (errorCode, errorInfo);
        }catch (Throwable e){
            Log.w (TAG, e);
        }
    }
    
    /**
     * The only hook a subclass must implement; it is reached through error(), which catches
     * anything it throws.
     */
    protected abstract void onError(String errorCode, String errorInfo);
    
    public final void triggerEvent(int eventCode, boolean trigger, Bundle extInfo){
        Log.d(TAG, getClass().getSimpleName() + ".onTriggerEvent(): " +
                "eventCode=" + eventCode +
                ", trigger=" + trigger +
                ", extInfo=" + (null == extInfo ? "null" : Arrays.toString (extInfo.keySet ().toArray ())));
        try {
            // The event code is passed through as given; of the codes declared here, only
            // EVENT_CODE_HAS_FACE is public.
            onTriggerEvent (eventCode, trigger, Converter.bundleToMap (extInfo));
        }catch (Throwable e){
            Log.w (TAG, e);
        }
    }

    protected void onTriggerEvent(int eventCode, boolean trigger, Map<String, Object> extInfo){
    }


    public final void faceVerify(Smile2PayResponse smile2PayResponse){
        Log.d(TAG, getClass().getSimpleName() + ".onFaceVerify(): smile2PayResponse=" + smile2PayResponse);
        try {
            // The response is handed to onFaceVerify unchanged; unlike the extInfo bundles, it is
            // not converted.
            onFaceVerify (smile2PayResponse);
        }catch (Throwable e){
            Log.w (TAG, e);
        }
    }

    protected void onFaceVerify(Smile2PayResponse smile2PayResponse){
    }
}
