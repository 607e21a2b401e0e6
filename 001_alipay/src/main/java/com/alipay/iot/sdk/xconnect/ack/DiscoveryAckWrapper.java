package com.alipay.iot.sdk.xconnect.ack;

import android.os.Bundle;

import com.alipay.iot.sdk.xconnect.ErrorCodeEnum;

/**
 * Runs the SDK's own step on a successful discovery reply before the caller's ack sees it, so the
 * device is already known when DiscoveryAck.success runs.
 */
public class DiscoveryAckWrapper implements IxpAck {

    public interface IDiscoveryAckWrapperRunnable {
        void run(Bundle bundle);
    }

    private DiscoveryAck mDiscoveryAck;

    private IDiscoveryAckWrapperRunnable mRunnable;

    public DiscoveryAckWrapper(DiscoveryAck discoveryAck, IDiscoveryAckWrapperRunnable runnable) {
        this.mDiscoveryAck = discoveryAck;
        this.mRunnable = runnable;
    }

    @Override
    public void ack(ErrorCodeEnum error, Bundle bundle, long requestId) {
        if (ErrorCodeEnum.DEVICE_SUCCESS.equals(error)
                && ErrorCodeEnum.DEVICE_SUCCESS.getCode().equals(bundle.getString("errorCode"))) {
            mRunnable.run(bundle);
        }
        mDiscoveryAck.ack(error, bundle, requestId);
    }
}
