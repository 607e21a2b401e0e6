/*
 * Checks the IoTSDKApiV2 facade of APIManager against the device: the identity getters, the three
 * report forms and the payment signing calls. The SDK and device start in the first setUp only and
 * are kept in a static field, so state a test leaves on the device, such as a changed itemId or
 * the recorded reports, carries into later tests. setUp resets paymentSignCode before each test,
 * so only the error test sees a failing sign.
 */
package com.alipay.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.iot.device.IoTDevice;
import com.alipay.iot.sdk.apiv2.IoTSDKApiV2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * The device's identity, reports and payment signing through getIoTSDKApiV2(), on the general
 * binder. The SDK starts once for the class.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiV2Test {
    private static IoTDevice device;
    private final IoTSDKApiV2 api = APIManager.getInstance().getIoTSDKApiV2();

    @Before
    public void setUp() throws Exception {
        if (device == null) {
            device = SdkRun.startOnDevice("isv-apiv2");
        }
        // Undoes the failing sign code that deviceErrorGivesTheErrorJson sets, whatever order the
        // tests run in.
        device.paymentSignCode = 0;
    }

    @Test
    public void identityIsTheDevices() {
        // Changed after the SDK started, and getItemId must return it, so each getter is expected
        // to read through to the device.
        device.itemId = "ITEM-CHANGED";
        assertEquals(Arrays.asList(device.deviceId, device.deviceSn, device.apdidToken, 1, device.supplierId,
                        device.productKey, "ITEM-CHANGED", device.ioTSDKVersion, device.iotDid),
                Arrays.asList(api.getDeviceId(), api.getDeviceSn(), api.getApdidToken(), api.getDeviceStatus(),
                        api.getSupplierId(), api.getProductKey(), api.getItemId(), api.getIoTSDKVersion(),
                        api.getIotDid()));
    }

    @Test
    public void reportsReachTheDevice() {
        Map<String, String> data = Collections.singletonMap("temperature", "41");
        // The device records each report form under its own name: the map form as reportKeyValue
        // and the string form as report. The expected list also fixes the order in which the three
        // calls arrived.
        assertTrue(api.report("status", "u-1", data));
        assertTrue(api.report("log", "u-2", "started"));
        assertTrue(api.reportTransactionData("1.00", "SUCCESS", device.deviceId, "T-9"));

        assertEquals(Arrays.asList(Arrays.asList("reportKeyValue", "status", "u-1", data),
                Arrays.asList("report", "log", "u-2", "started"),
                Arrays.asList("reportTransactionData", "1.00", "SUCCESS", device.deviceId, "T-9")), device.reports);
    }

    @Test
    public void everySignFormIsSignedWithItsMode() {
        // Each API call is compared with device.sign given the same input and a mode number. The
        // form with an amount and the form without one use different modes, and the delegated form
        // uses the same modes as the QR code form.
        assertEquals(Arrays.asList(device.sign("qr", "0.01", 1), device.sign("qr", "", 5),
                        device.sign("face", "0.02", 2), device.sign("face", "", 6),
                        device.sign("deleg", "0.03", 1), device.sign("deleg", "", 5),
                        device.sign("agree", "0.04", 4), device.sign("agree", "", 8),
                        device.sign("recv", "0.05", 3), device.sign("recv", "", 7)),
                Arrays.asList(api.signWithPaymentQrcode("qr", "0.01"), api.signWithPaymentQrcode("qr"),
                        api.signWithFaceToken("face", "0.02"), api.signWithFaceToken("face"),
                        api.signWithDelegated("deleg", "0.03"), api.signWithDelegated("deleg"),
                        api.signWithDelegatedByAgreement("agree", "0.04"), api.signWithDelegatedByAgreement("agree"),
                        api.signWithReceivableQrcode("recv", "0.05"), api.signWithReceivableQrcode("recv")));
    }

    @Test
    public void deviceErrorGivesTheErrorJson() throws Exception {
        // A nonzero device result makes signWithFaceToken return a JSON error object instead of a
        // signature. Its errcode is that result as a string, and it also carries the apdid token
        // and the device id.
        device.paymentSignCode = -7;
        JSONObject error = new JSONObject(api.signWithFaceToken("face", "0.02"));

        assertEquals(Arrays.asList("IOT", "-7", device.apdidToken, device.deviceId),
                Arrays.asList(error.getString("terminalType"), error.getString("errcode"),
                        error.getString("apdidToken"), error.getString("biztid")));
        // ts must be a current millisecond timestamp, within a minute of the test's clock.
        assertTrue(Math.abs(System.currentTimeMillis() - error.getLong("ts")) < 60_000);
    }
}
