// Stand-in of SignResult from the mPaaS network SDK's outside dependency API.
package com.alipay.mobile.common.netsdkextdependapi.security;

/**
 * A signature and whether signing succeeded; unsuccessful until set.
 */
public class SignResult {

    public String sign;

    private boolean success;

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
