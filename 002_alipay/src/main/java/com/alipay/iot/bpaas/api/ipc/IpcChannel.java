package com.alipay.iot.bpaas.api.ipc;

/**
 * Connection that carries IpcFuture requests, keyed by request id, and reports its state to
 * registered IpcListener instances.
 */
public interface IpcChannel {
    void addRpcListener(IpcListener listener);
    void removeRpcListener(IpcListener listener);

    void addInitWaitRequest(String reqId, IpcFuture future);
    void removeInitWaitRequest(String reqId);

    boolean removeRequest(String type, String reqId);

    void startInitRequest(IpcFuture<?>  clientCounterRequest);

    void addWaitRequest(String reqId, IpcFuture future);
    void removeWaitRequest(String reqId);
    void handleWaitRequests(String reqId);
    void failWaitRequests(String reqId, String result);


    void write(IpcFuture<?> future);

    void connect();
    boolean isConnected();
    boolean isConnecting();
    void stop();
}
