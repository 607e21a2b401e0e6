// Stand-in of the device's double offline payment service behind the IPC topics
// alipay_double_offlinepay_* (OfflinePay.OfflinePayReq and OfflinePayRsp, replies in JSON). init
// keeps the account (pid) and data path; an order code is signed from the order under the pid;
// receiptCode is the payer's part, the code its app shows for a paid order code.
package com.alipay.iot.device;

import static com.alipay.iot.device.OfflinePayService.GB2312;
import static com.alipay.iot.device.OfflinePayService.digits;
import static com.alipay.iot.device.OfflinePayService.params;
import static com.alipay.iot.device.OfflinePayService.reply;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DoubleOfflinePayService {
    private static final int ORDER_CODE_LENGTH = 18;

    /**
     * What init was given; null until then, and no order code is made without it.
     */
    public volatile String pid;
    public volatile String dataPath;

    /**
     * The order number of each order code made.
     */
    private final Map<String, String> orderNumbers = new ConcurrentHashMap<>();

    void handleTopics() {
        IoTDeviceIpc.handle("alipay_double_offlinepay_init", request -> {
            JSONObject init = new JSONObject(params(request, StandardCharsets.UTF_8));
            if (init.optString("pid").isEmpty()) {
                return reply(1, "");
            }
            pid = init.getString("pid");
            dataPath = init.optString("dataPath");
            return reply(0, "");
        });
        IoTDeviceIpc.handle("alipay_double_offlinepay_gen_order_code", request -> {
            if (pid == null) {
                return answer(99, "orderCode", "");
            }
            JSONObject order = new JSONObject(params(request, GB2312));
            String orderCode = orderCode(order);
            orderNumbers.put(orderCode, order.getString("orderNumber"));
            return answer(0, "orderCode", orderCode);
        });
        IoTDeviceIpc.handle("alipay_double_offlinepay_verify_receipt_code", request -> {
            JSONObject order = new JSONObject(params(request, GB2312));
            String codeStr = order.getString("codeStr");
            boolean valid = pid != null && codeStr.equals(receiptCode(orderCode(order)));
            return answer(valid ? 0 : 1, "receiptCodeStr", codeStr);
        });
        IoTDeviceIpc.handle("alipay_double_offlinepay_parse_out_trade_number", request -> {
            String code = params(request, GB2312);
            String orderNumber = code.length() > ORDER_CODE_LENGTH
                    ? orderNumbers.get(code.substring(0, ORDER_CODE_LENGTH)) : null;
            boolean valid = orderNumber != null && code.equals(receiptCode(code.substring(0, ORDER_CODE_LENGTH)));
            return answer(valid ? 0 : 1, "outTradeNo", valid ? orderNumber : "");
        });
    }

    /**
     * The receipt code the payer's app shows once it has paid the order of orderCode: the order
     * code and a signature of it.
     */
    public String receiptCode(String orderCode) throws Exception {
        return orderCode + digits(pid, "receipt:" + orderCode, 8);
    }

    private String orderCode(JSONObject order) throws Exception {
        String fields = order.getString("orderNumber") + "|" + order.getString("brief") + "|"
                + order.getString("amount") + "|" + order.getString("buyerId");
        return "29" + digits(pid, fields, ORDER_CODE_LENGTH - 2);
    }

    private static byte[] answer(int rvCode, String key, String value) throws Exception {
        return reply(rvCode, new JSONObject().put(key, value).put("result", rvCode == 0 ? "SUCCESS" : "FAIL").toString());
    }
}
