// Stand-in of the device's offline payment service behind the IPC topics of the offline QR code
// (alipay_offlinepay_*) and of the Hema POS (hema_pos_offlinepay_pay,
// hema_pos_offlinePay_queryPayResult). Requests and replies are OfflinePay.OfflinePayReq and
// OfflinePayRsp. A pay code is signed from the order under the bind result that init kept, and a
// pay result ({"payCode": ...}) is answered with that order's outTradeNo. A POS pay
// ({"outTradeNo", "amount" in yuan}) is paid from the payer's balance and kept for its queries.
package com.alipay.iot.device;

import com.alipay.iot.service.proto.OfflinePay;
import com.google.protobuf.ByteString;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OfflinePayService {
    static final Charset GB2312 = Charset.forName("GB2312");

    /**
     * What init was given; null until then, and no pay code is made without it.
     */
    public volatile String bindResult;
    /**
     * The payer's balance in yuan: a POS pay succeeds when it covers the order's amount, and takes
     * it.
     */
    public volatile BigDecimal payerBalance = new BigDecimal("100.00");

    /**
     * The orders a pay code was made for, by pay code.
     */
    private final Map<String, JSONObject> payCodes = new ConcurrentHashMap<>();
    /**
     * The POS's reply to each pay, by outTradeNo.
     */
    private final Map<String, String> posPays = new ConcurrentHashMap<>();

    void handleTopics() {
        IoTDeviceIpc.handle("alipay_offlinepay_init", request -> {
            bindResult = params(request, StandardCharsets.UTF_8);
            return reply(0, "");
        });
        IoTDeviceIpc.handle("alipay_offlinepay_generatePayCode", request -> {
            if (bindResult == null) {
                return reply(99, "");
            }
            String order = params(request, GB2312);
            String payCode = "28" + digits(bindResult, order, 16);
            payCodes.put(payCode, new JSONObject(order));
            return reply(0, payCode);
        });
        IoTDeviceIpc.handle("alipay_offlinepay_verifyPayResult", request -> {
            JSONObject order = payCodes.get(new JSONObject(params(request, StandardCharsets.UTF_8)).optString("payCode"));
            return order == null ? reply(1, "") : reply(0, order.optString("outTradeNo"));
        });
        IoTDeviceIpc.handle("hema_pos_offlinepay_pay", request -> {
            JSONObject order = new JSONObject(params(request, StandardCharsets.UTF_8));
            String outTradeNo = order.getString("outTradeNo");
            BigDecimal amount = new BigDecimal(order.getString("amount"));
            boolean paid = payerBalance.compareTo(amount) >= 0;
            if (paid) {
                payerBalance = payerBalance.subtract(amount);
            }
            String body = posBody(outTradeNo, paid ? "SUCCESS" : "FAIL");
            posPays.put(outTradeNo, body);
            return reply(0, body);
        });
        IoTDeviceIpc.handle("hema_pos_offlinePay_queryPayResult", request -> {
            String outTradeNo = new JSONObject(params(request, StandardCharsets.UTF_8)).optString("outTradeNo");
            String body = posPays.get(outTradeNo);
            return reply(0, body != null ? body : posBody(outTradeNo, "FAIL"));
        });
    }

    private static String posBody(String outTradeNo, String resultCode) throws Exception {
        return new JSONObject().put("outTradeNo", outTradeNo).put("resultcode", resultCode).toString();
    }

    static String params(byte[] request, Charset charset) throws Exception {
        return OfflinePay.OfflinePayReq.parseFrom(request).getParams().toString(charset);
    }

    static byte[] reply(int rvCode, String result) {
        return OfflinePay.OfflinePayRsp.newBuilder().setRvCode(rvCode)
                .setResult(ByteString.copyFromUtf8(result)).build().toByteArray();
    }

    /**
     * count decimal digits of the HMAC-SHA256 of data under key.
     */
    static String digits(String key, String data, int count) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder digits = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            digits.append((b & 0xFF) % 10);
        }
        return digits.substring(0, count);
    }
}
