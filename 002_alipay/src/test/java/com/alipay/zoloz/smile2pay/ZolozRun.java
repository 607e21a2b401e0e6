package com.alipay.zoloz.smile2pay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alipay.iot.bpaas.api.log.Logger;
import com.alipay.zoloz.smile2pay.feature.FaceFeature;
import com.alipay.zoloz.smile2pay.feature.FeatureCallback;
import com.alipay.zoloz.smile2pay.feature.FeatureListInfo;
import com.alipay.zoloz.smile2pay.verify.Smile2PayResponse;
import com.alipay.zoloz.smile2pay.verify.VerifyCallback;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * What the tests do as an app: callbacks that keep what they get, and waits that run the main
 * looper.
 */
public final class ZolozRun {
    private ZolozRun() {
    }

    /**
     * The value ref gets; fails after ten seconds without.
     */
    public static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        if (!idleUntil(() -> ref.get() != null, 10_000)) {
            fail("no callback");
        }
        return ref.get();
    }

    /**
     * Runs the main looper until done holds; false when it still does not after timeoutMs.
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * As idleUntil, with the clock running 20 ms a step: work that the SDK posts with a delay
     * (the camera's poll, the scan service's re-bind) comes due.
     */
    public static boolean runClockUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }

    /**
     * Runs what the SDK's thread of that name has been given, and returns when it is done.
     */
    public static void idleThread(String name) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(name)) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * A logger that keeps each line as "tag msg".
     */
    public static Logger logger(List<String> lines) {
        return new Logger() {
            private int log(String tag, String msg) {
                lines.add(tag + " " + msg);
                return 0;
            }

            @Override
            public int verbose(String tag, String msg) {
                return log(tag, msg);
            }

            @Override
            public int debug(String tag, String msg) {
                return log(tag, msg);
            }

            @Override
            public int info(String tag, String msg) {
                return log(tag, msg);
            }

            @Override
            public int warn(String tag, String msg) {
                return log(tag, msg);
            }

            @Override
            public int error(String tag, String msg) {
                return log(tag, msg);
            }
        };
    }

    public static FeatureCallback feature(AtomicReference<Smile2PayResponse> ref) {
        return new FeatureCallback() {
            @Override
            public void onResponse(Smile2PayResponse response) {
                ref.set(response);
            }
        };
    }

    public static VerifyCallback verify(AtomicReference<Smile2PayResponse> ref) {
        return feature(ref);
    }

    /**
     * Inserts one face of uid into database and waits for the answer.
     */
    public static Smile2PayResponse insert(Zoloz zoloz, String database, String faceId, String uid)
            throws InterruptedException {
        AtomicReference<Smile2PayResponse> response = new AtomicReference<>();
        zoloz.insertFeature(database, oneFace(faceId, uid), feature(response));
        return await(response);
    }

    /**
     * The feature list of one face of uid, its feature computed from faceId.
     */
    public static FeatureListInfo oneFace(String faceId, String uid) {
        return new FeatureListInfo(Collections.singletonList(
                new FaceFeature(faceId, uid, "1", "feature-" + faceId, 0, 0)), null);
    }

    /**
     * Waits until the SDK's worker has run all that was asked of it before: a query's round trip.
     */
    public static void drain(Zoloz zoloz) throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        zoloz.query(QueryCallback.Action.ACTION_FACE_DB, null, new QueryCallback() {
            @Override
            public void onQuery(Map<String, Object> data) {
                answer.set(data);
            }

            @Override
            public void onError(int code, String msg) {
                answer.set(code);
            }
        });
        await(answer);
    }

    public static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
