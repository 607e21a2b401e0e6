// Stand-in of RpcInvokeContext from the mPaaS RPC library.
package com.alipay.mobile.common.rpc;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-proxy settings of RPC calls: the headers sent with each request.
 */
public class RpcInvokeContext {

    private Map<String, String> requestHeaders = new HashMap<>();

    public void addRequestHeader(String key, String value) {
        requestHeaders.put(key, value);
    }
}
