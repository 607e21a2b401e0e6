package com.alipay.iot.bpaas.api.remote;

/**
 * Remote view API handed out by BPaaSApi.getRemoteViewAPI.
 */
public interface RemoteViewAPI {
}
