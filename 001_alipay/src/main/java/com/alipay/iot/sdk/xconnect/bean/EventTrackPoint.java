/*
 * A mutable value bean for one point of a request's track: which point it is, its timeout, the
 * source and destination device ids and networks with a gateway id and network on each side, the
 * action, the request and response body sizes, and the outcome as a success flag plus a code.
 * Every field is a boxed type, so a point made by the no-argument constructor starts with all
 * fields null, and a reader fills only the fields its JSON has.
 */
package com.alipay.iot.sdk.xconnect.bean;

/**
 * One measurement point of an EventTrack, e.g. C1 when a request leaves this device. The point
 * constructor stamps the current time in milliseconds; the no-arg constructor and setters are
 * for JSON parsing. Null fields are left out of the JSON.
 */
public class EventTrackPoint {

    private String point;

    /**
     * Milliseconds since the epoch. Only the full constructor and setTime assign it, so a parsed
     * point carries the time from its JSON, while a newly built one carries the moment it was
     * constructed.
     */
    private Long time;

    /**
     * Boxed, so an unknown timeout stays null rather than reading as 0.
     */
    private Integer timeout;

    /**
     * The source fields and the destination fields mirror each other. The constructor takes them
     * in the same order: the own pair, then the gateway pair, first for the source and then for
     * the destination. They are all Strings, so a swapped argument still compiles.
     */
    private String srcXpId;

    private String srcNet;

    private String srcGwXpId;

    private String srcGwNet;

    private String dstXpId;

    private String dstNet;

    private String dstGwXpId;

    private String dstGwNet;

    private String action;

    /**
     * Both sizes are boxed, so either one can stay null when it is not known for this point.
     */
    private Long reqBodySize;

    private Long respBodySize;

    /**
     * success and code are set independently, and the bean does not relate one to the other.
     */
    private Boolean success;

    private String code;

    public EventTrackPoint() {
    }

    /**
     * Fifteen arguments and none of them is the time, which is taken from the clock at this call,
     * so build the point at the moment it measures. When adding a field, keep this positional
     * parameter list in step with the field order.
     */
    public EventTrackPoint(String point, Integer timeout, String srcXpId, String srcNet, String srcGwXpId,
                           String srcGwNet, String dstXpId, String dstNet, String dstGwXpId, String dstGwNet,
                           String action, Long reqBodySize, Long respBodySize, Boolean success, String code) {
        this.point = point;
        this.time = System.currentTimeMillis();
        this.timeout = timeout;
        this.srcXpId = srcXpId;
        this.srcNet = srcNet;
        this.srcGwXpId = srcGwXpId;
        this.srcGwNet = srcGwNet;
        this.dstXpId = dstXpId;
        this.dstNet = dstNet;
        this.dstGwXpId = dstGwXpId;
        this.dstGwNet = dstGwNet;
        this.action = action;
        this.reqBodySize = reqBodySize;
        this.respBodySize = respBodySize;
        this.success = success;
        this.code = code;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public Long getTime() {
        return time;
    }

    /**
     * Replaces the constructor's timestamp; a JSON reader restores the recorded time through it.
     */
    public void setTime(Long time) {
        this.time = time;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getSrcXpId() {
        return srcXpId;
    }

    public void setSrcXpId(String srcXpId) {
        this.srcXpId = srcXpId;
    }

    public String getSrcNet() {
        return srcNet;
    }

    public void setSrcNet(String srcNet) {
        this.srcNet = srcNet;
    }

    public String getSrcGwXpId() {
        return srcGwXpId;
    }

    public void setSrcGwXpId(String srcGwXpId) {
        this.srcGwXpId = srcGwXpId;
    }

    public String getSrcGwNet() {
        return srcGwNet;
    }

    public void setSrcGwNet(String srcGwNet) {
        this.srcGwNet = srcGwNet;
    }

    public String getDstXpId() {
        return dstXpId;
    }

    public void setDstXpId(String dstXpId) {
        this.dstXpId = dstXpId;
    }

    public String getDstNet() {
        return dstNet;
    }

    public void setDstNet(String dstNet) {
        this.dstNet = dstNet;
    }

    public String getDstGwXpId() {
        return dstGwXpId;
    }

    public void setDstGwXpId(String dstGwXpId) {
        this.dstGwXpId = dstGwXpId;
    }

    public String getDstGwNet() {
        return dstGwNet;
    }

    public void setDstGwNet(String dstGwNet) {
        this.dstGwNet = dstGwNet;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Long getReqBodySize() {
        return reqBodySize;
    }

    public void setReqBodySize(Long reqBodySize) {
        this.reqBodySize = reqBodySize;
    }

    public Long getRespBodySize() {
        return respBodySize;
    }

    public void setRespBodySize(Long respBodySize) {
        this.respBodySize = respBodySize;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
