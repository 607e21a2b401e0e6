// Stand-in of the device's payment, security and time services on its IPC side, for the
// Robolectric host. The payment topic signs with the device's own signer (IoTDevice.sign and
// paymentSignCode, as the general binder's paymentSign does); the security topics sign and encrypt
// with keys this object holds (JDK crypto); the time topic reads the stand-in's clock.
package com.alipay.iot.device;

import android.util.Base64;

import com.alipay.iot.service.proto.PaymentSign;
import com.alipay.iot.service.proto.SecurityPB;
import com.alipay.iot.service.proto.Utility;
import com.google.protobuf.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class PaymentSecurityService {
    /**
     * How far the device's network clock is ahead of this machine's clock, in ms.
     */
    public volatile long clockOffset = 0;
    /**
     * Lower-case words that, found in any property value, make a risk result HIGH.
     */
    public final Set<String> riskyValues = ConcurrentHashMap.newKeySet();

    private final IoTDevice device;
    private KeyPair signKey;
    private KeyPair faceKey;
    private SecretKey blockKey;

    PaymentSecurityService(IoTDevice device) {
        this.device = device;
        riskyValues.add("gamble");
        riskyValues.add("fraud");
    }

    /**
     * security_ipc_sign's key: Base64 of the SHA256withECDSA signature of the param's UTF-8 bytes.
     * Each key is made at its first use.
     */
    public synchronized KeyPair signKey() {
        if (signKey == null) {
            signKey = keyPair("EC", 256);
        }
        return signKey;
    }

    /**
     * The face key: face sign is Base64 of SHA256withRSA, face encrypt Base64 of
     * RSA/ECB/PKCS1Padding.
     */
    public synchronized KeyPair faceKey() {
        if (faceKey == null) {
            faceKey = keyPair("RSA", 2048);
        }
        return faceKey;
    }

    /**
     * Face block encrypt: AES/GCM/NoPadding with a 12-byte IV, which comes first in the answer.
     */
    public synchronized SecretKey blockKey() throws Exception {
        if (blockKey == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            blockKey = generator.generateKey();
        }
        return blockKey;
    }

    /**
     * Answers the payment, security and time topics from now on.
     */
    void handleTopics() {
        IoTDeviceIpc.handle("alipay_payment_sign_passive", request -> {
            PaymentSign.PaymentSignPassiveReq req = PaymentSign.PaymentSignPassiveReq.parseFrom(request);
            int code = device.paymentSignCode;
            return PaymentSign.PaymentSignPassiveRsp.newBuilder().setRvCodeValue(code)
                    .setSignedValue(code == 0 ? device.sign(req.getCode(), req.getAmount(), req.getMode()) : "")
                    .build().toByteArray();
        });
        IoTDeviceIpc.handle("security_ipc_sign", request -> {
            String param = SecurityPB.SecuritySignReq.parseFrom(request).getParam();
            return SecurityPB.SecuritySignRsp.newBuilder()
                    .setRv(sign("SHA256withECDSA", signKey(), param.getBytes("UTF-8"))).build().toByteArray();
        });
        IoTDeviceIpc.handle("apdid_ipc_get_risk_result", request -> {
            SecurityPB.ApdidGetRiskResultReq req = SecurityPB.ApdidGetRiskResultReq.parseFrom(request);
            return SecurityPB.ApdidGetRiskResultRsp.newBuilder()
                    .setRiskResult(riskResult(req.getUaName(), req.getProperties())).build().toByteArray();
        });
        IoTDeviceIpc.handle("security_ipc_get_kid", request -> SecurityPB.SecurityGetKIdRsp.newBuilder()
                .setRv(faceKeyId()).build().toByteArray());
        IoTDeviceIpc.handle("security_ipc_face_sign", request -> {
            byte[] data = SecurityPB.SecurityEncryptReq.parseFrom(request).getParam().toByteArray();
            return SecurityPB.SecurityEncryptRsp.newBuilder()
                    .setRv(sign("SHA256withRSA", faceKey(), data)).build().toByteArray();
        });
        IoTDeviceIpc.handle("security_ipc_face_encrypt", request -> {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, faceKey().getPublic());
            byte[] data = SecurityPB.SecurityEncryptReq.parseFrom(request).getParam().toByteArray();
            return SecurityPB.SecurityEncryptRsp.newBuilder()
                    .setRv(Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP)).build().toByteArray();
        });
        IoTDeviceIpc.handle("security_ipc_face_block_encrypt", request -> {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, blockKey(), new GCMParameterSpec(128, iv));
            byte[] data = SecurityPB.SecurityEncryptBlockReq.parseFrom(request).getParam().toByteArray();
            return SecurityPB.SecurityEncryptBlockRsp.newBuilder()
                    .setRv(ByteString.copyFrom(iv).concat(ByteString.copyFrom(cipher.doFinal(data))))
                    .build().toByteArray();
        });
        IoTDeviceIpc.handle("utility_get_ntp_time", request -> Utility.UtilityGetNtpTimeResp.newBuilder()
                .setTime(System.currentTimeMillis() + clockOffset).build().toByteArray());
    }

    /**
     * The risk of the properties (a JSON object): {"ua_name":..,"risk":"HIGH"|"LOW","hits":[..]},
     * where hits are the keys whose value holds one of riskyValues, sorted.
     */
    String riskResult(String uaName, String properties) throws Exception {
        JSONObject props = new JSONObject(properties);
        Set<String> hits = new TreeSet<>();
        for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
            String key = keys.next();
            for (String risky : riskyValues) {
                if (props.optString(key).toLowerCase().contains(risky)) {
                    hits.add(key);
                }
            }
        }
        return new JSONObject().put("ua_name", uaName).put("risk", hits.isEmpty() ? "LOW" : "HIGH")
                .put("hits", new JSONArray(hits)).toString();
    }

    /**
     * The face key id: hex of the first 8 bytes of the SHA-256 of faceKey()'s public key.
     */
    public String faceKeyId() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(faceKey().getPublic().getEncoded());
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            hex.append(String.format("%02x", digest[i]));
        }
        return hex.toString();
    }

    private static String sign(String algorithm, KeyPair key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(key.getPrivate());
        signature.update(data);
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private static KeyPair keyPair(String algorithm, int size) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            generator.initialize(size);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
