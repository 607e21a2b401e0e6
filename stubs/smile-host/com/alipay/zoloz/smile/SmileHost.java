// Stand-in of the host app com.alipay.zoloz.smile (face pay), for the Robolectric host.
// install() puts the package on the host with its meta-data supportedFeatures, routes the SDK's bind
// intent (action com.alipay.zoloz.smile2pay.Smile2PayService, package com.alipay.zoloz.smile) to the
// face pay service (Smile2PayService, beside this file), those of BPaaS and scan pay to theirs, and
// binds the app's AliveService, as the host does. A run makes the host act through its services
// (service presents a face) and restart(). A host installed later on the same JVM replaces it, as a
// new install of the app ends the old one's process.
package com.alipay.zoloz.smile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.alipay.zoloz.smile2pay.booth.AliveService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class SmileHost {
    public static final String PACKAGE = "com.alipay.zoloz.smile";
    public static final String SMILE2PAY_ACTION = "com.alipay.zoloz.smile2pay.Smile2PayService";
    public static final ComponentName SMILE2PAY = new ComponentName(PACKAGE, PACKAGE + ".Smile2PayService");
    /**
     * The package's meta-data supportedFeatures: what this host offers, comma separated.
     */
    public static final String SUPPORTED_FEATURES = "detect,verify,featureDatabase,query,booth";

    public final Smile2PayService service = new Smile2PayService();
    /** The BPaaS service, behind its own bind intent. */
    public final BPaaSService2 bpaas = new BPaaSService2();
    /** The scan pay service, behind its own bind intent. */
    public final Scan2PayService scan = new Scan2PayService();
    /**
     * The binder of the app's AliveService, which the host holds.
     */
    public final IBinder alive;

    private static SmileHost installed;

    private SmileHost(IBinder alive) {
        this.alive = alive;
    }

    /**
     * Installs a new host app: the package, the face pay service behind the bind intent, and its
     * binding of the app's AliveService.
     */
    public static SmileHost install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("supportedFeatures", SUPPORTED_FEATURES);
        info.applicationInfo.metaData.putString("bpaas_sdk_version", BPaaSService2.SDK_VERSION);
        shadowOf(app.getPackageManager()).installPackage(info);

        Intent aliveIntent = new Intent().setClassName(app, AliveService.class.getName());
        SmileHost host = new SmileHost(Robolectric.buildService(AliveService.class, aliveIntent)
                .create().get().onBind(aliveIntent));
        host.offer(app);
        if (installed != null) {
            installed.disconnect();
        }
        installed = host;
        return host;
    }

    private void offer(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SMILE2PAY_ACTION).setPackage(PACKAGE), SMILE2PAY, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BPaaSService2.ACTION).setPackage(PACKAGE), BPaaSService2.COMPONENT, bpaas);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Scan2PayService.ACTION).setPackage(PACKAGE), Scan2PayService.COMPONENT, scan);
        // The SDK's worker waits for onServiceConnected, which must not wait for the main looper.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        // As on Android, unbindService tells the connection nothing.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * The host's process ends and starts again, on the application of the running test: the
     * service's flows and registrations end (its databases stay), each connection to it is told it
     * is lost, and the bind intent leads to it again.
     */
    public void restart() {
        service.restart();
        offer(RuntimeEnvironment.getApplication());
        disconnect();
    }

    /**
     * A copy of the running test's bound connections whose class lies in the package prefix: those
     * of one part of the SDK. A copy, as each connection may unbind when told it is lost.
     */
    static List<ServiceConnection> connectionsOf(String prefix) {
        List<ServiceConnection> found = new ArrayList<>();
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            if (connection.getClass().getName().startsWith(prefix)) {
                found.add(connection);
            }
        }
        return found;
    }

    private void disconnect() {
        for (ServiceConnection connection : service.connections) {
            service.connections.remove(connection);
            connection.onServiceDisconnected(SMILE2PAY);
        }
    }
}
