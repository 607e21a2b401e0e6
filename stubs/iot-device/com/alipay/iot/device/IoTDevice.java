// Stand-in of the device's IoT service package com.alipay.iot.service, for the Robolectric host.
// install() puts the package on the host (version 4.2.0, so that the SDK's detection passes as on
// a current device) and routes the SDK's bind intent (action and package com.alipay.iot.service)
// to the binder pool. The pool's binder named "general" answers the device's identity from this
// object's fields, which a run may change at any time; report calls are recorded in reports, and
// paymentSign signs with the device's key. Each further service of the device stands in a file of
// its own beside this one and is registered here: numbered binders in binders, bind intents by offer.
package com.alipay.iot.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.Base64;

import com.alipay.iot.service.IWorker2ServiceInterface;
import com.alipay.iot.service.general.IGeneralInterface;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class IoTDevice {
    public static final String SERVICE_PACKAGE = "com.alipay.iot.service";
    public static final String SERVICE_VERSION_NAME = "4.2.0";
    public static final int SERVICE_VERSION_CODE = 1;

    public volatile String deviceId = "IOT0000000000001";
    public volatile String deviceSn = "SN0000000001";
    public volatile String apdidToken = "apdid-token-0001";
    /**
     * 1 when online.
     */
    public volatile int deviceStatus = 1;
    public volatile String supplierId = "SUPPLIER0001";
    public volatile String productKey = "PRODUCT0001";
    public volatile String itemId = "ITEM0001";
    public volatile String ioTSDKVersion = SERVICE_VERSION_NAME;
    public volatile String iotDid = "IOTDID0000000001";
    /**
     * The device's payment key: HMAC-SHA256 signs what the SDK asks it to sign.
     */
    public volatile byte[] paymentKey = "device-payment-key-0001".getBytes(StandardCharsets.UTF_8);
    /**
     * The payment service's answer code: 0 signs; a run sets another to make the device refuse.
     */
    public volatile int paymentSignCode = 0;

    /**
     * What the general binder's report calls got: the call's name, then its arguments.
     */
    public final List<List<Object>> reports = new CopyOnWriteArrayList<>();

    /**
     * The pool's numbered binders, by binder code, put there by the services that answer them.
     */
    final Map<Integer, IBinder> binders = new ConcurrentHashMap<>();
    private final Pool pool = new Pool();
    private final General general = new General();

    // The device's further services, each in a file of its own; a run makes the device act through them.
    // Binders:
    public final ConfigService config = new ConfigService();
    public final MessageService messages = new MessageService();
    public final NetworkService network = new NetworkService(this);
    public final KitService kit = new KitService();
    public final FotaService fota = new FotaService();
    public final AppDistributionService appDistribution = new AppDistributionService();
    public final ResourceService resources = new ResourceService();
    /**
     * The bus service (CloudBus): sub-devices in range, devices, services and their calls.
     */
    public final XconnectServer bus = new XconnectServer(this);
    // IPC topics:
    public final PaymentSecurityService security = new PaymentSecurityService(this);
    public final VoiceSoundService sound = new VoiceSoundService();
    public final AppConfigDataService appConfig = new AppConfigDataService();
    public final OtaService ota = new OtaService();
    public final TinyAppTopics tinyApps = new TinyAppTopics();
    public final AppRegistry apps = new AppRegistry();
    public final OfflinePayService offlinePay = new OfflinePayService();
    public final DoubleOfflinePayService doubleOfflinePay = new DoubleOfflinePayService();
    public final XpConnectService xpConnect = new XpConnectService(this);

    /**
     * Installs a new device on the host: the service package, and its binder pool behind the bind
     * intent. The IPC side (IoTDeviceIpc) starts empty.
     */
    public static IoTDevice install(Application app) {
        IoTDeviceIpc.reset();
        PackageInfo info = new PackageInfo();
        info.packageName = SERVICE_PACKAGE;
        info.versionName = SERVICE_VERSION_NAME;
        info.versionCode = SERVICE_VERSION_CODE;
        shadowOf(app.getPackageManager()).installPackage(info);

        IoTDevice device = new IoTDevice();
        offer(app, SERVICE_PACKAGE, SERVICE_PACKAGE, "IoTService", device.pool);
        device.config.offer(app);
        device.messages.offer(app);
        device.network.offer(app);
        device.kit.offer(app);
        device.binders.put(1010, device.fota);
        device.binders.put(1000, device.appDistribution);
        device.binders.put(1020, device.resources);
        offer(app, XconnectServer.ACTION, SERVICE_PACKAGE, "XconnectService", device.bus);
        device.security.handleTopics();
        device.sound.handleTopics();
        device.appConfig.handleTopics();
        device.ota.handleTopics();
        device.tinyApps.handleTopics();
        device.apps.handleTopics();
        device.offlinePay.handleTopics();
        device.doubleOfflinePay.handleTopics();
        device.xpConnect.handleTopics();
        return device;
    }

    /**
     * Routes a bind intent (action, package) to binder, and lists the service for that intent,
     * so that the SDK's queryIntentServices finds it. As on Android, unbindService calls no
     * onServiceDisconnected.
     */
    static void offer(Application app, String action, String pkg, String service, IBinder binder) {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Intent intent = new Intent(action).setPackage(pkg);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(pkg, pkg + "." + service), binder);
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = pkg;
        resolve.serviceInfo.name = pkg + "." + service;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolve);
    }

    /**
     * The payment service's signature of code, amount and mode: Base64 of their HMAC-SHA256 under
     * paymentKey.
     */
    public String sign(String code, String amount, int mode) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(paymentKey, "HmacSHA256"));
            byte[] signature = mac.doFinal((code + "|" + amount + "|" + mode).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The service dies: every death recipient linked to its binder is told, on this thread.
     */
    public void killService() {
        for (IBinder.DeathRecipient recipient : pool.recipients) {
            recipient.binderDied();
        }
    }

    private class Pool extends IWorker2ServiceInterface.Stub {
        final List<DeathRecipient> recipients = new CopyOnWriteArrayList<>();

        @Override
        public IBinder queryBinder(int binderCode) {
            return binders.get(binderCode);
        }

        @Override
        public IBinder queryBinderByName(String name) {
            return "general".equals(name) ? general : null;
        }

        // A local binder keeps no death recipients of its own, so the pool keeps them.
        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            recipients.add(recipient);
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            return recipients.remove(recipient);
        }
    }

    private class General extends IGeneralInterface.Stub {
        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public String getDeviceSn() {
            return deviceSn;
        }

        @Override
        public String getApdidToken() {
            return apdidToken;
        }

        @Override
        public int getDeviceStatus() {
            return deviceStatus;
        }

        @Override
        public String getSupplierId() {
            return supplierId;
        }

        @Override
        public String getProductKey() {
            return productKey;
        }

        @Override
        public String getItemId() {
            return itemId;
        }

        @Override
        public String getIoTSDKVersion() {
            return ioTSDKVersion;
        }

        @Override
        public String getIotDid() {
            return iotDid;
        }

        @Override
        public void reportKeyValue(String operationType, String uuid, Map keyValues) {
            reports.add(Arrays.asList("reportKeyValue", operationType, uuid, keyValues));
        }

        @Override
        public void report(String operationType, String uuid, String logData) {
            reports.add(Arrays.asList("report", operationType, uuid, logData));
        }

        /**
         * Recorded and accepted: 0.
         */
        @Override
        public int reportTransactionData(String amount, String payResult, String deviceId, String tid) {
            reports.add(Arrays.asList("reportTransactionData", amount, payResult, deviceId, tid));
            return 0;
        }

        /**
         * "code::::signature"; with a code other than 0, "code::::refused <mode>" in its place.
         */
        @Override
        public String paymentSign(String code, String amount, int mode) {
            int answer = paymentSignCode;
            return answer + "::::" + (answer == 0 ? sign(code, amount, mode) : "refused " + mode);
        }
    }
}
