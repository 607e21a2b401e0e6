// Stand-in of the face pay service of the host app com.alipay.zoloz.smile (action
// com.alipay.zoloz.smile2pay.Smile2PayService), for the Robolectric host. It answers from the
// caller's input and its own state: the merchant info of the last install, face-feature databases by
// name, the face before the camera (present), the running flow (one detect or one verify), the
// registered event binders, the UIs that call shows, the booth invocations and the camera
// (SmileCamera, beside this file). Its licence check, register's auth token, always refuses.
package com.alipay.zoloz.smile;

import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.alipay.zoloz.smile2pay.ISmile2PayService;
import com.alipay.zoloz.smile2pay.InstallCallback;
import com.alipay.zoloz.smile2pay.booth.IBoothCallback;
import com.alipay.zoloz.smile2pay.camera.CameraParams;
import com.alipay.zoloz.smile2pay.camera.ICameraCallback;
import com.alipay.zoloz.smile2pay.detect.DetectCallback;
import com.alipay.zoloz.smile2pay.detect.FaceAttr;
import com.alipay.zoloz.smile2pay.detect.IDetectCallback;
import com.alipay.zoloz.smile2pay.event.ISmileEventCallback;
import com.alipay.zoloz.smile2pay.feature.FaceFeature;
import com.alipay.zoloz.smile2pay.feature.FeatureListInfo;
import com.alipay.zoloz.smile2pay.feature.FeatureResult;
import com.alipay.zoloz.smile2pay.feature.IFeatureCallback;
import com.alipay.zoloz.smile2pay.feature.ParcelFeatureInfo;
import com.alipay.zoloz.smile2pay.general.GeneralResponse;
import com.alipay.zoloz.smile2pay.general.IGeneralCallback;
import com.alipay.zoloz.smile2pay.query.IQueryCallback;
import com.alipay.zoloz.smile2pay.verify.IVerifyCallback;
import com.alipay.zoloz.smile2pay.verify.Smile2PayResponse;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class Smile2PayService extends ISmile2PayService.Stub {
    /**
     * subCode of a verify whose face is in no database.
     */
    public static final String CODE_NOT_MATCHED = "Z1001";
    /**
     * subCode of a flow that command exit ended.
     */
    public static final String CODE_EXIT = "Z1003";
    /**
     * subCode of a call or cancel of a type that the host does not know or does not show.
     */
    public static final String CODE_UNKNOWN_CALL = "Z1010";
    /**
     * subCode of a verify refused because another verify runs.
     */
    public static final String CODE_BUSY = "Z1063";
    /**
     * Smile events, with the flow's zimId: a flow starts, a flow ends (with its subCode).
     */
    public static final int EVENT_FLOW_START = 1;
    public static final int EVENT_FLOW_END = 2;
    /**
     * Operation events, with the faceId: a face comes before the camera, a face leaves.
     */
    public static final int EVENT_FACE_IN = 1;
    public static final int EVENT_FACE_OUT = 2;
    /**
     * Call types the host shows: ZolozConstants.TYPE_LIVE_2_PAY by its number, and the keys of
     * ZolozConfig.CallType.
     */
    private static final List<String> CALL_TYPES = Arrays.asList("1", "payResult", "errorResult",
            "defaultResult", "updateFaceInfo");

    /**
     * The device's identity, which meta info and booth meta info are computed from.
     */
    public volatile String deviceSn = "SMILE-SN-0001";
    public volatile String bizTid = "SMILE-TID-0001";
    /**
     * The merchant info of the last install.
     */
    public final Map<String, Object> merchantInfo = Collections.synchronizedMap(new HashMap<>());
    /**
     * Every boothInvoke's bundle, in order.
     */
    public final List<Bundle> boothCalls = new CopyOnWriteArrayList<>();
    /**
     * The camera whose preview frames initCamera2 shares with the app.
     */
    public final SmileCamera camera = new SmileCamera();
    final Set<ServiceConnection> connections = new CopyOnWriteArraySet<>();

    private final Map<String, Map<String, FaceFeature>> databases = new LinkedHashMap<>();
    private List<String> order = new ArrayList<>();
    private int dbUpdateCount;
    private long dbUpdateTime;
    private final Set<String> shown = new HashSet<>();
    private ISmileEventCallback events;
    private ISmileEventCallback operations;
    private String face;
    private int trackId;
    private IDetectCallback detect;
    private String detectZimId;
    private Map detectParams;
    private boolean paused;
    private String reported;
    private IVerifyCallback verify;
    private String verifyZimId;
    private String lastZimId;

    /**
     * A face comes before the camera (a faceId, in a database or not), or none (null). The
     * running flow sees it at once.
     */
    public synchronized void present(String faceId) throws RemoteException {
        String before = face;
        face = faceId;
        if (!Objects.equals(before, faceId)) {
            trackId++;
            if (operations != null) {
                operations.onEvent(faceId == null ? EVENT_FACE_OUT : EVENT_FACE_IN,
                        map("faceId", faceId == null ? before : faceId));
            }
        }
        see();
    }

    /**
     * The process starts again: flows, registrations, merchant info, shown UIs and the camera end.
     */
    synchronized void restart() {
        detect = null;
        verify = null;
        events = null;
        operations = null;
        merchantInfo.clear();
        shown.clear();
        camera.release();
    }

    /**
     * Keeps the merchant info. install is each connection's first call, so it also finds the face
     * pay SDK's connections to this service, which restart and a new install tell of the loss.
     */
    @Override
    public void install(Map extInfo) {
        connections.addAll(SmileHost.connectionsOf("com.alipay.zoloz.smile2pay."));
        merchantInfo.clear();
        merchantInfo.putAll(extInfo);
    }

    @Override
    public synchronized void register(ISmileEventCallback callback) {
        events = callback;
    }

    @Override
    public synchronized void registerOperation(Map extInfo, ISmileEventCallback callback) {
        operations = callback;
    }

    /**
     * JSON of the device's serial number and the given params.
     */
    @Override
    public String getMetaInfo(Map extInfo) {
        Map<String, Object> meta = new HashMap<>(orEmpty(extInfo));
        meta.put("deviceSn", deviceSn);
        return new JSONObject(meta).toString();
    }

    /**
     * Ends a running flow and starts a detection, which reports what the camera sees.
     */
    @Override
    public synchronized void detect(String zimId, Map extInfo, IDetectCallback callback) throws RemoteException {
        verify = null;
        detect = callback;
        detectZimId = zimId;
        detectParams = extInfo;
        paused = false;
        reported = null;
        start(zimId);
        see();
    }

    /**
     * Refused with CODE_BUSY while another verify runs; otherwise ends a detection and verifies the
     * face before the camera, or the next one to come.
     */
    @Override
    public synchronized void verify(String zimId, Map extInfo, IVerifyCallback callback) throws RemoteException {
        if (verify != null) {
            callback.onResponse(new Smile2PayResponse(1001, null, CODE_BUSY, "verify " + verifyZimId + " runs",
                    null, map("zimId", zimId)));
            return;
        }
        detect = null;
        verify = callback;
        verifyZimId = zimId;
        start(zimId);
        see();
    }

    /**
     * commandCode 0 ends the running flow, 2 pauses a detection, 3 continues it. The other codes
     * change nothing here.
     */
    @Override
    public synchronized void command(Map extInfo) throws RemoteException {
        Object code = orEmpty(extInfo).get("commandCode");
        if ("0".equals(String.valueOf(code))) {
            if (detect != null) {
                IDetectCallback ended = detect;
                detect = null;
                end(detectZimId, CODE_EXIT);
                ended.onError(CODE_EXIT, "ended by command", null);
            }
            if (verify != null) {
                IVerifyCallback ended = verify;
                verify = null;
                end(verifyZimId, CODE_EXIT);
                ended.onResponse(new Smile2PayResponse(1001, null, CODE_EXIT, "ended by command", null,
                        map("zimId", verifyZimId)));
            }
        } else if ("2".equals(String.valueOf(code))) {
            paused = true;
        } else if ("3".equals(String.valueOf(code))) {
            paused = false;
            see();
        }
    }

    /**
     * Nothing in the SDK calls it.
     */
    @Override
    public Bitmap getAvatarByFaceId(int faceId) {
        return null;
    }

    /**
     * 1: the databases' face count and changes; 2: the user of params' uid; 4: the last flow's
     * zimId.
     */
    @Override
    public synchronized void query(int action, Map params, IQueryCallback callback) throws RemoteException {
        if (action == 1) {
            int count = 0;
            for (Map<String, FaceFeature> database : databases.values()) {
                count += database.size();
            }
            callback.onQuery(map("dbCount", count, "dbUpdateCount", dbUpdateCount, "dbUpdateTime", dbUpdateTime));
        } else if (action == 2) {
            Object uid = orEmpty(params).get("uid");
            for (Map<String, FaceFeature> database : databases.values()) {
                for (FaceFeature feature : database.values()) {
                    if (feature.uid.equals(uid)) {
                        callback.onQuery(map("uid", uid, "faceId", feature.faceID,
                                "userName", feature.extInfo.get("userName")));
                        return;
                    }
                }
            }
            callback.onError(-2, "no user " + uid);
        } else if (action == 4) {
            callback.onQuery(map("zimIdInfo", lastZimId));
        } else {
            callback.onError(-3, "unknown action " + action);
        }
    }

    /**
     * Shows the UI of a known call type.
     */
    @Override
    public void call(int type, Map params, IGeneralCallback callback) throws RemoteException {
        callV2(String.valueOf(type), params, callback);
    }

    /**
     * Takes down the UI of a call type that is shown.
     */
    @Override
    public void cancel(int type, Map params, IGeneralCallback callback) throws RemoteException {
        cancelV2(String.valueOf(type), params, callback);
    }

    @Override
    public synchronized void callV2(String key, Map params, IGeneralCallback callback) throws RemoteException {
        if (CALL_TYPES.contains(key)) {
            shown.add(key);
            callback.onResponse(new GeneralResponse(true, "", "", map("type", key)));
        } else {
            callback.onResponse(new GeneralResponse(false, CODE_UNKNOWN_CALL, "unknown call type " + key, null));
        }
    }

    @Override
    public synchronized void cancelV2(String key, Map params, IGeneralCallback callback) throws RemoteException {
        if (shown.remove(key)) {
            callback.onResponse(new GeneralResponse(true, "", "", map("type", key)));
        } else {
            callback.onResponse(new GeneralResponse(false, CODE_UNKNOWN_CALL, key + " is not shown", null));
        }
    }

    /**
     * querySyncType "querySmileState": the running flow; "queryZimIdPrepareInfo": the last
     * flow's zimId.
     */
    @Override
    public synchronized Map querySync(Map params) {
        Object type = orEmpty(params).get("querySyncType");
        if ("querySmileState".equals(type)) {
            return map("smileState", verify != null ? "verifying" : detect == null ? "idle" : paused ? "paused" : "detecting");
        }
        return "queryZimIdPrepareInfo".equals(type) ? map("zimIdInfo", lastZimId) : new HashMap<>();
    }

    @Override
    public Map querySyncV2(Map params) {
        return querySync(params);
    }

    /**
     * JSON of the given config, the device's serial number (sn) and bizTid.
     */
    @Override
    public String getBoothMetaInfo(Bundle config) {
        Map<String, Object> meta = new HashMap<>();
        for (String key : config.keySet()) {
            meta.put(key, String.valueOf(config.get(key)));
        }
        meta.put("sn", deviceSn);
        meta.put("bizTid", bizTid);
        return new JSONObject(meta).toString();
    }

    /**
     * Kept in boothCalls; a commandCode the booth does not know is an error.
     */
    @Override
    public void boothInvoke(Bundle params, IBoothCallback callback) throws RemoteException {
        boothCalls.add(params);
        int code = params.getInt("commandCode", -1);
        if (!Arrays.asList(0, 1, 2, 3, 1000, 1001, 2000).contains(code) && callback != null) {
            callback.onError(1, "unknown commandCode " + code, null);
        }
    }

    /**
     * Opens the camera, whose frames go to shared memory described in cameraParams.
     */
    @Override
    public int initCamera2(int frameType, Map params, CameraParams cameraParams, ICameraCallback callback) {
        return camera.init(frameType, cameraParams, callback);
    }

    @Override
    public int releaseCamera(int frameType, Map params) {
        return camera.release();
    }

    /**
     * Database "" is register's: its auth-token check always refuses (extInfo code -9). Any other
     * is loaded from the list, or without one answers whether it is loaded.
     */
    @Override
    public synchronized void loadFeature(String databaseName, ParcelFeatureInfo info, IFeatureCallback callback)
            throws RemoteException {
        FeatureListInfo list = read(info);
        if (databaseName.isEmpty()) {
            callback.onEvent(InstallCallback.EVENT_CODE_AUTHTOKEN_VALIDATING, "auth token refused");
            callback.onResponse(answer(FeatureResult.FAILED_UNKNOWN, databaseName, null,
                    map("code", InstallCallback.EVENT_CODE_AUTHTOKEN_VALIDATING)));
        } else if (list == null) {
            callback.onResponse(answer(databases.containsKey(databaseName) ? FeatureResult.SUCCESS
                    : FeatureResult.FAILED_DATABASE_NOT_EXIST, databaseName, null, null));
        } else {
            databases.put(databaseName, new LinkedHashMap<>());
            insertFeature(databaseName, list, callback);
        }
    }

    @Override
    public synchronized void releaseFeature(String databaseName, IFeatureCallback callback) throws RemoteException {
        boolean released = databases.remove(databaseName) != null;
        changed();
        callback.onResponse(answer(released ? FeatureResult.SUCCESS : FeatureResult.FAILED_DATABASE_NOT_EXIST,
                databaseName, null, null));
    }

    /**
     * Adds the list's faces to the database, which it makes if there is none.
     */
    @Override
    public synchronized void insertFeature(String databaseName, ParcelFeatureInfo info, IFeatureCallback callback)
            throws RemoteException {
        insertFeature(databaseName, read(info), callback);
    }

    private void insertFeature(String databaseName, FeatureListInfo list, IFeatureCallback callback)
            throws RemoteException {
        if (list == null || list.faceFeatures == null) {
            callback.onResponse(answer(FeatureResult.FAILED_INVALID_FEATURE, databaseName, null, null));
            return;
        }
        Map<String, FaceFeature> database = databases.computeIfAbsent(databaseName, name -> new LinkedHashMap<>());
        for (FaceFeature feature : list.faceFeatures) {
            database.put(feature.faceID, feature);
        }
        changed();
        callback.onResponse(answer(FeatureResult.SUCCESS, databaseName, null, null));
    }

    /**
     * Removes the faces found; those not found are listed as failed.
     */
    @Override
    public synchronized void removeFeature(String databaseName, List<String> faceIDs, IFeatureCallback callback)
            throws RemoteException {
        Map<String, FaceFeature> database = databases.get(databaseName);
        if (database == null) {
            callback.onResponse(answer(FeatureResult.FAILED_DATABASE_NOT_EXIST, databaseName, faceIDs, null));
            return;
        }
        List<String> failed = new ArrayList<>();
        for (String faceId : faceIDs) {
            if (database.remove(faceId) == null) {
                failed.add(faceId);
            }
        }
        changed();
        callback.onResponse(answer(failed.isEmpty() ? FeatureResult.SUCCESS : FeatureResult.FAILED_ID_NOT_FOUND,
                databaseName, failed, null));
    }

    /**
     * The order verify searches the databases in; the others follow. Every name must be loaded.
     */
    @Override
    public synchronized void setFeatureOrder(List<String> order, IFeatureCallback callback) throws RemoteException {
        List<String> missing = new ArrayList<>(order);
        missing.removeAll(databases.keySet());
        if (missing.isEmpty()) {
            this.order = new ArrayList<>(order);
        }
        callback.onResponse(answer(missing.isEmpty() ? FeatureResult.SUCCESS : FeatureResult.FAILED_DATABASE_NOT_EXIST,
                String.join(",", missing), null, null));
    }

    /**
     * The running flow looks at the camera: a detection reports what it sees (and with verifyMode
     * 0 verifies it), a verify ends on a face.
     */
    private void see() throws RemoteException {
        if (detect != null && !paused) {
            boolean newFace = face != null && !face.equals(reported);
            reported = face;
            if (face == null) {
                detect.onFaceDetect(false, false, null);
            } else {
                detect.onFaceTrack(Collections.singletonList(new FaceAttr(trackId, 0, FaceAttr.GENDER_UNKNOWN,
                        map("faceId", face))), null);
                Bundle seen = new Bundle();
                seen.putString("faceId", face);
                seen.putByteArray(DetectCallback.KEY_AVATAR, avatar(face));
                detect.onFaceDetect(true, newFace, seen);
                detect.onTriggerEvent(DetectCallback.EVENT_CODE_HAS_FACE, true, null);
                if ("0".equals(String.valueOf(detectParams.get("verifyMode")))) {
                    detect.onFaceVerify(match(detectZimId));
                }
            }
        }
        if (verify != null && face != null) {
            IVerifyCallback verified = verify;
            verify = null;
            Smile2PayResponse response = match(verifyZimId);
            end(verifyZimId, response.getSubCode());
            verified.onResponse(response);
        }
    }

    /**
     * The face's user from the first database, in order, that holds it.
     */
    private Smile2PayResponse match(String zimId) {
        List<String> names = new ArrayList<>(order);
        names.addAll(databases.keySet());
        for (String name : names) {
            FaceFeature feature = databases.getOrDefault(name, Collections.emptyMap()).get(face);
            if (feature != null) {
                return new Smile2PayResponse(1000, null, "", "", null,
                        map("zimId", zimId, "faceId", face, "uid", feature.uid, "databaseName", name));
            }
        }
        return new Smile2PayResponse(1001, null, CODE_NOT_MATCHED, "face " + face + " is in no database", null,
                map("zimId", zimId, "faceId", face));
    }

    private void start(String zimId) throws RemoteException {
        lastZimId = zimId;
        if (events != null) {
            events.onEvent(EVENT_FLOW_START, map("zimId", zimId));
        }
    }

    private void end(String zimId, String subCode) throws RemoteException {
        if (events != null) {
            events.onEvent(EVENT_FLOW_END, map("zimId", zimId, "subCode", subCode));
        }
    }

    private void changed() {
        dbUpdateCount++;
        dbUpdateTime = System.currentTimeMillis();
    }

    /**
     * The feature list that the SDK wrote to shared memory: length bytes of a marshalled
     * FeatureListInfo.
     */
    private static FeatureListInfo read(ParcelFeatureInfo info) throws RemoteException {
        if (info == null || info.parcelFD == null) {
            return null;
        }
        try {
            // Not closed: the descriptor is the SDK's, which closes it after the answer.
            byte[] data = new FileInputStream(info.parcelFD.getFileDescriptor()).readNBytes(info.length);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            FeatureListInfo list = FeatureListInfo.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            return list;
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
    }

    private static Map<String, Object> answer(int retValue, String databaseName, List<String> failed,
                                              Map<String, Object> extInfo) {
        return map("result", retValue == FeatureResult.SUCCESS,
                "featureResult", new FeatureResult(retValue, failed, databaseName, extInfo));
    }

    /**
     * The face's picture: a small PNG in a colour computed from the faceId.
     */
    private static byte[] avatar(String faceId) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000 | faceId.hashCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Map orEmpty(Map map) {
        return map == null ? Collections.emptyMap() : map;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
