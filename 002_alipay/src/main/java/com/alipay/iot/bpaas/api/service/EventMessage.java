/*
 * A Parcelable event that holds either a business message type or a system message type, plus
 * string content. build sets only the business type and buildSys sets only the system type. isSys
 * tells the two apart by whether the system type is non-empty, and toJSONString produces the text
 * form.
 */
package com.alipay.iot.bpaas.api.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EventMessage implements Parcelable {

    public static final String MESSAGE_TYPE = "messageType";
    public static final String MESSAGE_CONTENT = "messageContent";

    /**
     * 约定一个控制卡片组件显示的系统消息类型
     */
    public static final String SYS_MESSAGE_TYPE_COMP_SHOW = "SYS_MESSAGE_TYPE_COMP_SHOW";

    public String sysMessageType;
    public String messageType;
    public String content;

    /**
     * sysMessageType stays null here, so isSys() returns false for messages built this way.
     */
    public static EventMessage build(String messageType, String content) {
        EventMessage eventMessage = new EventMessage();
        eventMessage.messageType = messageType;
        eventMessage.content = content;
        return eventMessage;
    }

    /**
     * Example: LocalService.onCompShow calls buildSys(SYS_MESSAGE_TYPE_COMP_SHOW, null), and
     * isSys() is true for the result.
     */
    public static EventMessage buildSys(String sysMessageType, String content) {
        EventMessage eventMessage = new EventMessage();
        eventMessage.sysMessageType = sysMessageType;
        eventMessage.content = content;
        return eventMessage;
    }

    public EventMessage() {
    }

    public boolean isSys() {
        return !TextUtils.isEmpty(sysMessageType);
    }

    /**
     * The read order, messageType then sysMessageType then content, differs from the field order
     * above but matches writeToParcel. Both must change together.
     */
    protected EventMessage(Parcel in) {
        messageType = in.readString();
        sysMessageType = in.readString();
        content = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageType);
        dest.writeString(sysMessageType);
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventMessage> CREATOR = new Creator<EventMessage>() {
        @Override
        public EventMessage createFromParcel(Parcel in) {
            return new EventMessage(in);
        }

        @Override
        public EventMessage[] newArray(int size) {
            return new EventMessage[size];
        }
    };

    /**
     * With no messageType the raw content is returned, which may be null, so a system message
     * comes out as its content alone. Otherwise build("a","b") gives
     * {"messageType":"a","messageContent":"b"}. A null content leaves out the messageContent key,
     * because JSONObject.put with a null value removes the mapping.
     */
    public String toJSONString() {
        try {
            if(TextUtils.isEmpty(messageType)) {
                return content;
            }
            JSONObject ret = new JSONObject();
            ret.put(MESSAGE_TYPE, messageType);
            ret.put(MESSAGE_CONTENT, content);
            return ret.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("messageType=").append(messageType);
        sb.append(",sysMessageType='").append(sysMessageType);
        sb.append(",content='").append(content);
        sb.append('}');
        return sb.toString();
    }
}
