/*
 * Hosts a BpaasBoothView inside the ViewGroup the caller passes under the "bootRootView" key, and
 * relays the booth view's final response to the caller's callback. startService checks its inputs,
 * rejects a new start while isRunning is set or the root view still has children, and then posts
 * the view creation to the front of the main-thread queue. isRunning is cleared when the booth
 * view reports a response or when stopService runs. Failures and disconnects empty the root view
 * through a main-thread post, and getView and removeView do nothing in this component.
 */
package com.alipay.iot.bpaas.api.component;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.alipay.iot.app.booth.module.BpaasBoothView;
import com.alipay.iot.app.booth.module.BpaasBoothViewListener;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;

import java.util.Map;

public class BoothComponentImpl extends BpaasComponent {
    private IBPaaSApi mBPaaSApiImpl;
    /**
     * All view changes go through this main-looper handler, so the root view is only touched on
     * the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because startService reads it on the caller's thread, while the response callback
     * and the stopService task on the main thread clear it.
     */
    private volatile boolean isRunning = false;

    /**
     * Only the API object is kept and later handed to each booth view; the params map given here
     * is not stored.
     */
    public BoothComponentImpl(IBPaaSApi bPaaSApi, Map<String, Object> params) {
        this.mBPaaSApiImpl = bPaaSApi;
    }

    @Override
    public void startService(String appId, String serviceCode, final Map<String, Object> params, final BPaaSCallback callback) {
        // A missing callback is thrown at once, because every other failure is reported through
        // the callback.
        if (null == callback) {
            throw new RuntimeException("缺失参数BoothCallback。");
        }

        // params must be non-null and must map "bootRootView" to a ViewGroup, or this cast and
        // lookup fail.
        final ViewGroup rootView = (ViewGroup) params.get("bootRootView");
        if (null == rootView) {
            sendErrorResponse(BPaaSResponse.RESULT_CODE_SUCCESS, BPaaSResponse.ECODE_PARAMS_ERROR, "缺失参数bootRootView。(E69003)", callback);
            return;
        }

        // The flag check runs before the child-count check; both return ECODE_SERVICE_NOT_FINISH
        // and differ only in their message.
        if (isRunning) {
            sendErrorResponse(BPaaSResponse.RESULT_CODE_SUCCESS, BPaaSResponse.ECODE_SERVICE_NOT_FINISH, "组件调用异常，禁止重复调用(E69004)", callback);
            return;
        }
        if (rootView.getChildCount() > 0) {
            sendErrorResponse(BPaaSResponse.RESULT_CODE_SUCCESS, BPaaSResponse.ECODE_SERVICE_NOT_FINISH, "组件运行中，禁止重复调用(E69004)", callback);
            return;
        }
        // The flag is set before posting, so a second call made before the posted task runs is
        // still rejected.
        isRunning = true;

        // postAtFrontOfQueue runs the creation ahead of messages already waiting on the main
        // thread.
        mMainHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                BpaasBoothView boothView = new BpaasBoothView(rootView.getContext(), mBPaaSApiImpl, appId, serviceCode, params, new BPaaSCallback() {
                    @Override
                    public void onEvent(String statusNode, String stage, Bundle bundle) {
                        //不需要处理
                    }

                    @Override
                    public void onResponse(BPaaSResponse response) {
                        // The flag is cleared on any response, so a new start can be accepted
                        // right after this one finishes.
                        BoothComponentImpl.this.isRunning = false;
                        // With code RESULT_CODE_SUCCESS and a bundle whose "success" is true, the
                        // view stays attached. When "success" is false or absent (getBoolean
                        // defaults to false), or the code is anything else, the root view is
                        // emptied.
                        if (BPaaSResponse.RESULT_CODE_SUCCESS == response.getCode()) {
                            Bundle resultbundle = response.getResult();
                            boolean success = resultbundle.getBoolean("success");
                            if (!success) {
                                BoothComponentImpl.this.removeChildView(rootView);
                            }
                        } else {
                            BoothComponentImpl.this.removeChildView(rootView);
                        }

                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }
                });
                if (rootView != null) {
                    // Clears anything added to the root since the child-count check, so the booth
                    // view is the only child.
                    rootView.removeAllViews();
                    // The child reuses the root's own layout params.
                    rootView.addView(boothView, rootView.getLayoutParams());
                    boothView.requestLayout();
                }

                // A disconnect only empties the root view; it neither clears isRunning nor calls
                // the caller's callback.
                boothView.setBpaasBoothViewListener(new BpaasBoothViewListener() {
                    @Override
                    public void onDisconnected() {
                        BoothComponentImpl.this.removeChildView(rootView);
                    }
                });
            }
        });
    }

    /**
     * Uses a normal post, so the removal runs after the message currently being handled on the
     * main thread.
     */
    private void removeChildView(final ViewGroup rootView) {
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    rootView.removeAllViews();
                }
            });
        }
    }

    /**
     * Every rejection is sent as a success-coded response with ECODE_SUCCESS, and the actual error
     * is carried in the bundle under "subCode" and "subMsg".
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

    @Override
    public void stopService(String appId, String serviceCode, final Map<String, Object> params) {
        // Runs at the front of the main queue, clears the flag and empties the root view if params
        // name one; the start callback is not invoked.
        mMainHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                isRunning = false;
                if (params != null) {
                    ViewGroup rootView = (ViewGroup) params.get("bootRootView");
                    if (rootView != null) {
                        rootView.removeAllViews();
                    }
                }
            }
        });
    }

    @Override
    public ViewGroup getView() {
        // No view is exposed, and the factory only asks the AdContent component for its view.
        return null;
    }

    @Override
    public void removeView() {

    }
}
