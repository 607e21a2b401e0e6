/*
 * Checks the SDK's three offline payment flows (QR pay codes, hemaPos payments, and double-offline
 * order and receipt codes) against a device started once for the class by SdkRun.startOnDevice.
 * Each result is traced back to the order that produced it. Empty or null input must be refused
 * with no offlinepay call reaching the device IPC, which payCalls counts across the rpcCall and
 * nanoIpcCall logs.
 */
package com.alipay.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import com.alipay.iot.device.IoTDevice;
import com.alipay.iot.device.IoTDeviceIpc;
import com.alipay.iot.sdk.newofflinepay.ErrorCode;
import com.alipay.iot.sdk.newofflinepay.InitInfo;
import com.alipay.iot.sdk.newofflinepay.NewOfflinePayAPI;
import com.alipay.iot.sdk.newofflinepay.OrderInfo;
import com.alipay.iot.sdk.offlinepay.GeneratePayCodeResult;
import com.alipay.iot.sdk.offlinepay.HemaPosOfflinePayStatus;
import com.alipay.iot.sdk.offlinepay.OfflinePayAPI;
import com.alipay.iot.sdk.offlinepay.OfflinePayStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * The three kinds of offline payment over the device's IPC, on the stand-in device. The SDK starts
 * once for the class.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePayTest {
    /**
     * Static and null-checked in startOnce, so the device is started by the first test only and
     * shared by the rest.
     */
    private static IoTDevice device;
    private final OfflinePayAPI offline = APIManager.getInstance().getOfflinePayAPI();
    private final NewOfflinePayAPI doubleOffline = APIManager.getInstance().getNewOfflinePayAPI();

    @Before
    public void startOnce() throws Exception {
        if (device == null) {
            device = SdkRun.startOnDevice("isv-offline");
        }
    }

    @Test
    public void offlineQrCodeTracesEachPayBackToItsOrder() {
        assertEquals(OfflinePayStatus.RV_SUCCESS, offline.initOfflineCode("{\"deviceBind\":\"bound\"}"));
        // Two pay codes for different outTradeNo values must differ, and verifying each returns
        // its own order number.
        GeneratePayCodeResult first = offline.generatePayCode("{\"outTradeNo\":\"QR-1\",\"subject\":\"午餐\"}");
        GeneratePayCodeResult second = offline.generatePayCode("{\"outTradeNo\":\"QR-2\",\"subject\":\"午餐\"}");

        assertEquals(OfflinePayStatus.RV_SUCCESS, second.status);
        assertNotEquals(first.result, second.result);
        assertEquals("QR-1", offline.verifyPayResult("{\"payCode\":\"" + first.result + "\"}").outTradeNo);
        assertEquals("QR-2", offline.verifyPayResult("{\"payCode\":\"" + second.result + "\"}").outTradeNo);
    }

    @Test
    public void hemaPosPaysFromTheBalanceAndAQueryFindsThePay() {
        // The balance covers one 6.00 payment. The first succeeds, leaving 4.00, and the second
        // fails, so only POS-1 can be found later.
        device.offlinePay.payerBalance = new BigDecimal("10.00");

        assertEquals(HemaPosOfflinePayStatus.RV_SUCCESS,
                offline.hemaPosOfflinePay("{\"outTradeNo\":\"POS-1\",\"amount\":\"6.00\"}").status);
        assertEquals(HemaPosOfflinePayStatus.RV_FAILED,
                offline.hemaPosOfflinePay("{\"outTradeNo\":\"POS-2\",\"amount\":\"6.00\"}").status);
        assertEquals(HemaPosOfflinePayStatus.RV_SUCCESS, offline.hemaPosOfflineQueryPayResult("POS-1").status);
        // The two-argument query returns result text that names the order.
        assertTrue(offline.hemaPosOfflineQueryPayResult("POS-1", false).result.contains("POS-1"));
        assertEquals(HemaPosOfflinePayStatus.RV_FAILED, offline.hemaPosOfflineQueryPayResult("POS-2").status);
        // An order that was never paid fails the query in the same way as the refused POS-2.
        assertEquals(HemaPosOfflinePayStatus.RV_FAILED, offline.hemaPosOfflineQueryPayResult("POS-UNKNOWN").status);
    }

    @Test
    public void doubleOfflinePayVerifiesEachReceiptAgainstItsOrder() throws Exception {
        InitInfo init = new InitInfo();
        init.pid = "2088000000000001";
        // Both pid and dataPath are set; the empty InitInfo below is refused with RV_WRONG_PARAM.
        init.dataPath = "offlinepay-data";
        assertEquals(ErrorCode.RV_SUCCESS, doubleOffline.init(init).errorcode);
        OrderInfo first = order("D-1");
        OrderInfo second = order("D-2");
        // The device derives a receipt code from each generated order code, and the receipt code
        // is then verified against the order.
        String firstReceipt = device.doubleOfflinePay.receiptCode(doubleOffline.genOrderCode(first).orderCode);
        String secondReceipt = device.doubleOfflinePay.receiptCode(doubleOffline.genOrderCode(second).orderCode);

        assertEquals(ErrorCode.RV_SUCCESS, doubleOffline.verifyReceiptCode(firstReceipt, first).errorcode);
        assertEquals(secondReceipt, doubleOffline.verifyReceiptCode(secondReceipt, second).receiptCodeStr);
        // A receipt checked against the wrong order gives RV_WRONG_PARAM, and parseOutTradeNo
        // recovers each receipt's own order number.
        assertEquals(ErrorCode.RV_WRONG_PARAM, doubleOffline.verifyReceiptCode(secondReceipt, first).errorcode);
        assertEquals("D-1", doubleOffline.parseOutTradeNo(firstReceipt).outTradeNo);
        assertEquals("D-2", doubleOffline.parseOutTradeNo(secondReceipt).outTradeNo);
    }

    @Test
    public void emptyOrNullInputIsRefusedWithoutACall() {
        // The count taken first lets the final equality show that no refused input produced an
        // offlinepay call.
        long calls = payCalls();
        OrderInfo noBuyer = order("D-3");
        // A null buyerId makes genOrderCode refuse the otherwise complete order.
        noBuyer.buyerId = null;

        assertEquals(Arrays.asList(OfflinePayStatus.RV_INVALID_PARAMS, OfflinePayStatus.RV_INVALID_PARAMS,
                        OfflinePayStatus.RV_INVALID_PARAMS),
                Arrays.asList(offline.initOfflineCode(""), offline.generatePayCode(null).status,
                        offline.verifyPayResult("").status));
        assertEquals(Arrays.asList(ErrorCode.RV_WRONG_PARAM, ErrorCode.RV_WRONG_PARAM, ErrorCode.RV_WRONG_PARAM,
                        ErrorCode.RV_WRONG_PARAM),
                Arrays.asList(doubleOffline.init(new InitInfo()).errorcode, doubleOffline.genOrderCode(noBuyer).errorcode,
                        doubleOffline.verifyReceiptCode(null, order("D-3")).errorcode,
                        doubleOffline.parseOutTradeNo(null).errorcode));
        assertEquals(calls, payCalls());
    }

    private static long payCalls() {
        // A call counts when its first recorded argument mentions offlinepay; the two logs are
        // joined before filtering.
        return Stream.concat(IoTDeviceIpc.calls("rpcCall").stream(), IoTDeviceIpc.calls("nanoIpcCall").stream())
                .filter(call -> call.get(0).toString().contains("offlinepay")).count();
    }

    /**
     * Builds a complete order with a fixed brief, amount 12.50 and buyer, varied only by order
     * number.
     */
    private static OrderInfo order(String orderNumber) {
        OrderInfo order = new OrderInfo();
        order.orderNumber = orderNumber;
        order.brief = "午餐";
        order.amount = "12.50";
        order.buyerId = "2088000000000002";
        return order;
    }
}
