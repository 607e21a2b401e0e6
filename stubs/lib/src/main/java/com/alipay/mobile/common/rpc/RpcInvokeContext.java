// Stand-in of RpcInvokeContext from the mPaaS RPC library.
package com.alipay.mobile.common.rpc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-proxy settings of RPC calls: the headers sent with each request.
 */
public class RpcInvokeContext {

    private Map<String, String> requestHeaders = new ConcurrentHashMap<>();

    /**
     * A null value removes the header.
     */
    public void addRequestHeader(String key, String value) {
        if (value == null) {
            requestHeaders.remove(key);
        } else {
            requestHeaders.put(key, value);
        }
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }
}
