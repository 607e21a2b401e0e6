/*
 * Runs content transactions for the "AdContent" component. startService and stopService each build
 * a ContentServiceTransactionTask from the call's own params and run it. The start stage first
 * clears the shared executor's pending transactions, and the stop stage "destory" does the same.
 * The target view from the most recent startService is remembered, so the factory can return it or
 * clear it later.
 */
package com.alipay.iot.bpaas.api.component;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.alipay.iot.app.booth.content.ContentServiceTransactionTask;
import com.alipay.iot.bpaas.api.asynctask.AsyncTaskExecutor;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;

import java.util.HashMap;
import java.util.Map;

public class ContentComponentImpl extends BpaasComponent {
    private IBPaaSApi mBPaaSApiImpl;
    /**
     * Overwritten on every startService call and set to null by the posted removeView task.
     */
    private ViewGroup mTargetView;
    private Map<String, Object> mParams = new HashMap<>();

    /**
     * Keys and stage values read from the params map; the values are compared literally, including
     * the spelling of "destory".
     */
    public static final String KEY_EXT_AD_CONTENT_ROOT_VIEW = "targetView";

    public static final String KEY_EXT_AD_CONTENT_STAGE = "stage";

    public static final String EXT_AD_CONTENT_STAGE_VALUE_START = "start";

    public static final String EXT_AD_CONTENT_STAGE_VALUE_RESUME = "resume";

    public static final String EXT_AD_CONTENT_STAGE_VALUE_PAUSE = "pause";

    public static final String EXT_AD_CONTENT_STAGE_VALUE_DESTORY = "destory";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public ContentComponentImpl(IBPaaSApi bPaaSApi, Map<String, Object> params) {
        this.mBPaaSApiImpl = bPaaSApi;
        // Null params leave the copy empty.
        if(params != null)
            mParams.putAll(params);
    }

    @Override
    public void startService(String appId, String serviceCode, final Map<String, Object> params, final BPaaSCallback callback) {
        if (null == callback) {
            throw new RuntimeException("缺失参数BoothCallback。");
        }

        // Assigned for every stage, so a pause or resume call without "targetView" resets the
        // remembered view to null.
        mTargetView = (ViewGroup) params.get(KEY_EXT_AD_CONTENT_ROOT_VIEW);
        String stage = (String)params.get(KEY_EXT_AD_CONTENT_STAGE);
        if(TextUtils.isEmpty(stage)) {
            sendErrorResponse(BPaaSResponse.RESULT_CODE_SUCCESS, BPaaSResponse.ECODE_PARAMS_ERROR, "缺失运行阶段参数。(E69003)", callback);
            return;
        }

        // A target view is required only for the start stage; other stages may omit it.
        if(null == mTargetView && EXT_AD_CONTENT_STAGE_VALUE_START.equals(stage)) {
            sendErrorResponse(BPaaSResponse.RESULT_CODE_SUCCESS, BPaaSResponse.ECODE_PARAMS_ERROR, "缺失参数bootRootView。(E69003)", callback);
            return;
        }

        // start 阶段先清除之前的交易。
        if(EXT_AD_CONTENT_STAGE_VALUE_START.equals(stage))
        {
            // Earlier transactions are cleared before the new one is created, so the start does
            // not overlap them.
            AsyncTaskExecutor.getInstance().clearTransactions("");
        }

        // The task receives the call's params, not the copy kept from the constructor.
        ContentServiceTransactionTask task = new ContentServiceTransactionTask(mBPaaSApiImpl, appId,
                serviceCode, params, callback);
        task.doTransaction();
    }

    @Override
    public void stopService(final String appId, String serviceCode, final Map<String, Object> params) {

        // Only the "destory" stage clears pending transactions; any other stage, or empty params,
        // goes straight to a new task.
        if(params != null && params.size() > 0) {
            String stage = (String)params.get(KEY_EXT_AD_CONTENT_STAGE);
            if(EXT_AD_CONTENT_STAGE_VALUE_DESTORY.equals(stage)) {
                AsyncTaskExecutor.getInstance().clearTransactions("");
            }

        }

        // The stop task runs with no callback, so its outcome is not reported to the caller.
        ContentServiceTransactionTask task = new ContentServiceTransactionTask(mBPaaSApiImpl, appId,
                serviceCode, params, null);
        task.doTransaction();
    }

    @Override
    public synchronized ViewGroup getView() {
        return this.mTargetView;
    }

    @Override
    public synchronized void removeView() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != mTargetView) {
                    mTargetView.removeAllViews();
                    mTargetView = null;
                }
            }
        });

    }

    /**
     * As in the booth component, the response is success-coded and the error sits in the bundle's
     * "subCode" and "subMsg".
     */
    private void sendErrorResponse(int resultStatus, String subCode, String subMsg, BPaaSCallback callback) {
        Bundle result = new Bundle();
        result.putString("subCode", subCode);
        result.putString("subMsg", subMsg);
        BPaaSResponse response = new BPaaSResponse(BPaaSResponse.RESULT_CODE_SUCCESS, BPaaSResponse.ECODE_SUCCESS, "成功(E00000)", result, null);
        if (callback != null) {
            callback.onResponse(response);
        }
    }
}
