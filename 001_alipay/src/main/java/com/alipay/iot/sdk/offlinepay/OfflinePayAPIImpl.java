/*
 * Bridges the offline pay-code and POS payment calls to a separate service over IPC. Each method
 * turns its string argument into bytes inside an OfflinePayReq and calls a named endpoint through
 * the APIManager IPC client. It then unpacks the OfflinePayRsp return code and result bytes into a
 * result object. The pay-code methods use IpcCallWithPb and map the code with
 * OfflinePayStatus.valueOf. The POS methods use NanoIpcCallWithPb and map code and body together
 * with HemaPosOfflinePayStatus.valueOf. No state is kept between calls, and exceptions inside each
 * call are logged rather than thrown.
 */
package com.alipay.iot.sdk.offlinepay;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.log.Logger;
import com.alipay.iot.service.proto.OfflinePay;
import com.google.protobuf.ByteString;

import org.json.JSONObject;

/**
 * 支付宝离线二维码使用的接口具体实现
 */

public class OfflinePayAPIImpl implements OfflinePayAPI {

    /**
     * Tag for every message this class writes to both Logger and android.util.Log.
     */
    private static final String TAG = "OfflinePayAPI";

    /**
     * Empty: the class holds nothing to release.
     */
    @Override
    public void finallize() {
        // do nothing
    }

    /**
     * 走IPC
     * 离线二维码初始化接口
     * @param bindResult 开发者绑定设备结果
     */
    @Override
    public OfflinePayStatus initOfflineCode(String bindResult) {
        // A null or empty bind result is rejected locally with RV_INVALID_PARAMS, before any IPC
        // is attempted.
        if (TextUtils.isEmpty(bindResult)) {
            return OfflinePayStatus.RV_INVALID_PARAMS;
        }
        OfflinePay.OfflinePayRsp rspMsg;
        try {
            // The bind result travels as UTF-8 bytes in the request's params field.
            OfflinePay.OfflinePayReq reqMsg = OfflinePay.OfflinePayReq.newBuilder()
                    .setParams(ByteString.copyFrom(bindResult.getBytes("utf-8"))).build();

            // Synchronous IPC call to alipay_offlinepay_init; the reply is cast to OfflinePayRsp,
            // the class passed as the expected type.
            rspMsg = (OfflinePay.OfflinePayRsp) APIManager.getInstance().getIpcClientAPI()
                    .IpcCallWithPb("alipay_offlinepay_init", reqMsg,
                            OfflinePay.OfflinePayRsp.class);
            if (rspMsg != null) {
                int err = rspMsg.getRvCode();
                Logger.d(TAG, "OfflinePayStatus:" + err);
                // Only the numeric return code matters for init; any result bytes in the reply are
                // ignored.
                return OfflinePayStatus.valueOf(err);
            } else {
                Logger.e(TAG, "rspMsg is null");
            }

        } catch (Throwable t) {
            Logger.e(TAG, t.getMessage());
        }
        // Reached when the reply is null or anything in the try throws, such as an encoding error
        // or a failed cast.
        return OfflinePayStatus.RV_UNKNOWN;

    }

    /**
     * 走IPC
     * 生成离线二维码接口
     * @param orderParamsJson 订单信息
     */
    @Override
    public GeneratePayCodeResult generatePayCode(String orderParamsJson) {
        // The constructor presets status to RV_UNKNOWN, so a null reply or an exception returns
        // that status with a null code string.
        GeneratePayCodeResult result = new GeneratePayCodeResult();
        if (TextUtils.isEmpty(orderParamsJson)) {
            result.status = OfflinePayStatus.RV_INVALID_PARAMS;
            return result;
        }
        OfflinePay.OfflinePayRsp rspMsg;
        try {
            // The order JSON is encoded as GB2312 here, while the other methods use UTF-8 and the
            // reply below is decoded as UTF-8.
            OfflinePay.OfflinePayReq reqMsg = OfflinePay.OfflinePayReq.newBuilder()
                    .setParams(ByteString.copyFrom(orderParamsJson.getBytes("GB2312"))).build();
            Logger.d(TAG, "generatePayCode");
            rspMsg = (OfflinePay.OfflinePayRsp) APIManager.getInstance().getIpcClientAPI()
                    .IpcCallWithPb("alipay_offlinepay_generatePayCode", reqMsg,
                            OfflinePay.OfflinePayRsp.class);
            if (rspMsg != null) {
                int err = rspMsg.getRvCode();
                Logger.d(TAG, "OfflinePayStatus:" + err);
                result.status = OfflinePayStatus.valueOf(err);
                // The reply bytes are decoded as UTF-8 and trimmed of surrounding whitespace
                // before being returned as the pay code.
                String response = rspMsg.getResult() == null ? null : rspMsg.getResult().toStringUtf8();
                if (response != null) {
                    result.result = response.trim();
                }
            } else {
                Logger.e(TAG, "rspMsg is null");
            }
        } catch (Throwable t) {
            Logger.e(TAG, t.getMessage());
        }
        return result;
    }

    /**
     * 走IPC
     * 验证用户支付结果接口
     * @param verifyParamsJson 客户端传入的待验证支付内容
     */
    @Override
    public VerifyResult verifyPayResult(String verifyParamsJson) {
        // VerifyResult has no constructor, so if the reply is null or the call throws, both status
        // and outTradeNo stay null.
        VerifyResult vr = new VerifyResult();
        if (TextUtils.isEmpty(verifyParamsJson)) {
            vr.status = OfflinePayStatus.RV_INVALID_PARAMS;
            return vr;
        }
        OfflinePay.OfflinePayRsp rspMsg;
        try {
            OfflinePay.OfflinePayReq reqMsg = OfflinePay.OfflinePayReq.newBuilder()
                    .setParams(ByteString.copyFrom(verifyParamsJson.getBytes("UTF-8"))).build();
            rspMsg = (OfflinePay.OfflinePayRsp) APIManager.getInstance().getIpcClientAPI()
                    .IpcCallWithPb("alipay_offlinepay_verifyPayResult", reqMsg,
                            OfflinePay.OfflinePayRsp.class);
            if (rspMsg != null) {
                int err = rspMsg.getRvCode();
                Logger.d(TAG, "OfflinePayStatus:" + err);
                vr.status = OfflinePayStatus.valueOf(err);
                // For verification the reply's result bytes carry the order number, decoded as
                // UTF-8 and trimmed into outTradeNo.
                String outTradeNo = rspMsg.getResult() == null ? null : rspMsg.getResult().toStringUtf8();
                if (outTradeNo != null) {
                    vr.outTradeNo = outTradeNo.trim();
                }
            } else {
                Logger.e(TAG, "rspMsg is null");
            }
        } catch (Throwable t) {
            Logger.e(TAG, t.getMessage());
        }
        return vr;
    }

    /**
     * 走IPC
     * POS业务接口
     * 调用POS交易
     * @param requestParamsJson 客户端传入的POS请求
     */
    @Override
    public HemaPosOfflinePayResult hemaPosOfflinePay(String requestParamsJson) {
        // Status is preset to RV_UNKNOWN because HemaPosOfflinePayResult sets no default; callers
        // see it on a null reply or an exception.
        HemaPosOfflinePayResult result = new HemaPosOfflinePayResult();
        result.status = HemaPosOfflinePayStatus.RV_UNKNOWN;
        OfflinePay.OfflinePayRsp rspMsg;
        try {
            // There is no empty check here: a null request string throws inside the try, gets
            // logged, and the RV_UNKNOWN preset is returned.
            OfflinePay.OfflinePayReq reqMsg = OfflinePay.OfflinePayReq.newBuilder()
                    .setParams(ByteString.copyFrom(requestParamsJson.getBytes("UTF-8"))).build();
            Logger.d(TAG, "hemaPosOfflinePay:" + requestParamsJson);
            Log.d(TAG, "hemaPosOfflinePay:" + requestParamsJson);
            // POS calls go through NanoIpcCallWithPb to hema_pos_offlinepay_pay, passing an extra
            // argument of 30000 that the pay-code calls do not pass.
            rspMsg = (OfflinePay.OfflinePayRsp) APIManager.getInstance().getIpcClientAPI()
                    .NanoIpcCallWithPb("hema_pos_offlinepay_pay", reqMsg,
                            OfflinePay.OfflinePayRsp.class, 30000);
            if (rspMsg != null) {
                int err = rspMsg.getRvCode();
                Logger.d(TAG, "OfflinePayStatus:" + err);
                String response = rspMsg.getResult() == null ? null : rspMsg.getResult().toStringUtf8();
                // The status uses both the return code and the untrimmed body: code 0 with
                // {"resultcode":"SUCCESS"} gives RV_SUCCESS, and code 10 gives RV_FAILED whatever
                // the body is.
                result.status = HemaPosOfflinePayStatus.valueOf(err, response);
                if (response != null) {
                    result.result = response.trim();
                }
            } else {
                Logger.e(TAG, "rspMsg is null");
            }
        } catch (Throwable t) {
            Logger.e(TAG, t.getMessage());
        }
        // Status and body are joined with no separator, for example RV_SUCCESS{...}, and written
        // to both logs.
        Logger.d(TAG, "hemaPosOfflinePay result:" + result.status + result.result);
        Log.d(TAG, "hemaPosOfflinePay result:" + result.status + result.result);
        return result;
    }

    /**
     * 走IPC
     * POS业务接口
     * 查询POS下单交易结果
     * @param outTradeNo 客户端传入的查询POS交易请求
     */
    @Override
    public HemaPosOfflinePayResult hemaPosOfflineQueryPayResult(String outTradeNo) {
        HemaPosOfflinePayResult result = new HemaPosOfflinePayResult();
        result.status = HemaPosOfflinePayStatus.RV_UNKNOWN;
        OfflinePay.OfflinePayRsp rspMsg;
        try {
            // This overload always asks to block, building the same
            // {"outTradeNo":...,"isBlock":true} request as the two-argument form called with true.
            boolean isBlock = true;
            JSONObject req = new JSONObject();
            req.put("outTradeNo", outTradeNo);
            req.put("isBlock", isBlock);
            String requestParamsJson = req.toString();
            OfflinePay.OfflinePayReq reqMsg = OfflinePay.OfflinePayReq.newBuilder()
                    .setParams(ByteString.copyFrom(requestParamsJson.getBytes("UTF-8"))).build();
            Logger.d(TAG, "hemaPosOfflineQueryPayResult:" + requestParamsJson);
            Log.d(TAG, "hemaPosOfflineQueryPayResult:" + requestParamsJson);
            // Both query overloads call hema_pos_offlinePay_queryPayResult; only the isBlock flag
            // differs between them.
            rspMsg = (OfflinePay.OfflinePayRsp) APIManager.getInstance().getIpcClientAPI()
                    .NanoIpcCallWithPb("hema_pos_offlinePay_queryPayResult", reqMsg,
                            OfflinePay.OfflinePayRsp.class, 30000);
            if (rspMsg != null) {
                int err = rspMsg.getRvCode();
                Logger.d(TAG, "OfflinePayStatus:" + err);
                String response = rspMsg.getResult() == null ? null : rspMsg.getResult().toStringUtf8();
                result.status = HemaPosOfflinePayStatus.valueOf(err, response);
                if (response != null) {
                    result.result = response.trim();
                }
            } else {
                Logger.e(TAG, "rspMsg is null");
            }
        } catch (Throwable t) {
            Logger.e(TAG, t.getMessage());
        }
        Logger.d(TAG, "hemaPosOfflineQueryPayResult result:" + result.status + result.result);
        Log.d(TAG, "hemaPosOfflineQueryPayResult result:" + result.status + result.result);
        return result;
    }

    /**
     * 走IPC
     * POS业务接口
     * 查询POS下单交易结果,是否阻塞等待POS回调
     * @param outTradeNo 客户端传入的查询POS交易请求
     * @param isBlock 是否阻塞等待POS回调
     */
    @Override
    public HemaPosOfflinePayResult hemaPosOfflineQueryPayResult(String outTradeNo, boolean isBlock) {
        HemaPosOfflinePayResult result = new HemaPosOfflinePayResult();
        result.status = HemaPosOfflinePayStatus.RV_UNKNOWN;
        OfflinePay.OfflinePayRsp rspMsg;
        try {
            // outTradeNo and the caller's isBlock flag are packed into one JSON object, which
            // becomes the UTF-8 params of the request.
            JSONObject req = new JSONObject();
            req.put("outTradeNo", outTradeNo);
            req.put("isBlock", isBlock);
            String requestParamsJson = req.toString();
            OfflinePay.OfflinePayReq reqMsg = OfflinePay.OfflinePayReq.newBuilder()
                    .setParams(ByteString.copyFrom(requestParamsJson.getBytes("UTF-8"))).build();
            Logger.d(TAG, "hemaPosOfflineQueryPayResult:" + requestParamsJson);
            Log.d(TAG, "hemaPosOfflineQueryPayResult:" + requestParamsJson);
            rspMsg = (OfflinePay.OfflinePayRsp) APIManager.getInstance().getIpcClientAPI()
                    .NanoIpcCallWithPb("hema_pos_offlinePay_queryPayResult", reqMsg,
                            OfflinePay.OfflinePayRsp.class, 30000);
            if (rspMsg != null) {
                int err = rspMsg.getRvCode();
                Logger.d(TAG, "OfflinePayStatus:" + err);
                String response = rspMsg.getResult() == null ? null : rspMsg.getResult().toStringUtf8();
                // Mapped as in hemaPosOfflinePay: the body's resultcode decides success or failure
                // only when the return code is 0.
                result.status = HemaPosOfflinePayStatus.valueOf(err, response);
                if (response != null) {
                    result.result = response.trim();
                }
            } else {
                Logger.e(TAG, "rspMsg is null");
            }
        } catch (Throwable t) {
            Logger.e(TAG, t.getMessage());
        }
        Logger.d(TAG, "hemaPosOfflineQueryPayResult result:" + result.status + result.result);
        Log.d(TAG, "hemaPosOfflineQueryPayResult result:" + result.status + result.result);
        return result;
    }

    /**
     * Empty: this class uses neither the context nor the app id, so no call has to come before the
     * API methods.
     */
    @Override
    public void initialize(Context context, String appId) {
        // do nothing
    }
}
