/*
 * Declares the security calls the SDK offers: a risk check keyed by a name and string properties,
 * a face key id, face signing and encryption, and a general signing call, each tagged with the
 * lowest service version it needs.
 */
package com.alipay.iot.sdk.security;

import com.alipay.iot.sdk.IoTAPI;
import com.alipay.iot.sdk.internal.annotation.IoTTargetApi;

import java.util.Map;

public interface SecurityAPI extends IoTAPI {

    /**
     * Two uaName values kept here; getRiskResult in SecurityAPIImpl forwards any non-empty uaName
     * as it is.
     */
    public static final String UA_TEXT_DETECT = "text_detect";
    public static final String UA_PICTURE_DETECT = "picture_detect";


    @IoTTargetApi(minServiceVersion = "2.6.0")
    public EdgeRiskResult getRiskResult(String uaName, Map<String, String> properties);

    @IoTTargetApi(minServiceVersion = "3.2.1")
    public String getFaceKID();

    @IoTTargetApi(minServiceVersion = "3.2.1")
    public String faceSign(byte[] data);

    @IoTTargetApi(minServiceVersion = "3.2.1")
    public String faceEncrypt(byte[] data);

    /**
     * Gives raw bytes back, where faceSign and faceEncrypt give a String.
     */
    @IoTTargetApi(minServiceVersion = "3.2.1")
    public byte[] faceBlockEncrypt(byte[] data);

    @IoTTargetApi(minServiceVersion = "2.1.1")
    public String securitySign(String param);
}
