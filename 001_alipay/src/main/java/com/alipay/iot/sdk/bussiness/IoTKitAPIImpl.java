/*
 * Connects to an external kit service through Android service binding and relays the events that
 * service pushes back to one registered listener. initialize must run first, because every lookup,
 * bind and unbind goes through the stored Context. startIoTKit asks for a bind. Once the
 * connection arrives, onServiceConnected wraps the binder and registers this object as the
 * callback, so the service's events reach onIoTKitEvent. The proxy field decides whether binding
 * or unbinding may proceed, and stopIoTKit clears the listener, the callback registration and the
 * binding in that order.
 */
package com.alipay.iot.sdk.bussiness;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.iot.iotkit.IIoTKitCallback;
import com.alipay.iot.iotkit.IIoTKitInterface;
import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.datadriver.DataDriverAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts both as the IoTKitAPI implementation and as the binder callback stub the remote service
 * calls into; this same instance is handed to bindXPConnection.
 */
public class IoTKitAPIImpl extends IIoTKitCallback.Stub implements IoTKitAPI {
    private static final String TAG = IoTKitAPIImpl.class.getSimpleName();

    /**
     * Set in onServiceConnected; while non-null, bindNetworkService refuses to bind again and
     * unbindNetworkService is allowed to unbind.
     */
    private IIoTKitInterface mIIoTKitInterface = null;
    /**
     * When null, incoming events are logged and dropped in onIoTKitEvent.
     */
    private IoTKitEventListener mEventListener = null;
    /**
     * Assigned only by initialize; checkServiceExist, bindNetworkService and unbindNetworkService
     * all dereference it.
     */
    private Context mContext = null;

    @Override
    public void initialize(Context context, String isvId) {
        mContext = context;
    }

    @Override
    public void finallize() {
    }

    @Override
    public boolean startIoTKit(IoTKitEventListener listener) {
        // A true result only means the bind was requested; events start after onServiceConnected
        // runs.
        if(!bindNetworkService()) {
            return false;
        }

        // Stored only after a successful bind request, so a failed start leaves any earlier
        // listener in place.
        mEventListener = listener;
        return true;
    }

    @Override
    public void stopIoTKit() {
        // Cleared first so that any event arriving during teardown is dropped by onIoTKitEvent.
        mEventListener = null;
        if(mIIoTKitInterface != null) {
            try {
                // Unregisters the callback while the proxy is still usable, before the service is
                // unbound.
                mIIoTKitInterface.unbindXPConnection();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        unbindNetworkService();
        // Cleared only after unbinding, because unbindNetworkService does nothing when the proxy
        // is already null.
        mIIoTKitInterface = null;
    }

  private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // asInterface yields null for a null binder, and in that case no callback is
            // registered.
            mIIoTKitInterface = IIoTKitInterface.Stub.asInterface(service);
            if(mIIoTKitInterface != null) {
                try {
                  // Registers this object so the service can call onIoTKitEvent on it.
                  mIIoTKitInterface.bindXPConnection(IoTKitAPIImpl.this);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.e(TAG,"bindXPConnection with exception : " + e.getLocalizedMessage());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // Unbinds while the stale proxy is still set, since unbindNetworkService needs it
            // non-null, then clears it so that bindNetworkService accepts a fresh bind.
            unbindNetworkService();
            mIIoTKitInterface = null;
            bindNetworkService();
        }
    };

    private void unbindNetworkService() {
        // Skips unbinding when no connection was ever made or when the service no longer resolves.
        if(mIIoTKitInterface == null) {
            return;
        }
        if(!checkServiceExist()) {
            return;
        }
        mContext.unbindService(mServiceConnection);
    }

    /**
     * Returns false when already connected, when nothing resolves the kit action, or when
     * bindService refuses or throws. Otherwise returns true once the bind is requested.
     */
    private boolean bindNetworkService() {
        Log.i(TAG, "bindNetworkService begin");
        if(mIIoTKitInterface != null) {
            return false;
        }
        if(!checkServiceExist()) {
            return false;
        }
        Log.d(TAG, "bindNetworkService");
        Intent intent = new Intent();
        // Action and package match those in checkServiceExist, so the existence check and the bind
        // target the same service.
        intent.setAction("com.alipay.iot.service.kitservice");
        intent.setPackage("com.alipay.iot.kit");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // BIND_AUTO_CREATE creates the service if it is not running; a false return means the
            // system could not bind.
            if (!mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                return false;
            }
        }catch(Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
            return false;
        }
        Log.i(TAG, "bindNetworkService end");
        return true;
    }
    /**
     * Resolves the same explicit intent through PackageManager and is true only when at least one
     * service matches.
     */
    private boolean checkServiceExist() {
        boolean isServiceExist = false;
        PackageManager pm = mContext.getPackageManager();
        final Intent intent = new Intent();
        intent.setAction("com.alipay.iot.service.kitservice");
         intent.setPackage("com.alipay.iot.kit");
        List<ResolveInfo> pkList = pm.queryIntentServices(intent, PackageManager.MATCH_ALL);
        isServiceExist = pkList != null && !pkList.isEmpty();
        Log.d(TAG, "service exist = " + isServiceExist );
        return isServiceExist;
    }

    @Override
    public void onIoTKitEvent(String event,  Bundle bundle) throws RemoteException {
        if(mEventListener == null) {
          Log.i(TAG, "onIoTKitEvent interface is null");
          return;
        }

        // Bind and unbind events are forwarded with this map left empty; event strings not matched
        // below forward nothing.
        Map<String, String> map = new HashMap<String, String>();
        Log.d(TAG, "onIoTKitEvent is : " + event + ", params is : " + (bundle != null? bundle.toString():""));
        if(event.equals("com.alipay.iot.bind")) {
            mEventListener.onKitEvent(IoTKitEvent.IOT_KIT_EVENT_BIND, map);
        } else if(event.equals("com.alipay.iot.unbind")){
            mEventListener.onKitEvent(IoTKitEvent.IOT_KIT_EVENT_UNBIND, map);
        } else if (event.equals("com.alipay.iot.trade")) {
            // getString gives null for a missing key, and those nulls become "" below, so all six
            // string keys always appear in the map.
            String amount = bundle.getString("amount");
            String tradeId = bundle.getString("trade_id");
            String suffix = bundle.getString("suffix");
            String voiceCategory = bundle.getString("voice_category");
            String timestamp = bundle.getString("timestamp");
            String timeout = bundle.getString("timeout");
            // The four numeric values are read untyped and cast to Integer, and each is put in the
            // map only when present; a speed of 3, for example, becomes "3".
            Integer moneySwitch = (Integer) bundle.get("money_switch");
            Integer mergeSwitch = (Integer) bundle.get("merge_switch");
            Integer discountTag = (Integer) bundle.get("discount_tag");
            Integer speed = (Integer) bundle.get("speed");

            map.put("amount", amount != null ? amount : "");
            map.put("trade_id", tradeId != null ? tradeId : "");
            map.put("suffix", suffix != null ? suffix : "");
            map.put("voice_category", voiceCategory != null ? voiceCategory : "");
            map.put("timestamp", timestamp != null ? timestamp : "");
            map.put("timeout", timeout != null ? timeout : "");

            if(moneySwitch != null) {
                map.put("money_switch", moneySwitch.toString());
            }
            if(mergeSwitch != null) {
                map.put("merge_switch", mergeSwitch.toString());
            }
            if(discountTag != null) {
                map.put("discount_tag", discountTag.toString());
            }
            if(speed != null) {
                map.put("speed", speed.toString());
            }

            // The trade id goes to DataDriverAPI only when it is non-empty, and this happens
            // before the listener is notified.
            if (!TextUtils.isEmpty(tradeId)) {
                Log.d(TAG, "dataDriverReportTransaction");
                APIManager.getInstance().getDataDriverAPI().dataDriverReportTransaction(DataDriverAPI.TransactionDataType.TransactionDataTypeTradeId, tradeId);
            }
            // Trade events reach the listener as IOT_KIT_EVENT_TRACE, carrying the map built
            // above.
            mEventListener.onKitEvent(IoTKitEvent.IOT_KIT_EVENT_TRACE, map);
        }
    }
}
