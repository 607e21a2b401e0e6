/*
 * Plain outcome holder: success with a result payload, or an error code and sub-code.
 */
package com.alipay.iot.bpaas.api.ipc;

public class IpcResponse<T> {
    public boolean success;
    public int errCode;
    public String subCode;
    public T result;
}
