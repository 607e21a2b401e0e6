/*
 * Contract for a connection that writes IpcFuture requests to a remote service. It notifies
 * listeners of connection state and keeps per-appId requests that wait for initialization or
 * connection, to be handled, failed or removed.
 */
package com.alipay.iot.bpaas.api.ipc;

public interface IpcChannel {
    void addRpcListener(IpcListener listener);
    void removeRpcListener(IpcListener listener);

    void addInitWaitRequest(String appId, IpcFuture request);
    void removeInitWaitRequest(String appId);

    boolean removeRequest(String appId, String sessionId);

    void startInitRequest(IpcFuture<?>  request);

    void addWaitRequest(String appId, IpcFuture request);
    void removeWaitRequest(String appId);
    void handleWaitRequests(String appId);
    void failWaitRequests(String appId, String subCode);


    void write(IpcFuture<?> future);

    void connect();
    boolean isConnected();
    boolean isConnecting();
    void stop();
}
