/*
 * Serializable record of one service call between two xpIds: request id, service key, action,
 * section, business type, outcome and remark. Every field is a String or boxed type, so an unset
 * value stays null rather than zero or false. The fields are package-private, so code in this
 * package can read and set them directly as well as through the accessors.
 */
package com.alipay.iot.sdk.xconnect.bean;

import java.io.Serializable;

public class ServiceInfoReport implements Serializable {
    /**
     * Java serialization checks this id; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    String srcXpId;

    String dstXpId;

    /**
     * A boxed Long, so getRequestId returns null when unset, and unboxing that into a long throws.
     */
    Long requestId;

    String serviceKey;

    String action;

    String section;

    String bizType;

    /**
     * Boxed so it has three states: true, false, and null when no outcome was recorded.
     */
    Boolean success;

    String remark;

    public ServiceInfoReport() {

    }

    /**
     * Leaves success, remark and bizType null.
     */
    public ServiceInfoReport(String srcXpId, String dstXpId, Long requestId, String serviceKey, String action, String section) {
        this.srcXpId = srcXpId;
        this.dstXpId = dstXpId;
        this.requestId = requestId;
        this.serviceKey = serviceKey;
        this.action = action;
        this.section = section;
    }
    /**
     * Sets everything except bizType, which only setBizType or direct field access can fill.
     */
    public ServiceInfoReport(String srcXpId, String dstXpId, Long requestId, String serviceKey, String action, String section, Boolean success, String remark) {
        this.srcXpId = srcXpId;
        this.dstXpId = dstXpId;
        this.requestId = requestId;
        this.serviceKey = serviceKey;
        this.action = action;
        this.section = section;
        this.success = success;
        this.remark = remark;
    }

    public String getSrcXpId() {
        return srcXpId;
    }

    public void setSrcXpId(String srcXpId) {
        this.srcXpId = srcXpId;
    }

    public String getDstXpId() {
        return dstXpId;
    }

    public void setDstXpId(String dstXpId) {
        this.dstXpId = dstXpId;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public void setServiceKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
