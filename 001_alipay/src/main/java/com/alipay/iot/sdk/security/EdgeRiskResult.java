package com.alipay.iot.sdk.security;

/**
 * The risk result the service returns for getRiskResult; null when none was received.
 */
public class EdgeRiskResult {
    private String edegeRiskResult;

    public String getEdegeRiskResult() {
        return edegeRiskResult;
    }

    public void setEdegeRiskResult(String edegeRiskResult) {
        this.edegeRiskResult = edegeRiskResult;
    }
}
