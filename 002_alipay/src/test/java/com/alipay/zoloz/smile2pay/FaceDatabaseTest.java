/*
 * Runs Zoloz register, the face-feature database and the queries against a fake host app installed
 * for each test. Faces are loaded into named databases, verify is run on a face the host
 * "presents", and the uid is read from the response text. Tests check the auth-token refusal, the
 * database order that decides which uid wins, removal and release, async queries and sync queries.
 */
package com.alipay.zoloz.smile2pay;

import static com.alipay.zoloz.smile2pay.ZolozRun.await;
import static com.alipay.zoloz.smile2pay.ZolozRun.drain;
import static com.alipay.zoloz.smile2pay.ZolozRun.feature;
import static com.alipay.zoloz.smile2pay.ZolozRun.insert;
import static com.alipay.zoloz.smile2pay.ZolozRun.oneFace;
import static com.alipay.zoloz.smile2pay.ZolozRun.params;
import static com.alipay.zoloz.smile2pay.ZolozRun.verify;
import static org.junit.Assert.assertEquals;

import com.alipay.zoloz.smile.SmileHost;
import com.alipay.zoloz.smile2pay.internal.ZCodeConstants;
import com.alipay.zoloz.smile2pay.verify.Smile2PayResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Register (the host's licence check), the face-feature database and the queries, on a host app
 * installed anew for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceDatabaseTest {
    private SmileHost host;
    private Zoloz zoloz;

    @Before
    public void setUp() throws Exception {
        host = SmileHost.install(RuntimeEnvironment.getApplication());
        zoloz = Zoloz.getInstance(RuntimeEnvironment.getApplication());
        drain(zoloz);
    }

    /**
     * Loads one face into the named database. An empty subCode means success in these tests.
     */
    private Smile2PayResponse load(String database, String faceId, String uid) throws InterruptedException {
        AtomicReference<Smile2PayResponse> response = new AtomicReference<>();
        zoloz.loadFeature(database, oneFace(faceId, uid), feature(response));
        return await(response);
    }

    /**
     * present sets the face the host's camera sees. The uid is then cut out of toString: the first
     * alternative keeps what follows "uid=" up to "," or "}", and ".*" with an empty $1 yields ""
     * when no uid matched. For example, "…{uid=user-a, …}" gives "user-a".
     */
    private String verifiedUser(String faceId) throws Exception {
        host.service.present(faceId);
        AtomicReference<Smile2PayResponse> response = new AtomicReference<>();
        zoloz.verify(params(), verify(response));
        return await(response).toString().replaceAll(".*uid=([^,}]*).*|.*", "$1");
    }

    @Test
    public void registerIsRefusedByTheAuthTokenCheck() throws Exception {
        AtomicReference<Smile2PayResponse> response = new AtomicReference<>();
        List<Integer> events = new CopyOnWriteArrayList<>();
        zoloz.register(params(ZolozConstants.KEY_AUTH_TOKEN, "token-1"), new InstallCallback() {
            @Override
            public void onResponse(Smile2PayResponse smile2PayResponse) {
                response.set(smile2PayResponse);
            }

            @Override
            public void onEvent(int code, String message) {
                events.add(code);
            }
        });

        // The host refuses "token-1", and one validating event precedes the failure response.
        assertEquals(ZCodeConstants.AUTHTOKEN_VALIDATING_ERROR, await(response).getSubCode());
        assertEquals(Collections.singletonList(InstallCallback.EVENT_CODE_AUTHTOKEN_VALIDATING), events);
    }

    @Test
    public void loadedDatabasesAnswerVerifyInTheirOrder() throws Exception {
        assertEquals("", load("db-a", "face-1", "user-a").getSubCode());
        assertEquals("", load("db-b", "face-1", "user-b").getSubCode());
        // face-1 is in both databases. With the default order, db-a, which was loaded first,
        // answers.
        assertEquals("user-a", verifiedUser("face-1"));

        AtomicReference<Smile2PayResponse> ordered = new AtomicReference<>();
        // Putting db-b first makes the same face resolve to user-b.
        zoloz.setFeatureOrder(Arrays.asList("db-b", "db-a"), feature(ordered));
        assertEquals("", await(ordered).getSubCode());
        assertEquals("user-b", verifiedUser("face-1"));
    }

    @Test
    public void removeAndReleaseTakeFacesOut() throws Exception {
        insert(zoloz, "db-r", "face-1", "user-1");
        insert(zoloz, "db-r", "face-2", "user-2");
        AtomicReference<Smile2PayResponse> removed = new AtomicReference<>();
        zoloz.removeFeature("db-r", Arrays.asList("face-1", "face-9"), feature(removed));
        // face-9 is not in db-r, so the removal reports FEATURE_ERROR. face-1 is still removed, as
        // the empty verify result shows.
        assertEquals(ZCodeConstants.FEATURE_ERROR, await(removed).getSubCode());
        assertEquals("", verifiedUser("face-1"));
        assertEquals("user-2", verifiedUser("face-2"));

        AtomicReference<Smile2PayResponse> released = new AtomicReference<>();
        zoloz.releaseFeature("db-r", feature(released));
        // Release empties db-r, so face-2, which survived the removal, is no longer found.
        assertEquals("", await(released).getSubCode());
        assertEquals("", verifiedUser("face-2"));
    }

    @Test
    public void queryAnswersFromTheDatabases() throws Exception {
        insert(zoloz, "db-q", "face-1", "user-1");
        insert(zoloz, "db-q", "face-2", "user-2");
        AtomicReference<Map<String, Object>> count = new AtomicReference<>();
        AtomicReference<Map<String, Object>> user = new AtomicReference<>();
        AtomicReference<Integer> error = new AtomicReference<>();
        zoloz.query(QueryCallback.Action.ACTION_FACE_DB, null, answer(count, error));
        // ACTION_FACE_DB takes no params and reports the two faces inserted above.
        assertEquals(2, await(count).get(QueryCallback.Result.RESULT_FACE_DB_COUNT));
        zoloz.query(QueryCallback.Action.ACTION_USER_INFO, params(QueryCallback.Param.PARAM_UID, "user-2"),
                answer(user, error));
        assertEquals("face-2", await(user).get(QueryCallback.Result.RESULT_FACE_ID));
        zoloz.query(QueryCallback.Action.ACTION_USER_INFO, params(QueryCallback.Param.PARAM_UID, "user-9"),
                answer(user, error));
        // An unknown uid goes to onError with EVENT_CODE_DB_ERROR instead of to onQuery.
        assertEquals(QueryCallback.EVENT_CODE_DB_ERROR, (int) await(error));
    }

    /**
     * One callback fills data on success or error on failure. user is reused for both user
     * queries, so each await reads the latest answer.
     */
    private static QueryCallback answer(AtomicReference<Map<String, Object>> data, AtomicReference<Integer> error) {
        return new QueryCallback() {
            @Override
            public void onQuery(Map<String, Object> result) {
                data.set(result);
            }

            @Override
            public void onError(int code, String msg) {
                error.set(code);
            }
        };
    }

    @Test
    public void querySyncReadsTheHostsFeaturesAndState() {
        // querySync answers directly with a raw Map. The feature list equals the host's
        // comma-separated SUPPORTED_FEATURES split into items.
        Map features = zoloz.querySync(params(ZolozConstants.KEY_QUERY_SYNC_TYPE, ZolozConstants.VAL_QUERY_SMILE_FEATURE));
        assertEquals(Arrays.asList(SmileHost.SUPPORTED_FEATURES.split(",")), features.get(ZolozConstants.KEY_SMILE_FEATURE));
        Map state = zoloz.querySync(params(ZolozConstants.KEY_QUERY_SYNC_TYPE, ZolozConstants.VAL_QUERY_SMILE_STATE));
        // With no verify running, the host reports "idle".
        assertEquals("idle", state.get(ZolozConstants.KEY_SMILE_STATE));
    }
}
