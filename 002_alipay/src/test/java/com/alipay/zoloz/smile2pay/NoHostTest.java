/*
 * Runs the SDK on a device where a bind to the host's action fails. It checks that verify and
 * detect end with SMILE_APP_ERROR, and that querySync answers an empty feature map and a null
 * state.
 */
package com.alipay.zoloz.smile2pay;

import static com.alipay.zoloz.smile2pay.ZolozRun.await;
import static com.alipay.zoloz.smile2pay.ZolozRun.params;
import static com.alipay.zoloz.smile2pay.ZolozRun.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.alipay.zoloz.smile.SmileHost;
import com.alipay.zoloz.smile2pay.detect.DetectCallback;
import com.alipay.zoloz.smile2pay.internal.ZCodeConstants;
import com.alipay.zoloz.smile2pay.verify.Smile2PayResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A device without the host app: as on Android, a bind to its package fails.
 */
@RunWith(RobolectricTestRunner.class)
public class NoHostTest {
    private Zoloz zoloz;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // With this action declared unbindable, bindService for it fails.
        shadowOf(app).declareActionUnbindable(SmileHost.SMILE2PAY_ACTION);
        // As on Android, unbindService tells the connection nothing.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Unlike the other tests, no host is installed here.
        zoloz = Zoloz.getInstance(app);
    }

    @Test
    public void verifyAndDetectFailWithSmileAppError() throws Exception {
        AtomicReference<Smile2PayResponse> response = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>();
        zoloz.verify(params(), verify(response));
        zoloz.detect("zim-none", params(), new DetectCallback() {
            @Override
            protected void onError(String errorCode, String errorInfo) {
                error.set(errorCode);
            }
        });

        // Both calls end in SMILE_APP_ERROR instead of waiting for a connection that never comes.
        assertEquals(ZCodeConstants.SMILE_APP_ERROR, await(response).getSubCode());
        assertEquals(ZCodeConstants.SMILE_APP_ERROR, await(error));
    }

    @Test
    public void querySyncWithoutTheHostAnswersNothing() {
        // The feature query gives an empty map, not null, while the state query below gives null.
        Map features = zoloz.querySync(params(ZolozConstants.KEY_QUERY_SYNC_TYPE, ZolozConstants.VAL_QUERY_SMILE_FEATURE));
        assertTrue(features.isEmpty());
        assertNull(zoloz.querySync(params(ZolozConstants.KEY_QUERY_SYNC_TYPE, ZolozConstants.VAL_QUERY_SMILE_STATE)));
    }
}
