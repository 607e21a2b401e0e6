// Stand-in of RpcException from the mPaaS RPC library.
package com.alipay.mobile.common.rpc;

/**
 * Thrown by an RPC proxy call that did not get an answer.
 */
public class RpcException extends RuntimeException {

    public RpcException(String message) {
        super(message);
    }

    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
