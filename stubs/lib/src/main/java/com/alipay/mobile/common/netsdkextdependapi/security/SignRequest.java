// Stand-in of SignRequest from the mPaaS network SDK's outside dependency API.
package com.alipay.mobile.common.netsdkextdependapi.security;

/**
 * The content to sign.
 */
public class SignRequest {
    public String content;
}
