/*
 * Gives a host app over-the-air update control through two channels: most methods build a protobuf
 * request and send it with NanoIpcCallWithPb, and the per-process methods use a
 * FOTAManagerInterface binder proxy fetched from a worker service. initialize must run first,
 * because it sets the package name that the legality check, checkUpdate and register depend on. It
 * also subscribes the two topics whose callbacks answer pushed updates. register caches each
 * registration, and the process-listener map keeps binder listeners, so that reconnect can replay
 * both. finallize clears the registration cache and unsubscribes.
 */
package com.alipay.iot.sdk.ota;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.iot.Constants;
import com.alipay.iot.api.fota.FOTAManagerInterface;
import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.firmware.bean.FirmwareReportInfo;
import com.alipay.iot.sdk.ipc.IpcClientAPI;
import com.alipay.iot.sdk.ipc.IpcSubscribeCallback;
import com.alipay.iot.service.IWorker2ServiceInterface;
import com.alipay.iot.service.proto.OtaPb;
import com.alipay.iot.service.proto.OtaPb.BaseReq;
import com.alipay.iot.service.proto.OtaPb.BaseResp;
import com.alipay.iot.service.proto.OtaPb.InstallUpdateReq;
import com.alipay.iot.service.proto.OtaPb.RegisterReq;
import com.alipay.iot.service.proto.OtaPb.SendFirmwareStatusReq;
import com.alipay.iot.service.proto.OtaPb.SetAutoUpdateReq;
import com.alipay.iot.service.proto.OtaPb.SetDownloadDirReq;
import com.alipay.iot.service.proto.OtaPb.SetGlobalNotify;
import com.alipay.iot.service.proto.OtaPb.SetNotifyUpdateReq;
import com.alipay.iot.service.proto.OtaPb.UnregisterReq;
import com.google.protobuf.GeneratedMessageV3;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * OTA API 实现类
 */
public class OTAAPIImpl implements OTAAPI {
	private static final String TAG = "OTAUpdate API";
	/**
	 * Timeout passed to every NanoIpcCallWithPb call in this class.
	 */
	private static final int NANO_IPC_CALL_TIMEOUT = 500;
	/**
	 * Caps the binder lookups in reconnect(IWorker2ServiceInterface); with a 500 ms sleep after
	 * each failure, the sleeps add up to at most 10 × 500 ms = 5 s.
	 */
	private static final int MAX_RECONNECT_COUNT = 10;
	private String mIsvId;         // 上层app在阿里侧注册的Id
	private String mPackageName;   // 上层app的包名
	private String mVersionName;   // 上层app的版本号
	private Context mContext;

	private OTAUpdateCallback mCallback;
	private OTAGlobalUpdateCallback mGlobalCallback;
	private FOTAManagerInterface mFOTAManagerInterface = null;
	/**
	 * Keyed by target id, and it only ever holds whitelisted ids; reconnect replays every entry
	 * against the new binder proxy.
	 */
	private Map<String, OTAUpdateInfoHandleListener> mOtaUpdateHandleListener = new HashMap<>();
	/**
	 * Keyed by target app id; an entry is added even when no proxy exists, and removed only when
	 * the remote unregister returns 0.
	 */
	private Map<String, OTAUpdateDownloadListener> mOtaDownloadListener = new HashMap<>();

	/**
	 * Keyed by package name; filled by register, replayed by reconnect, and read by the
	 * update-ready callback to find the app's callback.
	 */
	private Map<String, RegisterInfo> mRegisterInfoMap = new HashMap<>();

	public OTAAPIImpl() {
	}

	/**
	 * 注销
	 *
	 * @param packageName
	 * @param appid
	 * @return 注销结果
	 */
	@Override
	public int unregister(String packageName, String appid) {
		// The legality check runs before any IPC, and its refusal returns the same -1 as a failed
		// call.
		if (!registerInLegal(packageName)) {
			return -1;
		}

		try {
			BaseResp baseResp = null;
			// If the call yields null, getResult throws, and the catch turns that into -1.
			baseResp = (BaseResp) APIManager.getInstance().getIpcClientAPI()
					.NanoIpcCallWithPb("rpcOTAUnregister", UnregisterReq.newBuilder()
							.setAppid(appid)
							.setPackageName(packageName).build(), BaseResp.class, NANO_IPC_CALL_TIMEOUT);
			// Entries are keyed by their packageName in register, so this scan removes the entry
			// under the given key; reconnect will then no longer replay it, even when the remote
			// result is nonzero.
			String removePackageName = null;
			for (RegisterInfo registerInfo : mRegisterInfoMap.values()) {
				if (registerInfo.packageName.equals(packageName)) {
					removePackageName = registerInfo.packageName;
					break;
				}
			}
			if (removePackageName != null) {
				mRegisterInfoMap.remove(removePackageName);
			}
			return baseResp.getResult();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * 设置自动更新
	 *
	 * @param packageName
	 * @param autoUpdate
	 */
	@Override
	public void setAutoUpdate(String packageName, boolean autoUpdate) {
		if (!registerInLegal(packageName)) {
			return;
		}

		try {
			APIManager.getInstance().getIpcClientAPI()
					.NanoIpcCallWithPb("rpcOTASetAutoUpdate", SetAutoUpdateReq.newBuilder()
							.setAutoUpdate(autoUpdate)
							.setPackageName(packageName).build(), BaseResp.class, NANO_IPC_CALL_TIMEOUT);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared by every package: register copies the latest value into each RegisterReq.
	 */
	private boolean mNotifyUpdate = false;

	/**
	 * 设置当发现更新时是否以notify的形式通知上层，默认为false。
	 *
	 * @param packageName
	 * @param notifyUpdate
	 */
	@Override
	public void setNotifyUpdate(String packageName, boolean notifyUpdate) {
		if (!registerInLegal(packageName)) {
			return;
		}

		try {
			IpcClientAPI ipcClientAPI = APIManager.getInstance().getIpcClientAPI();
			SetNotifyUpdateReq.Builder builder = SetNotifyUpdateReq.newBuilder();
			// Stored before the IPC call, so later registrations carry the flag even if this call
			// throws.
			mNotifyUpdate = notifyUpdate;
			ipcClientAPI.NanoIpcCallWithPb("rpcOTASetNotifyUpdate", builder
							.setNotifyUpdate(notifyUpdate)
							.setPackageName(packageName).build(), BaseResp.class, NANO_IPC_CALL_TIMEOUT);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置下载文件夹。
	 *
	 * @param packageName
	 * @param downloadDir
	 */
	@Override
	public void setDownloadDir(String packageName, String downloadDir) {
		if (!registerInLegal(packageName)) {
			return;
		}

		try {
			APIManager.getInstance().getIpcClientAPI()
					.NanoIpcCallWithPb("rpcOTASetDownloadDir", SetDownloadDirReq.newBuilder()
							.setDownloadDir(downloadDir)
							.setPackageName(packageName).build(), BaseResp.class, NANO_IPC_CALL_TIMEOUT);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 执行查询新版本更新
	 */
	@Override
	public void checkUpdate() {
		// Uses the app's own package name from initialize and skips the legality check.
		try {
			APIManager.getInstance().getIpcClientAPI()
					.NanoIpcCallWithPb("rpcOTACheckUpdate", BaseReq.newBuilder()
							.setPackageName(mPackageName).build(), BaseResp.class, NANO_IPC_CALL_TIMEOUT);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 安装更新
	 */
	@Override
	public void installUpdate(String packageName, OTAInstallType installType) {
		if (!registerInLegal(packageName)) {
			return;
		}

		try {
			// A null type falls back to AUTO; the SDK enum is mapped to the protobuf enum by
			// ordinal, so both must list their constants in the same order.
			OTAInstallType type = (installType != null) ? installType : OTAAPI.OTAInstallType.AUTO;
			APIManager.getInstance().getIpcClientAPI()
					.NanoIpcCallWithPb("rpcOTAInstallUpdate", InstallUpdateReq.newBuilder()
							.setPackageName(packageName)
							.setInstallType(OtaPb.OTAInstallType.forNumber(type.ordinal()))
							.build(), BaseResp.class, NANO_IPC_CALL_TIMEOUT);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only reached from the update-ready callback for a package taken from the registration cache,
	 * so it skips the legality check.
	 */
	private void performUpdate(String packageName) {

		try {
			APIManager.getInstance().getIpcClientAPI()
					.NanoIpcCallWithPb("rpcOTAPerformUpdate", BaseReq.newBuilder()
							.setPackageName(packageName).build(), BaseResp.class, NANO_IPC_CALL_TIMEOUT);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replays each cached registration with its stored arguments; register puts under the same
	 * key, which replaces a value without a structural change, so iterating the values while it
	 * runs is allowed.
	 */
	public void reconnect() {
		if (mRegisterInfoMap == null || mRegisterInfoMap.isEmpty()) {
			return;
		}
		for (RegisterInfo info : mRegisterInfoMap.values()) {
			register(info.packageName, info.appid, info.version,
					info.extra, info.autoUpdate, info.downloadDir, info.callback);
		}
	}

	/**
	 * 上层应用主动调用 重连方法
	 */
	public void reconnect(IWorker2ServiceInterface poolInterface) {
		// Any exception, including an interrupt during the sleep, ends the whole sequence
		// silently.
		try {
			//重新和动态进程注册
			if (mRegisterInfoMap != null && !mRegisterInfoMap.isEmpty()) {
				for (RegisterInfo info : mRegisterInfoMap.values()) {
					register(info.packageName, info.appid, info.version,
							info.extra, info.autoUpdate, info.downloadDir, info.callback);
				}
			}

			// Retries the binder lookup until a non-null proxy is obtained or MAX_RECONNECT_COUNT
			// attempts have failed.
			int reconnectCount = 0;
			while (reconnectCount < MAX_RECONNECT_COUNT) {
				if (connectFotaBinderInterface(poolInterface)) {
					Log.i(TAG, "reconnect success ");
					break;
				}
				Thread.sleep(500);
				reconnectCount++;
			}
			//注册监听
			if (!mOtaUpdateHandleListener.isEmpty()) {
				Set<Map.Entry<String, OTAUpdateInfoHandleListener>> entries = mOtaUpdateHandleListener.entrySet();
				for (Map.Entry<String, OTAUpdateInfoHandleListener> entry : entries) {
					registerOtaProcessNotification(entry.getKey(), entry.getValue());
				}
			}
		} catch (Exception e) {

		}

	}

	/**
	 * 外部 获取动态进程binder代理接口
	 *
	 * @return FOTAManagerInterface
	 */
	public FOTAManagerInterface getFOTAInterface() {
		// Null until connectFotaBinderInterface succeeds.
		return mFOTAManagerInterface;
	}

	private boolean connectFotaBinderInterface(IWorker2ServiceInterface poolInterface) {
		try {
			Log.i(TAG, "connectOtaUpdater");
			// AIDL's asInterface returns null for a null binder, so a service that has not
			// published the binder counts as a failed attempt.
			IBinder binder = poolInterface.queryBinder(Constants.ALIPAY_BINDER_FOTA_MANAGER);
			this.mFOTAManagerInterface = FOTAManagerInterface.Stub.asInterface(binder);
			return this.mFOTAManagerInterface != null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 注册
	 *
	 * @param packageName
	 * @param appid
	 * @param extra
	 * @param autoUpdate
	 * @param downloadDir
	 * @param callback
	 * @return
	 */
	@Override
	public int register(String packageName, String appid, String version, String extra, boolean autoUpdate,
	                    String downloadDir, OTAUpdateCallback callback) {
		if (!registerInLegal(packageName)) {
			return -1;
		}

		try {
			BaseResp baseResp = null;

			// Null extra and downloadDir become empty strings because protobuf setters reject
			// null; a null appid or version throws instead and register returns -1.
			RegisterReq request = RegisterReq.newBuilder().setAppid(appid)
					.setPackageName(packageName)
					.setExtra(extra == null ? "" : extra)
					.setDownloadDir(downloadDir == null ? "" : downloadDir)
					.setAutoUpdate(autoUpdate)
					.setNotifyUpdate(mNotifyUpdate)
					.setHandleUpdate(callback != null)
					.setVersion(version).build();

			// Falls back to the Context package name when mPackageName is empty; both come from
			// initialize.
			String processName = TextUtils.isEmpty(mPackageName) ? mContext.getPackageName() : mPackageName;

			// Whitelisted processes use the force-register RPC; every other process uses the
			// normal one.
			if (isInWhiteListProcess(processName)) {
				baseResp = (BaseResp) APIManager.getInstance().getIpcClientAPI()
						.NanoIpcCallWithPb("rpcOTAForceRegister", request, BaseResp.class, NANO_IPC_CALL_TIMEOUT);
			} else {
				baseResp = (BaseResp) APIManager.getInstance().getIpcClientAPI()
						.NanoIpcCallWithPb("rpcOTARegister", request, BaseResp.class, NANO_IPC_CALL_TIMEOUT);
			}

			// The cache keeps the caller's raw arguments, so a replay goes through the same null
			// defaulting. The entry is stored before the result is read, so it is stored even when
			// the result is nonzero.
			RegisterInfo info = new RegisterInfo(packageName, appid, version, extra, autoUpdate, downloadDir, callback);
			mRegisterInfoMap.put(packageName, info);
			return baseResp.getResult();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return -1;
	}

	@Override
	public void sendFirmwareOtaStatus(FirmwareReportInfo report) {
		try {
			// No legality check; a null report throws inside the try and nothing is sent.
			SendFirmwareStatusReq request = SendFirmwareStatusReq.newBuilder()
					.setTaskId(report.getTaskId())
					.setFirmwareId(report.getFirmwareId())
					.setFromVersion(report.getFromVersion())
					.setToVersion(report.getToVersion())
					.setStartTimestamp(report.getStartTimestamp())
					.setStatus(report.getStatus())
					.build();
			APIManager.getInstance().getIpcClientAPI()
					.NanoIpcCallWithPb("rpcOTASendFirmwareStatus", request, BaseResp.class, NANO_IPC_CALL_TIMEOUT);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	/**
	 * 查询当前应用是否可以执行升级
	 *
	 * @return
	 */
	@Override
	public int checkOtaExecuteUpdate() {
		// Returns the remote result unchanged, or -1 on any failure.
		try {
			BaseResp baseResp = null;
			baseResp = (BaseResp) APIManager.getInstance().getIpcClientAPI()
					.NanoIpcCallWithPb("rpcCheckExecuteUpdate", BaseReq.newBuilder()
							.setPackageName(mPackageName).build(), BaseResp.class, NANO_IPC_CALL_TIMEOUT);
			return baseResp.getResult();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public void installUpdate() {
		try {
			APIManager.getInstance().getIpcClientAPI()
					.NanoIpcCallWithPb("rpcInstallUpdate", BaseReq.newBuilder()
							.setPackageName(mPackageName).build(), BaseResp.class, NANO_IPC_CALL_TIMEOUT);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 提供ota更新全局通知能力（包括泛化）
	 *
	 * @param otaGlobalUpdateCallback
	 */
	@Override
	public void registerOtaGlobalNotification(OTAGlobalUpdateCallback otaGlobalUpdateCallback) {
		// The callback is stored before the remote flag is switched on; a null callback still
		// enables the flag, but mGlobalUpdateCallback then ignores the pushes.
		mGlobalCallback = otaGlobalUpdateCallback;
		Log.i(TAG, "registerOtaGlobalNotification ");
		setGlobalUpdateNotify();
	}

	/**
	 * 打开设置全局监听开关
	 */
	private void setGlobalUpdateNotify() {
		try {
			Log.i(TAG, "setGlobalUpdateNotify ");
			APIManager.getInstance().getIpcClientAPI()
					.NanoIpcCallWithPb("rpcOTASetGlobalNotify", SetGlobalNotify.newBuilder()
							.setGlobalNotify(true).build(), BaseResp.class, NANO_IPC_CALL_TIMEOUT);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化
	 */
	@Override
	public void initialize(Context context, String isvId) {
		mContext = context;
		mIsvId = isvId;
		// Must be set before any subscription fires, since both callbacks and registerInLegal
		// compare against it.
		mPackageName = context.getPackageName();

		// 订阅ota相应通知
		APIManager.getInstance().getIpcClientAPI().SubscribeIpcMsg("rpcOTAUpdateReady",
				mUpdateReadyCallback, OtaPb.UpdateInfo.class);
		APIManager.getInstance().getIpcClientAPI().SubscribeIpcMsg("rpcOTAUpdateNotify",
				mGlobalUpdateCallback, OtaPb.UpdateInfo.class);

		try {
			// If the lookup fails, mVersionName stays null and the error is only printed.
			mVersionName = context.getPackageManager()
					.getPackageInfo(mPackageName, 0).versionName;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores packages that are not cached or were registered without a callback. With a download
	 * URL, the callback is told first and then performUpdate runs. Without one, the callback picks
	 * the install type, a null type becomes AUTO in installUpdate, and installUpdate applies the
	 * legality check again.
	 */
	private IpcSubscribeCallback mUpdateReadyCallback = new IpcSubscribeCallback() {
		@Override
		public void onRecvSubscribeIpcMsg(String topic, GeneratedMessageV3 message) {
			UpdateInfo updateInfo = new UpdateInfo((OtaPb.UpdateInfo) message);
			Log.d(TAG, " update info package: " + updateInfo.packageName);
			RegisterInfo registerInfo = mRegisterInfoMap.get(updateInfo.packageName);
			if (registerInfo == null || registerInfo.callback == null) {
				return;
			}
			if (updateInfo.downloadUrl != null) {  // 有下载地址，先通知上层再执行更新
				registerInfo.callback.handleUpdateBeforeDownload(updateInfo);
				performUpdate(registerInfo.packageName);
			} else { // 无下载地址，由上层回调决定安装方式
				OTAInstallType installType = registerInfo.callback.handleUpdate(updateInfo);
				installUpdate(registerInfo.packageName, installType);
			}
		}
	};

	/**
	 * Not filtered by registration; only the global callback chooses the install type, and
	 * installUpdate's legality check then limits which packages are acted on.
	 */
	private IpcSubscribeCallback mGlobalUpdateCallback = new IpcSubscribeCallback() {
		@Override
		public void onRecvSubscribeIpcMsg(String topic, GeneratedMessageV3 message) {
			UpdateInfo updateInfo = new UpdateInfo((OtaPb.UpdateInfo) message);
			Log.d(TAG, "global update info package: " + updateInfo.packageName);
			if (mGlobalCallback != null) {
				OTAInstallType installType = mGlobalCallback.onOtaUpdateChanged(updateInfo);
				installUpdate(updateInfo.packageName, installType);
			}
		}
	};

	/**
	 * Grants a request for the app's own package, or for any package when the app itself is
	 * whitelisted. For example, an app that is not whitelisted asking for another package gets
	 * false. A null package name is always refused.
	 */
	private boolean registerInLegal(String packageName) {
		if (packageName == null) {
			return false;
		}

		if (packageName.equals(mPackageName)) {
			return true;
		}

		if (isInWhiteListProcess(mPackageName)) {
			return true;
		}

		return false;
	}

	/**
	 * Exact, case-sensitive match against two fixed package names.
	 */
	private boolean isInWhiteListProcess(String packageName) {
		return packageName.equals("com.alipay.iot.osupdate")
				|| packageName.equals("com.alipay.iot.appcenter");
	}

	@Override
	public void finallize() {
		// Clears the cache so a later reconnect replays nothing; the two listener maps are left as
		// they are.
		mRegisterInfoMap.clear();
		APIManager.getInstance().getIpcClientAPI().UnsubscribeIpcMsg("rpcOTAUpdateReady");
		APIManager.getInstance().getIpcClientAPI().UnsubscribeIpcMsg("rpcOTAUpdateNotify");
	}

	@Override
	public void registerOtaProcessNotification(@NonNull String targetId, OTAUpdateInfoHandleListener otaUpdateInfoHandleListener) {
		try {
			// Only whitelisted target ids are accepted; any other id returns silently.
			if (!isInWhiteListProcess(targetId)) {
				return;
			}

			Log.e(TAG, "registerOtaProcessNotification binder start");
			// Stored before the proxy check, so reconnect can complete the binder registration
			// once a proxy exists.
			mOtaUpdateHandleListener.put(targetId, otaUpdateInfoHandleListener);
			if (mFOTAManagerInterface == null) {
				return;
			}
			mFOTAManagerInterface.registerOtaProcessNotification(targetId, otaUpdateInfoHandleListener);

			Log.e(TAG, "registerOtaProcessNotification binder end");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unregisterOtaProcessNotification(@NonNull String targetId) {
		if (mFOTAManagerInterface == null) {
			return;
		}
		try {
			Log.e(TAG, "unregisterOtaProcessNotification binder start");
			mFOTAManagerInterface.unregisterOtaProcessNotification(targetId);
			// The local entry is dropped only after the remote call returns without throwing; with
			// no proxy, nothing changes locally.
			if (mOtaUpdateHandleListener.containsKey(targetId)) {
				mOtaUpdateHandleListener.remove(targetId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int setOtaAutoDownload(@NonNull String targetId, boolean autoDownload) {
		try {
			// Returns -101 for a target id that is not whitelisted or for any exception, -102 when
			// there is no proxy, and 0 once the remote call returns.
			if (!isInWhiteListProcess(targetId)) {
				return -101;
			}
			Log.i(TAG, "setOtaAutoDownload autoDownload= " + autoDownload);
			if (mFOTAManagerInterface == null) {
				return -102;
			}
			mFOTAManagerInterface.setOtaAutoDownload(targetId, autoDownload);
			Log.e(TAG, "setOtaAutoDownload binder end");
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -101;
	}

	@Override
	public int setOtaAutoInstall(@NonNull String targetId, boolean autoInstall) {
		try {
			if (!isInWhiteListProcess(targetId)) {
				return -101;
			}
			Log.i(TAG, "setOtaAutoInstall autoInstall= " + autoInstall);
			if (mFOTAManagerInterface == null) {
				return -102;
			}
			Log.e(TAG, "setOtaAutoInstall binder end");
			// Returns the remote service's own result code.
			return mFOTAManagerInterface.setOtaAutoInstall(targetId, autoInstall);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -101;
	}

	@Override
	public boolean isOtaAutoDownload() {
		try {
			// Returns false both without a proxy and on failure, so a caller cannot tell either
			// case from a real false.
			if (mFOTAManagerInterface == null) {
				return false;
			}
			return mFOTAManagerInterface.getOtaAutoDownload();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean isOtaAutoInstall() {
		try {
			if (mFOTAManagerInterface == null) {
				return false;
			}
			return mFOTAManagerInterface.getOtaAutoInstall();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public int startFotaAppDownload(@NonNull String installerPackage, @NonNull String installAppId, @NonNull String installAppPackage) {
		try {
			// Returns -101 with no process listener at all, -1 when installerPackage has none, and
			// -102 without a proxy. Only RemoteException is caught here; other exceptions reach
			// the caller.
			if (mOtaUpdateHandleListener.isEmpty()) {
				return -101;
			}
			if (!mOtaUpdateHandleListener.containsKey(installerPackage)) {
				return -1;
			}
			if (mFOTAManagerInterface == null) {
				return -102;
			}
			return mFOTAManagerInterface.startFotaAppDownload(installAppId, installAppPackage);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -101;
	}

	@Override
	public int registerOtaDownloadListener(String targetAppId, OTAUpdateDownloadListener downloadListener) {
		try {
			// Stored before the proxy check, so a -102 return still leaves the listener in the
			// local map.
			mOtaDownloadListener.put(targetAppId, downloadListener);
			if (mFOTAManagerInterface == null) {
				return -102;
			}
			return mFOTAManagerInterface.registerOtaDownloadListener(targetAppId, mPackageName, downloadListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -101;
	}

	@Override
	public int unregisterOtaDownloadListener(String targetAppId) {
		try {
			if (mFOTAManagerInterface == null) {
				return -102;
			}
			// The app's own package name goes along with the target id, and the local entry is
			// removed only when the remote call reports 0.
			int ret = mFOTAManagerInterface.unregisterOtaDownloadListener(targetAppId, mPackageName);
			if (ret == 0 && mOtaDownloadListener.containsKey(targetAppId)) {
				mOtaDownloadListener.remove(targetAppId);
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -101;
	}
}
