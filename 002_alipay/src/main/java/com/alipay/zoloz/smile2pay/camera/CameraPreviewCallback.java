/*
 * Abstract receiver for a camera preview session: subclasses implement onCameraInit,
 * onPreviewFrame, onCameraRelease and onError. The package-private cameraInit, previewFrame and
 * cameraRelease wrappers and the public error wrapper each call the matching hook inside a
 * try/catch that logs any throwable as a warning and does not rethrow it, so a failing subclass
 * never breaks its caller. The constants name result codes: 0 for success, negative values for
 * general failures, and groups by hundreds for sensor problems. Those groups are 1xx for a missing
 * sensor, 2xx for permission or open failures, 3xx for stream or render failures and 4xx for a
 * disconnected sensor.
 */
package com.alipay.zoloz.smile2pay.camera;

import com.alipay.iot.bpaas.api.log.Log;

import java.util.Map;

public abstract class CameraPreviewCallback {

    private static final String TAG = "CameraPreview";
    public static final int SUCCESS_CODE = 0;
    public static final int ERROR_CODE_EXCLUSIVE = -1;
    public static final int ERROR_CODE_CAMERA_INIT = -2;
    public static final int ERROR_CODE_CAMERA_RELEASE = -3;
    public static final int ERROR_CODE_CAMERA_DATA = -4;
    public static final int ERROR_CODE_MERCHANT_NO_ACCESS = -5;


    /**
     * 手机相机摄像头没有Color Sensor
     */
    public static final int CAMERA_NO_COLOR_SENSOR = 100;
    /**
     * 手机相机摄像头没有Depth Sensor
     */
    public static final int CAMERA_NO_DEPTH_SENSOR = 101;
    /**
     * 手机相机摄像头没有 Infrared Sensor
     */
    public static final int CAMERA_NO_IR_SENSOR = 102;

    /**
     * Unlike 100 to 102, this code does not name a particular sensor.
     */
    public static final int CAMERA_NOT_FOUND_SENSOR = 103;

    /**
     * 手机相机的Color-sensor没有权限
     */
    public static final int CAMERA_COLOR_SENSOR_NO_PERMISSION = 200;
    /**
     * 手机相机的Depth-sensor没有权限
     */
    public static final int CAMERA_DEPTH_SENSOR_NO_PERMISSION = 201;
    /**
     * 手机相机的  Infrared-sensor 没有权限
     */
    public static final int CAMERA_IR_SENSOR_NO_PERMISSION = 203;
    /**
     * 打开相机的Color-sensor摄像头失败
     */
    public static final int CAMERA_OPEN_COLOR_SENSOR_FAILED = 210;
    /**
     * 打开相机的Depth-sensor摄像头失败
     */
    public static final int CAMERA_OPEN_DEPTH_SENSOR_FAILED = 211;
    /**
     * 打开相机的 Infrared-sensor 摄像头失败
     */
    public static final int CAMERA_OPEN_IR_SENSOR_FAILED = 212;
    /**
     * Color-sensor采集数据流异常
     */
    public static final int CAMERA_COLOR_STREAM_ERROR = 300;
    /**
     * Depth-sensor采集数据流异常
     */
    public static final int CAMERA_DEPTH_STREAM_ERROR = 301;
    /**
     * Infrared -sensor采集数据流异常
     */
    public static final int CAMERA_IR_STREAM_ERROR = 302;

    /**
     * 渲染Color-sensor数据流失败
     */
    public static final int CAMERA_COLOR_RENDER_ERROR = 310;
    /**
     * 渲染Depth-sensor数据流失败
     */
    public static final int CAMERA_DEPTH_RENDER_ERROR = 311;
    /**
     * 渲染 Infrared -sensor数据流失败
     */
    public static final int CAMERA_IR_RENDER_ERROR = 312;

    /**
     * 手机相机的Color-sensor被断开
     */
    public static final int CAMERA_COLOR_SENSOR_DETACH = 400;
    /**
     * 手机相机的Depth-sensor被断开
     */
    public static final int CAMERA_DEPTH_SENSOR_DETACH = 401;
    /**
     * 手机相机的 Infrared-sensor 被断开
     */
    public static final int CAMERA_IR_SENSOR_DETACH = 402;

    /**
     * Logs the concrete subclass name and both arguments before dispatching; the arguments are
     * passed through unchanged.
     */
    void cameraInit(CameraParams cameraParams, Map<String, Object> params){
        Log.d(TAG, getClass().getSimpleName() + ".cameraInit() cameraParams=" + cameraParams + ",params=" + params);
        try{
            onCameraInit(cameraParams, params);
        }catch (Throwable e){
            Log.w(TAG, e);
        }
    }

    public abstract void onCameraInit(CameraParams cameraParams, Map<String, Object> params);

    byte[] mByteBuffer;

    /**
     * Logs nothing on the normal path, only when onPreviewFrame throws; the frame array is passed
     * straight through, not copied.
     */
    void previewFrame(byte[] data){
        try{
            onPreviewFrame(data);
        }catch (Throwable e){
            Log.w(TAG, e);
        }
    }

    public abstract void onPreviewFrame(byte[] data);

    /**
     * Logs the subclass name and params, then dispatches; a throw from onCameraRelease ends in a
     * logged warning only.
     */
    void cameraRelease(Map<String, Object> params){
        Log.d(TAG, getClass().getSimpleName() + ".cameraRelease() params=" + params);
        try{
            onCameraRelease(params);
        }catch (Throwable e){
            Log.w(TAG, e);
        }
    }

    public abstract void onCameraRelease(Map<String, Object> params);

    /**
     * It is public and final, unlike the three package-private wrappers, so code outside this
     * package can report errors but subclasses cannot replace the logging around onError.
     */
    public final void error(int code, String msg, Map<String, Object> params){
        // The code, message and params are logged at warning level before dispatch, so they are
        // recorded even if onError throws.
        Log.w(TAG, getClass().getSimpleName() + ".error(code=" + code + ", msg='" + msg + "') params=" + params);
        try{
            onError(code, msg, params);
        }catch (Throwable e){
            Log.w(TAG, e);
        }
    }

    public abstract void onError(int code, String msg, Map<String, Object> params);

}
