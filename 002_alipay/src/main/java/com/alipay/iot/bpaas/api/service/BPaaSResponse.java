/*
 * Carries the outcome of a BPaaS call between processes as a Parcelable: a numeric code, a string
 * sub-code with its message, a result Bundle and an extension map holding entries such as the
 * trace id. The first constructor derives the message from the sub-code through a fixed lookup
 * table, and the second takes the caller's message as given. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, and CREATOR uses that constructor to
 * rebuild the object on the receiving side.
 */
package com.alipay.iot.bpaas.api.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class BPaaSResponse implements Parcelable {

    public static final int RESULT_CODE_SUCCESS = 1000; // 成功
    public static final int RESULT_CODE_FAIL = 1001; // 失败
    public static final int RESULT_CODE_INPROCESS = 1002; // 处理中

    /**
     * LocalService.onResult and onEvent return these: 200 when no matching callback threw, and 300
     * if at least one did.
     */
    public static final int OK_SUCCESS = 200; // 正常返回
    public static final int REMOTE_EXCEPTION = 300; // 消息处理异常

    public static final String ECODE_SUCCESS = "E00000"; // 成功
    public static final String ECODE_SYSTEM_ERROR = "E69001"; // 内部错误
    public static final String ECODE_NET_ERROR = "E69002"; // 网络异常
    public static final String ECODE_PARAMS_ERROR = "E69003"; // 入参错误
    public static final String ECODE_SERVICE_NOT_FINISH = "E69004"; // 上个服务未结束，请稍后再调
    public static final String ECODE_LOCAL_SERVICE_ERROR = "E69005"; // 本地服务调用异常
    public static final String ECODE_INIT_ERROR_OTHER = "E69006"; // 尚未初始化成功，不能发起其他请求
    public static final String ECODE_INIT_ERROR_TIMEOUT = "E69007"; // 初始化超时
    public static final String ECODE_SERVICE_NULL = "E69008"; // 当前环境找不到该服务
    public static final String ECODE_NOT_INIT = "E69009"; // 尚未初始化成功
    public static final String ECODE_NOT_CONNECT = "E69010"; // 没有连接上BPaaS框架服务
    public static final String ECODE_SERVICE_SEND_LARGE_DATA = "E69011"; // 传输的数据过大
    public static final String ECODE_CALL_SERVICE_SYSTEM_ERROR = "E69012";  // 底层具体错误
    public static final String ECODE_SERVICE_CALL_DISCONNECTED = "E69013";  // 连接断开，请重试
    public static final String ECODE_SERVICE_CONNECTED_FAIL = "E69014";     //连接失败，请重试
    public static final String ECODE_BPAAS_SERVICE_NOT_EXIST = "E69015";     //当前BPaaS服务不存在
    public static final String ECODE_BPAAS_STOP_WITHOUT_REQUEST = "E69016";  //服务关闭时找不到当前请求
    public static final String ECODE_BPAAS_SERVICE_ERROR = "E69017";     //启动框架服务时异常

    public static final String ECODE_REMOTE_VIEW_ERROR = "E70000";  // RemoteView异常

    /**
     * Key names for entries in the extension map and the result Bundle. Nothing in this class
     * reads them.
     */
    public static final String KEY_EXT_RPC_ERROR_CODE = "rpcErrorCode"; // 扩展键 - rpc错误码

    public static final String KEY_RESULT_RESULT = "result"; // 具体的业务数据

    public static final String KEY_EXT_TRACE_ID = "traceId"; // 扩展键 - traceId



    /**
     * Static table read only by getMessage, built with double-brace initialization as an anonymous
     * HashMap subclass. ECODE_SUCCESS, ECODE_INIT_ERROR_OTHER, ECODE_INIT_ERROR_TIMEOUT and
     * ECODE_CALL_SERVICE_SYSTEM_ERROR have no entry, so their message is only the bracketed code.
     */
    private static Map<String, String> subCodeMessages = new HashMap<String, String>() {
        {
            put(ECODE_SYSTEM_ERROR, "系统异常");
            put(ECODE_PARAMS_ERROR, "入参错误");
            put(ECODE_SERVICE_NOT_FINISH, "上个服务未结束，请稍后再调");
            put(ECODE_NET_ERROR, "网络异常");
            put(ECODE_LOCAL_SERVICE_ERROR, "本地服务调用异常");
            put(ECODE_SERVICE_NULL, "服务调不通，检查BPaaS服务是否存在");
            put(ECODE_NOT_INIT, "未初始化成功，请先初始化");
            put(ECODE_NOT_CONNECT, "服务未连接");
            put(ECODE_SERVICE_SEND_LARGE_DATA, "请求传输数据过大");
            put(ECODE_SERVICE_CALL_DISCONNECTED, "服务连接断开");
            put(ECODE_SERVICE_CONNECTED_FAIL, "服务连接失败");
            put(ECODE_BPAAS_SERVICE_NOT_EXIST, "当前设备不支持BPaaS服务");
            put(ECODE_BPAAS_STOP_WITHOUT_REQUEST, "关闭服务时找不到当前任务");
            put(ECODE_REMOTE_VIEW_ERROR, "RemoteView异常");
            put(ECODE_BPAAS_SERVICE_ERROR, "启动BPaaS服务失败，请稍后再试");
        }
    };


    /**
     * 返回码
     */
    private int mCode;

    /**
     * 子返回吗
     */
    private String mSubCode;

    /**
     * 子返回描述
     */
    private String mSubMsg;

    /**
     * 返回结果
     */
    private Bundle mResult;

    /**
     * 扩展信息，traceId等
     */
    private final Map<String, Object> mExtInfo = new HashMap<String, Object>();

    /**
     * The message comes from getMessage(subCode). The entries of extInfo are copied into this
     * object's own map, so later changes to the caller's map do not show here. A null or empty map
     * is skipped.
     */
    public BPaaSResponse(int code, String subCode, Bundle result, Map<String, Object> extInfo) {
        this.mCode = code;
        this.mSubCode = subCode;
        this.mSubMsg = getMessage(subCode);
        this.mResult = result;
        if (null != extInfo && !extInfo.isEmpty()) {
            this.mExtInfo.putAll(extInfo);
        }
    }

    /**
     * Stores message exactly as given, with no table lookup and no appended code, so it may be
     * null.
     */
    public BPaaSResponse(int code, String subCode, String message, Bundle result, Map<String, Object> extInfo) {
        this.mCode = code;
        this.mSubCode = subCode;
        this.mSubMsg = message;
        this.mResult = result;
        if (null != extInfo && !extInfo.isEmpty()) {
            this.mExtInfo.putAll(extInfo);
        }
    }

    /**
     * Reads in exactly the order that writeToParcel writes: an int, the sub-code, the message, the
     * Bundle and then the map. readMap fills the final mExtInfo in place, using this class's
     * loader for the values.
     */
    protected BPaaSResponse(Parcel in) {
        this.mCode = in.readInt();
        this.mSubCode = in.readString();
        this.mSubMsg = in.readString();
        this.mResult = in.readBundle();
        in.readMap(mExtInfo, BPaaSResponse.class.getClassLoader());
    }

    /**
     * This order defines the wire format. Any change must be matched in the Parcel constructor, or
     * every field after the change will be misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCode);
        dest.writeString(mSubCode);
        dest.writeString(mSubMsg);
        dest.writeBundle(mResult);
        dest.writeMap(mExtInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by name when unparceling, so it must stay public, static and named
     * CREATOR.
     */
    public static final Parcelable.Creator<BPaaSResponse> CREATOR = new Parcelable.Creator<BPaaSResponse>() {
        @Override
        public BPaaSResponse createFromParcel(Parcel in) {
            return new BPaaSResponse(in);
        }

        @Override
        public BPaaSResponse[] newArray(int size) {
            return new BPaaSResponse[size];
        }
    };

    public int getCode() {
        return mCode;
    }

    /**
     * @return 错误码
     */
    public String getSubCode() {
        return mSubCode;
    }

    /**
     * @return 错误描述
     */
    public String getSubMsg() {
        return mSubMsg;
    }

    /**
     * @return 返回结果
     */
    public Bundle getResult() {
        return mResult;
    }

    /**
     * @return 扩展信息
     */
    @Deprecated
    public Map<String, Object> getmExtInfo() {
        // Returns the live internal map, so changes the caller makes alter this response. It is
        // identical to getExtInfo.
        return mExtInfo;
    }

    public Map<String, Object> getExtInfo() {
        return mExtInfo;
    }


    /**
     * Builds "message(code)". "E69003" gives "入参错误(E69003)". An unknown "X1" gives "(X1)". A null
     * code is not found by HashMap.get, so it gives "(null)".
     */
    private String getMessage(String code) {
        String msg = subCodeMessages.get(code);
        if (msg == null) {
            msg = "";
        }
        StringBuilder result = new StringBuilder(msg).append("(").append(code).append(")");
        return result.toString();
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BPaaSResponse{");
        sb.append("code=").append(mCode);
        sb.append(", subCode='").append(mSubCode).append('\'');
        sb.append(", subMsg='").append(mSubMsg).append('\'');
        sb.append(", mResult='").append(mResult).append('\'');
        sb.append(", extInfo=").append(mExtInfo);
        sb.append('}');
        return sb.toString();
    }

}
