/*
 * Tests call the payment, security and utility APIs through the APIManager singleton and compare
 * each result with what the device object computes or holds: expected signatures, key pairs, a
 * clock offset and a service version. The device and SDK start once and are kept in a static
 * field. Before every test, setUp resets paymentSignCode and the service version, because
 * individual tests change these fields on the shared device.
 */
package com.alipay.iot.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alipay.iot.device.IoTDevice;
import com.alipay.iot.sdk.payment.PaymentAPI;
import com.alipay.iot.sdk.security.SecurityAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Payment signing, security and network time over the device's IPC. The SDK starts once for the
 * class, on one device.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentSecurityTest {
    private static IoTDevice device;
    private final APIManager manager = APIManager.getInstance();

    @Before
    public void setUp() throws Exception {
        if (device == null) {
            device = SdkRun.startOnDevice("isv-pay");
        }
        // 0 lets signing succeed; refusedSignGivesTheErrorJson sets 7 to have it refused.
        device.paymentSignCode = 0;
        // Undoes the older version that faceCallsNeedService321 sets.
        device.ioTSDKVersion = IoTDevice.SERVICE_VERSION_NAME;
    }

    @Test
    public void everySignFormSignsWithItsMode() {
        PaymentAPI pay = manager.getPaymentAPI();
        // device.sign(code, amount, mode) gives the expected value. The forms with an amount use
        // modes 1 to 4 and the forms without an amount use 5 to 8, with an empty amount.
        // signWithDelegated uses the QR-code modes 1 and 5.
        assertEquals(Arrays.asList(device.sign("qr", "1.00", 1), device.sign("qr", "", 5),
                        device.sign("face", "2.00", 2), device.sign("face", "", 6),
                        device.sign("tid", "3.00", 3), device.sign("tid", "", 7),
                        device.sign("agr", "4.00", 4), device.sign("agr", "", 8),
                        device.sign("person", "5.00", 1), device.sign("person", "", 5)),
                Arrays.asList(pay.signWithPaymentQrcode("qr", "1.00"), pay.signWithPaymentQrcode("qr"),
                        pay.signWithFaceToken("face", "2.00"), pay.signWithFaceToken("face"),
                        pay.signWithReceivableQrcode("tid", "3.00"), pay.signWithReceivableQrcode("tid"),
                        pay.signWithDelegatedByAgreement("agr", "4.00"), pay.signWithDelegatedByAgreement("agr"),
                        pay.signWithDelegated("person", "5.00"), pay.signWithDelegated("person")));
    }

    @Test
    public void refusedSignGivesTheErrorJson() throws Exception {
        // A non-zero sign code makes the device refuse, and the API returns a JSON error instead
        // of a signature.
        device.paymentSignCode = 7;
        JSONObject error = new JSONObject(manager.getPaymentAPI().signWithPaymentQrcode("qr", "1.00"));

        assertEquals("IOT", error.getString("terminalType"));
        // The error code comes back as a string: code 7 gives "7".
        assertEquals("7", error.getString("errcode"));
        assertEquals(device.apdidToken, error.getString("apdidToken"));
        assertEquals(device.deviceId, error.getString("biztid"));
    }

    @Test
    public void securitySignAndRiskResult() throws Exception {
        SecurityAPI security = manager.getSecurityApi();
        Signature verify = Signature.getInstance("SHA256withECDSA");
        verify.initVerify(device.security.signKey().getPublic());
        verify.update("order=42".getBytes(StandardCharsets.UTF_8));
        // securitySign returns a Base64 SHA256withECDSA signature over the UTF-8 bytes, without
        // line breaks, checked here against the public half of the device's signKey.
        assertTrue(verify.verify(Base64.decode(security.securitySign("order=42"), Base64.NO_WRAP)));
        // Empty input gives null and not a signature.
        assertNull(security.securitySign(""));

        Map<String, String> props = new HashMap<>();
        props.put("text", "Let's GAMBLE");
        props.put("lang", "en");
        // The edge result is a JSON object whose "hits" lists the property keys the device
        // flagged.
        JSONObject risk = new JSONObject(security.getRiskResult(SecurityAPI.UA_TEXT_DETECT, props).getEdegeRiskResult());
        assertEquals("HIGH", risk.getString("risk"));
        assertEquals("[\"text\"]", risk.getJSONArray("hits").toString());
        // With no properties there is no edge result.
        assertNull(security.getRiskResult(SecurityAPI.UA_TEXT_DETECT, new HashMap<>()).getEdegeRiskResult());
    }

    @Test
    public void faceKeyIdSignAndEncrypt() throws Exception {
        SecurityAPI security = manager.getSecurityApi();
        byte[] face = "face-feature".getBytes(StandardCharsets.UTF_8);
        assertEquals(device.security.faceKeyId(), security.getFaceKID());

        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(device.security.faceKey().getPublic());
        verify.update(face);
        assertTrue(verify.verify(Base64.decode(security.faceSign(face), Base64.NO_WRAP)));

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, device.security.faceKey().getPrivate());
        // faceEncrypt is RSA with PKCS#1 padding under the face key, so the device's private half
        // recovers the input.
        assertArrayEquals(face, rsa.doFinal(Base64.decode(security.faceEncrypt(face), Base64.NO_WRAP)));

        byte[] block = new byte[5000];
        Arrays.fill(block, (byte) 7);
        byte[] sealed = security.faceBlockEncrypt(block);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, device.security.blockKey(), new GCMParameterSpec(128, sealed, 0, 12));
        // The sealed block is a 12-byte GCM nonce followed by the ciphertext and a 128-bit tag, so
        // decryption starts at offset 12 and reads length minus 12 bytes.
        assertArrayEquals(block, aes.doFinal(sealed, 12, sealed.length - 12));
    }

    @Test
    public void faceCallsNeedService321() throws Exception {
        SecurityAPI security = manager.getSecurityApi();
        // Below 3.2.1 every one of the four face calls returns null without a result.
        device.ioTSDKVersion = "3.2.0";
        assertEquals(Arrays.asList(null, null, null, null), Arrays.asList(security.getFaceKID(),
                security.faceSign(new byte[]{1}), security.faceEncrypt(new byte[]{1}),
                security.faceBlockEncrypt(new byte[]{1})));

        device.ioTSDKVersion = "3.2.1";
        assertEquals(device.security.faceKeyId(), security.getFaceKID());
    }

    @Test
    public void ntpTimeIsTheDeviceClock() {
        // 3,600,000 ms is one hour; GetNtpTime must fall between the local time before and after
        // the call, each shifted by that offset.
        device.security.clockOffset = 3_600_000;
        long before = System.currentTimeMillis();
        long time = manager.getUtilityAPI().GetNtpTime();
        assertTrue(time >= before + 3_600_000 && time <= System.currentTimeMillis() + 3_600_000);
    }
}
