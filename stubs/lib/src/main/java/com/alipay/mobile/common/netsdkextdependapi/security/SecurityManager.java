// Stand-in of SecurityManager from the mPaaS network SDK's outside dependency API.
package com.alipay.mobile.common.netsdkextdependapi.security;

/**
 * Encryption and request signing that the app supplies to the network SDK.
 */
public interface SecurityManager {
    byte[] encrypt(byte[] content) throws Exception;

    String encrypt(String content) throws Exception;

    byte[] decrypt(byte[] content) throws Exception;

    byte[] decrypt(byte[] content, String md5SecurityId) throws Exception;

    String decrypt(String content) throws Exception;

    SignResult signature(SignRequest signRequest);

    String getApDid();
}
