package com.alipay.iot.sdk.xconnect.bean;

import java.util.List;

/**
 * The eventTrack entry of a bus message header, read and written as JSON by XpPoint. The JSON
 * property names follow the getters ("reqId", "reqIdGenDevice", "type", "point").
 */
public class EventTrack {

    private Long reqId;

    private String reqIdGenDevice;

    private String type;

    private List<EventTrackPoint> point;

    public EventTrack() {
    }

    public Long getReqId() {
        return reqId;
    }

    public void setReqId(Long reqId) {
        this.reqId = reqId;
    }

    public String getReqIdGenDevice() {
        return reqIdGenDevice;
    }

    public void setReqIdGenDevice(String reqIdGenDevice) {
        this.reqIdGenDevice = reqIdGenDevice;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<EventTrackPoint> getPoint() {
        return point;
    }

    public void setPoint(List<EventTrackPoint> point) {
        this.point = point;
    }
}
