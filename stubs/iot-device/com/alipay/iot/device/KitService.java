// Stand-in of the device's IoTKit app: the package com.alipay.iot.kit and its kit service (action
// com.alipay.iot.service.kitservice, IIoTKitInterface). It keeps the callback bindXPConnection
// gives, and send hands it an event (com.alipay.iot.bind, com.alipay.iot.unbind,
// com.alipay.iot.trade with the trade's Bundle).
package com.alipay.iot.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.RemoteException;

import com.alipay.iot.iotkit.IIoTKitCallback;
import com.alipay.iot.iotkit.IIoTKitInterface;

public class KitService extends IIoTKitInterface.Stub {
    public static final String KIT_PACKAGE = "com.alipay.iot.kit";

    /**
     * The callback of the bound connection; null when none is bound.
     */
    public volatile IIoTKitCallback callback;

    /**
     * Installs the kit package on app's host and routes its service's bind intent.
     */
    public void offer(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = KIT_PACKAGE;
        info.versionName = "1.0.0";
        shadowOf(app.getPackageManager()).installPackage(info);
        IoTDevice.offer(app, "com.alipay.iot.service.kitservice", KIT_PACKAGE, "KitService", this);
    }

    /**
     * Hands event and bundle to the bound callback; false when none is bound.
     */
    public boolean send(String event, Bundle bundle) throws RemoteException {
        IIoTKitCallback bound = callback;
        if (bound == null) {
            return false;
        }
        bound.onIoTKitEvent(event, bundle);
        return true;
    }

    @Override
    public void bindXPConnection(IIoTKitCallback callback) {
        this.callback = callback;
    }

    @Override
    public void unbindXPConnection() {
        callback = null;
    }
}
