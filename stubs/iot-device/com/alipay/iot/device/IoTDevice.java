// Stand-in of the device's IoT service package com.alipay.iot.service, for the Robolectric host.
// install() puts the package on the host (version 4.2.0, so that the SDK's detection passes as on
// a current device) and routes the SDK's bind intent (action and package com.alipay.iot.service)
// to the binder pool. The pool's binder named "general" answers the device's identity from this
// object's fields, which a run may change at any time; report calls are recorded in reports.
package com.alipay.iot.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import com.alipay.iot.service.IWorker2ServiceInterface;
import com.alipay.iot.service.general.IGeneralInterface;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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
     * What the general binder's report calls got: the call's name, then its arguments.
     */
    public final List<List<Object>> reports = new CopyOnWriteArrayList<>();

    private final Pool pool = new Pool();
    private final General general = new General();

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
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SERVICE_PACKAGE).setPackage(SERVICE_PACKAGE),
                new ComponentName(SERVICE_PACKAGE, SERVICE_PACKAGE + ".IoTService"), device.pool);
        return device;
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

        /**
         * The numbered binders come with the services that answer them; none is here yet.
         */
        @Override
        public IBinder queryBinder(int binderCode) {
            return null;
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
         * Signing belongs to the device's payment service, which is not here yet: no signature.
         */
        @Override
        public String paymentSign(String code, String amount, int mode) {
            return null;
        }
    }
}
