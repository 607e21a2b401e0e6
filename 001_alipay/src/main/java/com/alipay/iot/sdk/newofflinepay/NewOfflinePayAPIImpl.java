/*
 * Wraps four offline-payment operations as synchronous IPC calls through APIManager's IPC client.
 * Each call sends an OfflinePayReq whose params bytes carry the inputs and reads back an
 * OfflinePayRsp. Each method checks its required inputs first and returns RV_WRONG_PARAM without
 * calling when one is null. Otherwise it maps the response's rv code through ErrorCode.valueOf,
 * and three of the methods also parse a JSON result string into the result object. No method
 * throws: any Throwable is logged and the partly filled result is returned. initialize and
 * finallize do nothing, so no setup is needed first.
 */
package com.alipay.iot.sdk.newofflinepay;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.log.Logger;
import com.alipay.iot.service.proto.OfflinePay;
import com.google.protobuf.ByteString;

public class NewOfflinePayAPIImpl implements NewOfflinePayAPI
{
    private static final String TAG = "NewOfflinePayAPI";

    @Override
    public void initialize(Context context, String isvId)
    {

    }

    @Override
    public void finallize()
    {

    }

    @Override
    public InitResult init(InitInfo initObj)
    {
        InitResult result = new InitResult();
        try
        {
            JSONObject json = new JSONObject();
            // pid and dataPath are both required.
            if(null == initObj || null == initObj.pid || null == initObj.dataPath)
            {
                result.errorcode = ErrorCode.RV_WRONG_PARAM;
                return result;
            }
            json.put("pid", initObj.pid);
            json.put("dataPath", initObj.dataPath);
            // The init payload is UTF-8 encoded, while genOrderCode and verifyReceiptCode encode
            // their JSON in GB2312.
            String initparam  =  JSON.toJSONString(json);
            OfflinePay.OfflinePayReq reqMsg = OfflinePay.OfflinePayReq.newBuilder()
                    .setParams(ByteString.copyFrom(initparam.getBytes("utf-8")))
                    .build();
            // The last argument is 30*1000, the same value genOrderCode and verifyReceiptCode
            // pass, against 5*1000 for parseOutTradeNo.
            OfflinePay.OfflinePayRsp rspMsg = (OfflinePay.OfflinePayRsp) APIManager.getInstance().getIpcClientAPI().NanoIpcCallWithPb("alipay_double_offlinepay_init", reqMsg, OfflinePay.OfflinePayRsp.class, 30*1000);
            if (rspMsg != null )
            {
                int err = rspMsg.getRvCode();
                Log.e(TAG,"rspMsg errcode:"+err);
                result.errorcode = ErrorCode.valueOf(err);
            }
            else
            {
                // A null response leaves errorcode at InitResult's default.
                Log.e(TAG,"rspMsg is null");
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG,e.getMessage());
        }
        return result;
    }

    /**
     * Masking with 0xFF turns a negative byte into 0..255 before formatting, and one-digit results
     * get a leading zero. For example, {0x0A, (byte)0xFF} gives 10 → "a" → "0a" and -1 → 255 →
     * "ff", so the result is "0aff". An empty array gives "".
     */
    public static String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        String tmp = null;
        for (byte b : bytes) {
            tmp = Integer.toHexString(0xFF & b);
            if(tmp.length() == 1) {
                tmp = "0" + tmp;
            }
            sb.append(tmp);
        }
        return sb.toString();
    }

    @Override
    public GenOrderCodeResult genOrderCode(OrderInfo orderObj)
    {
        GenOrderCodeResult result = new GenOrderCodeResult();
        try
        {
            // All four order fields are required; a null in any of them skips the call.
            if(null == orderObj || null == orderObj.orderNumber || null == orderObj.brief || null == orderObj.amount || null == orderObj.buyerId )
            {
                result.errorcode = ErrorCode.RV_WRONG_PARAM;
                return result;
            }
            JSONObject json = new JSONObject();
            json.put("orderNumber", orderObj.orderNumber);
            json.put("brief", orderObj.brief);
            json.put("amount", orderObj.amount);
            json.put("buyerId", orderObj.buyerId);
            String param  =  JSON.toJSONString(json);
            // Logs the hex of brief's GB2312 bytes, the same encoding used for the payload sent
            // next.
            Log.e(TAG,"orderObj.brief"+bytes2hex(orderObj.brief.getBytes("GB2312")));
            OfflinePay.OfflinePayReq reqMsg = OfflinePay.OfflinePayReq.newBuilder()
                    .setParams(ByteString.copyFrom(param.getBytes("GB2312")))
                    .build();
            OfflinePay.OfflinePayRsp rspMsg = (OfflinePay.OfflinePayRsp) APIManager.getInstance().getIpcClientAPI().NanoIpcCallWithPb("alipay_double_offlinepay_gen_order_code",
                    reqMsg, OfflinePay.OfflinePayRsp.class, 30*1000);
            if (rspMsg != null )
            {
                int err = rspMsg.getRvCode();
                // errorcode is set before the result is parsed, so if the JSON is malformed,
                // parseObject throws into the catch and the service's code is kept.
                result.errorcode = ErrorCode.valueOf(err);
                // The result bytes are decoded as UTF-8, although the request was sent in GB2312,
                // and trimmed before parsing. getString returns null for a missing key, which
                // replaces the field's previous value.
                String resultString = rspMsg.getResult() == null ? null :rspMsg.getResult().toStringUtf8();
                if(resultString != null)
                {
                    JSONObject result_js = JSON.parseObject(resultString.trim());
                    result.orderCode = result_js.getString("orderCode");
                    result.resultMsg = result_js.getString("result");
                }
            }
            else
            {
                Logger.e(TAG,"rspMsg is null");
            }
        }
        catch (Throwable e)
        {
            Logger.e(TAG,e.getMessage());
        }
        return result;
    }

    @Override
    public VerifyResult verifyReceiptCode(String codeString, OrderInfo orderObj)
    {
        VerifyResult result = new VerifyResult();
        try
        {
            if(null == orderObj || null == orderObj.orderNumber || null == orderObj.brief
                    || null == orderObj.amount || null == orderObj.buyerId || null == codeString )
            {
                result.errorcode = ErrorCode.RV_WRONG_PARAM;
                return result;
            }
            JSONObject json = new JSONObject();
            json.put("orderNumber", orderObj.orderNumber);
            json.put("brief", orderObj.brief);
            json.put("amount", orderObj.amount);
            json.put("buyerId", orderObj.buyerId);
            // Sends the same fields as genOrderCode plus the code to check under codeStr.
            json.put("codeStr",codeString);
            String param  =  JSON.toJSONString(json);
            Log.e(TAG,"orderObj.brief"+bytes2hex(orderObj.brief.getBytes("GB2312")));
            OfflinePay.OfflinePayReq reqMsg = OfflinePay.OfflinePayReq.newBuilder()
                    .setParams(ByteString.copyFrom(param.getBytes("GB2312")))
                    .build();
            OfflinePay.OfflinePayRsp rspMsg = (OfflinePay.OfflinePayRsp) APIManager.getInstance().getIpcClientAPI().NanoIpcCallWithPb("alipay_double_offlinepay_verify_receipt_code",
                    reqMsg, OfflinePay.OfflinePayRsp.class, 30*1000);
            if (rspMsg != null )
            {
                int err = rspMsg.getRvCode();
                result.errorcode = ErrorCode.valueOf(err);
                String resultString = rspMsg.getResult() == null ? null :rspMsg.getResult().toStringUtf8();
                if(resultString != null)
                {
                    JSONObject result_js = JSON.parseObject(resultString.trim());
                    // A missing key sets these fields to null, replacing the empty strings the
                    // VerifyResult constructor set.
                    result.receiptCodeStr = result_js.getString("receiptCodeStr");
                    result.resultMsg = result_js.getString("result");
                }
                else
                {
                    Logger.e(TAG,"resultString is null");
                }
            }
            else
            {
                Logger.e(TAG,"rspMsg is null");
            }
        }
        catch (Throwable e)
        {
            Logger.e(TAG,e.getMessage());
        }
        return result;
    }

    @Override
    public ParseOutTradeNoResult parseOutTradeNo(String codeString)
    {
        ParseOutTradeNoResult result = new ParseOutTradeNoResult();
        try
        {
            if (null == codeString)
            {
                result.errorcode = ErrorCode.RV_WRONG_PARAM;
                return result;
            }
            // Sends the code string's raw GB2312 bytes, not JSON, with the shorter 5*1000 last
            // argument.
            OfflinePay.OfflinePayReq reqMsg = OfflinePay.OfflinePayReq.newBuilder()
                    .setParams(ByteString.copyFrom(codeString.getBytes("GB2312")))
                    .build();
            OfflinePay.OfflinePayRsp rspMsg = (OfflinePay.OfflinePayRsp) APIManager.getInstance().getIpcClientAPI().NanoIpcCallWithPb("alipay_double_offlinepay_parse_out_trade_number",
                    reqMsg, OfflinePay.OfflinePayRsp.class, 5*1000);
            if (rspMsg != null )
            {
                int err = rspMsg.getRvCode();
                result.errorcode = ErrorCode.valueOf(err);
                String resultString = rspMsg.getResult() == null ? null :rspMsg.getResult().toStringUtf8();
                if(resultString != null)
                {
                    JSONObject result_js = JSON.parseObject(resultString.trim());
                    result.outTradeNo = result_js.getString("outTradeNo");
                    result.resultMsg = result_js.getString("result");
                }
                else
                {
                    Logger.e(TAG,"resultString is null");
                }
            }
            else
            {
                Logger.e(TAG,"rspMsg is null");
            }
        }
        catch (Throwable e)
        {
            Logger.e(TAG,e.getMessage());
        }
        return result;
    }
}
