/*
 * Callbacks for an IpcChannel connecting, disconnecting or failing to connect.
 */
package com.alipay.iot.bpaas.api.ipc;

public interface IpcListener {
    void onConnected(IpcChannel channel);
    void onDisconnected(IpcChannel channel);
    void onConnectionFailed(IpcChannel channel);
}
