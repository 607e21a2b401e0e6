package com.alipay.iot.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.alipay.iot.bpaas.api.BPaaSApi;
import com.alipay.iot.bpaas.api.BPaaSInitCallback;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.zoloz.smile.BPaaSService2;
import com.alipay.zoloz.smile.SmileHost;
import com.alipay.zoloz.smile2pay.Zoloz;
import com.alipay.zoloz.smile2pay.ZolozConfig;
import com.alipay.zoloz.smile2pay.ZolozConstants;
import com.alipay.zoloz.smile2pay.feature.FaceFeature;
import com.alipay.zoloz.smile2pay.feature.FeatureCallback;
import com.alipay.zoloz.smile2pay.feature.FeatureListInfo;
import com.alipay.zoloz.smile2pay.verify.Smile2PayResponse;
import com.alipay.zoloz.smile2pay.verify.VerifyCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app using face pay (002_alipay): it hands the merchant info over, puts a face into a face
 * database, verifies the face before the camera, prints the response and ends the flow. Then it
 * inits BPaaS and starts the host's cart with an amount, and prints the result.
 * Robolectric is the Android host, with the stand-in host app com.alipay.zoloz.smile installed on
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class FacePayExample {

    public static void main(String[] args) {
        IoTSdkExample.runOnRobolectric(FacePayExample.class);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the host app, and a shopper before its camera.
        SmileHost host = SmileHost.install(app);
        host.service.present("face-0001");

        // The app's part. The callbacks come on the SDK's threads.
        BlockingQueue<Smile2PayResponse> responses = new ArrayBlockingQueue<>(1);
        Zoloz zoloz = Zoloz.getInstance(app);
        Map<String, Object> merchantInfo = new HashMap<>();
        merchantInfo.put(ZolozConstants.KEY_MERCHANT_INFO_MERCHANT_ID, "2088000000000001");
        merchantInfo.put(ZolozConstants.KEY_MERCHANT_INFO_DEVICE_NUM, "DEVICE-0001");
        zoloz.install(merchantInfo);

        FaceFeature shopper = new FaceFeature("face-0001", "user-0001", "1", "feature-0001",
                FaceFeature.FEATURE_TYPE_RGB, FaceFeature.RISK_TYPE_NORISK);
        zoloz.insertFeature("shop", new FeatureListInfo(Collections.singletonList(shopper), null),
                new FeatureCallback() {
                    @Override
                    public void onResponse(Smile2PayResponse response) {
                        responses.add(response);
                    }
                });
        System.out.println("insertFeature: " + responses.poll(15, TimeUnit.SECONDS));

        zoloz.verify(new HashMap<>(), new VerifyCallback() {
            @Override
            public void onResponse(Smile2PayResponse response) {
                responses.add(response);
            }
        });
        System.out.println("verify: " + responses.poll(15, TimeUnit.SECONDS));

        Map<String, Object> exit = new HashMap<>();
        exit.put(ZolozConfig.KEY_COMMAND_CODE, ZolozConfig.CommandCode.EXIT);
        zoloz.command(exit);

        // BPaaS: the host knows the app; init, then start a capability. The answers come on the
        // main thread, which runs while it is idled here.
        String appId = "2021000000000001";
        host.bpaas.apps.add(appId);
        BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
        BPaaSApi.getInstance().init(app, appId, "1.0", null, new BPaaSInitCallback() {
            @Override
            public void onSuccess() {
                answers.add("success");
            }

            @Override
            public void onFail(String reason) {
                answers.add(reason);
            }
        });
        System.out.println("BPaaS init: " + next(answers));
        Map<String, Object> cart = new HashMap<>();
        cart.put("amount", 1250);
        BPaaSApi.getInstance().startBPaaSService(appId, BPaaSService2.SERVICE_CART, cart, new BPaaSCallback() {
            @Override
            public void onResponse(BPaaSResponse response) {
                answers.add(response);
            }

            @Override
            public void onEvent(String name, String code, Bundle bundle) {
            }
        });
        System.out.println("BPaaS start: " + next(answers));
    }

    private static Object next(BlockingQueue<Object> answers) throws InterruptedException {
        for (int i = 0; i < 1500 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answers.poll();
    }
}
