/*
 * Checks what passes between the Zoloz instance and the host service. This covers merchant info on
 * install and again after the host restarts, meta info built from the device and the params, and
 * booth meta info as URL-safe Base64 JSON. It also covers call and cancel answers, and a booth
 * view placed in the app's layout and taken out again. Setup installs the host again and drains
 * the SDK worker before each test. Results come through callbacks that the tests wait for with
 * await or idleUntil.
 */
package com.alipay.zoloz.smile2pay;

import static com.alipay.zoloz.smile2pay.ZolozRun.await;
import static com.alipay.zoloz.smile2pay.ZolozRun.drain;
import static com.alipay.zoloz.smile2pay.ZolozRun.idleUntil;
import static com.alipay.zoloz.smile2pay.ZolozRun.logger;
import static com.alipay.zoloz.smile2pay.ZolozRun.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alipay.zoloz.smile.SmileHost;
import com.alipay.zoloz.smile.Smile2PayService;
import com.alipay.zoloz.smile2pay.booth.BoothCallback;
import com.alipay.zoloz.smile2pay.booth.BoothMetaInfoCallback;
import com.alipay.zoloz.smile2pay.general.GeneralCallback;
import com.alipay.zoloz.smile2pay.general.GeneralResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The connection to the host app, its meta info, generic calls and the booth, on a host app
 * installed anew for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppTest {
    private SmileHost host;
    private Zoloz zoloz;

    @Before
    public void setUp() throws Exception {
        host = SmileHost.install(RuntimeEnvironment.getApplication());
        zoloz = Zoloz.getInstance(RuntimeEnvironment.getApplication());
        drain(zoloz);
    }

    @Test
    public void installHandsOverMerchantInfoAgainAfterADisconnection() throws Exception {
        List<String> logs = new CopyOnWriteArrayList<>();
        // setLogger is static, so lines from the SDK land in logs; the test later looks for the
        // logged disconnect.
        Zoloz.setLogger(logger(logs));
        List<Boolean> connects = new CopyOnWriteArrayList<>();
        zoloz.setConnectCallback(new ZolozConnectCallback() {
            @Override
            public void onConnect(boolean connected, android.content.ComponentName name) {
                connects.add(connected);
            }
        });
        zoloz.install(params(ZolozConstants.KEY_MERCHANT_INFO_MERCHANT_ID, "merchant-2"));
        // drain ensures the install has reached the host before merchantInfo is read.
        drain(zoloz);
        assertEquals("merchant-2", host.service.merchantInfo.get(ZolozConstants.KEY_MERCHANT_INFO_MERCHANT_ID));

        host.restart();
        // The callback sees the restart as a disconnect and then a connect, in that order.
        assertTrue(idleUntil(() -> connects.equals(Arrays.asList(false, true)), 10_000));
        drain(zoloz);
        // Cleared so that the shared instance does not keep a callback holding this test's list.
        zoloz.setConnectCallback(null);
        // The merchant info was handed over again to the restarted host without a new install
        // call.
        assertEquals("merchant-2", host.service.merchantInfo.get(ZolozConstants.KEY_MERCHANT_INFO_MERCHANT_ID));
        assertTrue(logs.stream().anyMatch(line -> line.contains("onServiceDisconnected")));
    }

    @Test
    public void metaInfoComesFromTheDeviceAndTheParams() throws Exception {
        AtomicReference<String> metaInfo = new AtomicReference<>();
        zoloz.getMetaInfo(params(ZolozConstants.KEY_MERCHANT_INFO_MERCHANT_ID, "merchant-meta"), new MetaInfoCallback() {
            @Override
            public void onMetaInfo(String meta, Map<String, Object> extInfo) {
                metaInfo.set(String.valueOf(meta));
            }
        });
        // meta is JSON holding the host's deviceSn and the merchant id from the params.
        JSONObject json = new JSONObject(await(metaInfo));
        assertEquals(host.service.deviceSn, json.getString("deviceSn"));
        assertEquals("merchant-meta", json.getString(ZolozConstants.KEY_MERCHANT_INFO_MERCHANT_ID));
    }

    @Test
    public void boothMetaInfoIsBase64OfTheHostsAnswerWithTheApp() throws Exception {
        AtomicReference<String> metaInfo = new AtomicReference<>();
        zoloz.getBoothMetaInfo(params("scene", "checkout"), new BoothMetaInfoCallback() {
            @Override
            protected void onMetaInfo(String base64Info, Map<String, Object> params) {
                metaInfo.set(base64Info);
            }

            @Override
            protected void onError(int code, String message) {
                metaInfo.set("error " + code);
            }
        });
        // Decoded with URL_SAFE, the JSON holds the host's sn and bizTid, the scene from the
        // params, and this app's package name as appName.
        JSONObject json = new JSONObject(new String(Base64.decode(await(metaInfo), Base64.URL_SAFE)));
        assertEquals(Arrays.asList(host.service.deviceSn, host.service.bizTid, "checkout",
                        RuntimeEnvironment.getApplication().getPackageName()),
                Arrays.asList(json.get("sn"), json.get("bizTid"), json.get("scene"), json.get("appName")));
    }

    /**
     * "success subCode" of the response that call gets.
     */
    private static String answer(Consumer<GeneralCallback> call) throws InterruptedException {
        AtomicReference<GeneralResponse> response = new AtomicReference<>();
        call.accept(new GeneralCallback() {
            @Override
            public void onResponse(GeneralResponse generalResponse) {
                response.set(generalResponse);
            }
        });
        // Keeps the success value and the quoted subCode from the response text; "success=true,
        // subCode=''" becomes "true " with a trailing space, and a failure becomes "false "
        // followed by its code.
        return await(response).toString().replaceAll(".*success=(\\w+), subCode='(\\w*)'.*", "$1 $2");
    }

    @Test
    public void callShowsAndCancelTakesDownByType() throws Exception {
        assertEquals("true ", answer(callback -> zoloz.call(ZolozConfig.CallType.PAY_RESULT, params(), callback)));
        assertEquals("true ", answer(callback -> zoloz.cancel(ZolozConfig.CancelType.PAY_RESULT, params(), callback)));
        // A second cancel of the same type finds nothing to take down and fails with
        // CODE_UNKNOWN_CALL.
        assertEquals("false " + Smile2PayService.CODE_UNKNOWN_CALL,
                answer(callback -> zoloz.cancel(ZolozConfig.CancelType.PAY_RESULT, params(), callback)));
        // TYPE_LIVE_2_PAY is also accepted as a call type.
        assertEquals("true ", answer(callback -> zoloz.call(ZolozConstants.TYPE_LIVE_2_PAY, params(), callback)));
    }

    /**
     * Keeps the codes of onError.
     */
    private static class Booth extends BoothCallback {
        final List<Integer> errors = new CopyOnWriteArrayList<>();

        @Override
        protected void onError(int code, String message) {
            errors.add(code);
        }

        @Override
        protected void onEvent(int code, Map<String, Object> params) {
        }
    }

    @Test
    public void boothLivesInTheAppsLayoutUntilDestroyed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        Booth booth = new Booth();
        // contentData is required; here it is JSON passed through as a plain string.
        zoloz.boothCreate(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200),
                params("contentData", "{\"ad\":\"spring\"}"), booth);
        // The booth view becomes the layout's only child.
        assertTrue(idleUntil(() -> layout.getChildCount() == 1, 10_000));
        // Resume, pause and destroy are called with null params, and none of them reports an
        // error.
        zoloz.boothResume(null);
        zoloz.boothPause(null);
        zoloz.boothDestroy(null);
        // destroy takes the view out of the layout.
        assertTrue(idleUntil(() -> layout.getChildCount() == 0, 10_000));

        List<Integer> codes = new ArrayList<>();
        // Each booth step reaches the host as a Bundle carrying its commandCode.
        for (Bundle call : host.service.boothCalls) {
            codes.add(call.getInt("commandCode"));
        }
        assertEquals("{\"ad\":\"spring\"}", host.service.boothCalls.get(0).getString("contentData"));
        // Order is not checked; every step of create, resume, pause and destroy must have sent its
        // code.
        assertTrue(codes.toString(), codes.containsAll(Arrays.asList(0, 1000, 2000, 1, 2, 3, 1001)));
        assertTrue(booth.errors.isEmpty());
    }

    @Test
    public void boothWithoutContentDataIsRefusedBeforeTheHost() {
        Booth booth = new Booth();
        FrameLayout layout = new FrameLayout(RuntimeEnvironment.getApplication());
        // Without contentData, boothCreate fails at once with ERROR_CODE_PARAMS, before any wait,
        // and the host sees no call.
        zoloz.boothCreate(layout, new FrameLayout.LayoutParams(10, 10), params("scene", "checkout"), booth);

        assertEquals(Arrays.asList(BoothCallback.ERROR_CODE_PARAMS), booth.errors);
        assertTrue(host.service.boothCalls.isEmpty());
    }
}
