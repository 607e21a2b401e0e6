/*
 * Records named trace points in a JSON header string and later extracts a subset of them. Every
 * public setPoint overload passes its arguments, with null for the rest, to one private setPoint.
 * That method parses the head, reads or creates its eventTrack entry, and replaces any point of
 * the same name with a new EventTrackPoint appended at the end. It then writes the track back into
 * the head as a JSON string. reportTimeLog reads that entry from a head and returns only its C3,
 * C4 and C4+ points.
 */
package com.alipay.iot.sdk.xconnect;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.iot.sdk.xconnect.bean.EventTrack;
import com.alipay.iot.sdk.xconnect.bean.EventTrackPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class XpPoint {

    public static final String TYPE_2T = "2t";
    public static final String TYPE_2S = "2s";
    public static final String TYPE_T2T = "t2t";

    public static final String TYPE_T2S2T = "t2s2t";

    public static final String C1 = "C1";
    public static final String C2 = "C2";
    public static final String C3 = "C3";
    public static final String C4 = "C4";
    public static final String C4_PLUS = "C4+";
    public static final String T1 = "T1";
    public static final String T1_1 = "T1.1";
    public static final String T1_2 = "T1.2";
    public static final String T2 = "T2";
    public static final String T3 = "T3";
    public static final String T4 = "T4";
    private static final String TAG = "XpPoint";

    private static final String EVENT_TRACK = "eventTrack";
    private static final String KEY_POINT = "point";

    /**
     * Removes every point whose name equals the given name, so once setPoint appends the new
     * point, each name appears at most once.
     */
    private static void removePointLogPayloadByName(String name, List<EventTrackPoint> points) {
        for (Iterator<EventTrackPoint> it = points.iterator(); it.hasNext(); ) {
            EventTrackPoint p = it.next();
            if (p.getPoint().equals(name)) {
                it.remove();
            }
        }
    }

    public static String setPoint(String head, String point, String type) {
        return setPoint(head, point, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, type);
    }

    /**
     * srcXpId goes both into the new point and into the track's reqIdGenDevice, and requestId
     * becomes the track's request id.
     */
    public static String setPoint(String head, String point, String srcXpId, Long requestId, String type) {
        return setPoint(head, point, null, srcXpId, null, null, null, null, null, null,
            null, null, null, null, null, null, requestId, type);
    }

    public static String setPoint(String head, String point) {
        return setPoint(head, point, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null);
    }

    /**
     * Fills only timeout, respBodySize, success and code on the new point; the track's ids and
     * type are left as they were.
     */
    public static String setPoint(String head, String point,
                                  Integer timeout, Long respBodySize, Boolean success, String code) {
        return setPoint(head, point, timeout, null, null,
            null, null, null, null,
            null, null, null, null, respBodySize, success, code, null, null);
    }

    public static String setPoint(String head, String point, Integer timeout, String srcXpId, String dstXpId,
                                  String action, Long reqBodySize, Long requestId) {
        return setPoint(head, point, timeout, srcXpId, null,
            null, null, dstXpId, null,
            null, null, action, reqBodySize, null, null, null, requestId, null);
    }

    public static String setPoint(String head, String point, String dstXpId, String dstNet, String dstGwXpId, String dstGwNet) {
        return setPoint(head, point, null, null, null,
            null, null, dstXpId, dstNet,
            dstGwXpId, dstGwNet, null, null, null, null, null, null, null);
    }

    public static String setPoint(String head, String point, String srcXpId, String srcNet, String srcGwXpId, String srcGwNet, String type) {
        return setPoint(head, point, null, srcXpId, srcNet,
            srcGwXpId, srcGwNet, null, null,
            null, null, null, null, null, null, null, null, type);
    }

    /**
     * 在头部的 eventTrack 中写入测量点，已有的同名点会被替换
     *
     * @param point 测量点名称
     * @return 更新后的头部 JSON
     */
    private static String setPoint(String head, String point,
                                   Integer timeout, String srcXpId, String srcNet,
                                   String srcGwXpId, String srcGwNet, String dstXpId, String dstNet,
                                   String dstGwXpId, String dstGwNet, String action, Long reqBodySize,
                                   Long respBodySize, Boolean success, String code, Long requestId, String type) {
        JSONObject headJsonObject = null;
        EventTrack eventTrack = null;
        // A null or empty head starts a fresh JSON object and a fresh EventTrack.
        if (!TextUtils.isEmpty(head)) {
            headJsonObject = JSON.parseObject(head);
        }

        if (headJsonObject != null) {
            String eventTrackJson = headJsonObject.getString(EVENT_TRACK);
            // The track is stored as a JSON string inside the head, so it is parsed a second time
            // here; a head without the entry gets a new EventTrack.
            if (eventTrackJson != null) {
                eventTrack = JSON.parseObject(eventTrackJson, EventTrack.class);
            } else {
                eventTrack = new EventTrack();
            }
        } else {
            headJsonObject = new JSONObject();
            eventTrack = new EventTrack();
        }

        // Null arguments leave the track's existing values in place, so a request id,
        // reqIdGenDevice or type set by an earlier call survives later calls that omit them.
        if (requestId != null) {
            eventTrack.setReqId(requestId);
        }

        if (srcXpId != null) {
            eventTrack.setReqIdGenDevice(srcXpId);
        }

        if (type != null) {
            eventTrack.setType(type);
        }

        // Example: with C1 then C2 already recorded, setting C1 again removes the old C1 and
        // appends the new one, leaving C2 then C1.
        List<EventTrackPoint> points = eventTrack.getPoint();
        if (points != null) {
            XpPoint.removePointLogPayloadByName(point, points);
        } else {
            points = new ArrayList<>();
            eventTrack.setPoint(points);
        }

        EventTrackPoint newPoint = new EventTrackPoint(point, timeout,
            srcXpId, srcNet, srcGwXpId, srcGwNet, dstXpId, dstNet, dstGwXpId,
            dstGwNet, action, reqBodySize, respBodySize, success, code);
        points.add(newPoint);

        // Serialized to a string before the put, so the head holds eventTrack as an embedded JSON
        // string. The top of this method and reportTimeLog read it back in that form.
        String eventTrackJson = JSON.toJSONString(eventTrack);
        headJsonObject.put(EVENT_TRACK, eventTrackJson);

        return headJsonObject.toJSONString();
    }

    /**
     * Expects a head carrying an eventTrack with a point array, as setPoint writes it. Returns the
     * filtered track JSON, not the whole head. For points C1, C3, T1, C4+ the result keeps C3 then
     * C4+.
     */
    public static String reportTimeLog(String headJson) {
        JSONObject jsonObject = JSON.parseObject(headJson);

        String pointJson = jsonObject.getString(EVENT_TRACK);
        JSONObject jsonObjectWithPoints = JSON.parseObject(pointJson);
        JSONArray jsonArrayPoint = jsonObjectWithPoints.getJSONArray(KEY_POINT);
        Iterator<Object> iterator = jsonArrayPoint.iterator();
        /*
          只保留 C3、C4、C4+ 点
         */
        while (iterator.hasNext()) {
            JSONObject jsonObjectPoint = (JSONObject) iterator.next();
            // Null array elements are not tested and so stay in the array.
            if (jsonObjectPoint != null) {
                // These literals are the same strings as the C3, C4 and C4_PLUS constants; any
                // other name, including every T point, is removed in place.
                if (!Arrays.asList("C3", "C4", "C4+").contains(jsonObjectPoint.getString(KEY_POINT))) {
                    iterator.remove();
                }
            }
        }

        jsonObjectWithPoints.put(KEY_POINT, jsonArrayPoint);
        pointJson = jsonObjectWithPoints.toJSONString();

        return pointJson;
    }

}
