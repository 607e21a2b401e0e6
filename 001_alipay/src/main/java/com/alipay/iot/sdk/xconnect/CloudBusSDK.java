/*
 * Validates device-bus calls from the app, then posts the real work to the CloudBusCore worker
 * handler and returns a status code at once; actual results reach the caller later through ack
 * callbacks. Outgoing requests go through clientReqToServer, which sends via
 * CloudBusCore.clientToServer and stores the ack in mCallbackMap under its request id;
 * handleBusAckToDevice later looks that id up, delivers a success or timeout result and drops the
 * entry. Incoming remote requests enter through handleBusReqToDevice and are routed to the
 * CloudBusListener registered for the target device and service key. Any failure on that path is
 * answered through innerErrorThisAckRemote. The init flag and a non-null gateway device gate
 * almost every public call, and mXpDeviceManager holds the devices that may be addressed locally.
 */
package com.alipay.iot.sdk.xconnect;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alipay.iot.sdk.xconnect.ack.BindAck;
import com.alipay.iot.sdk.xconnect.ack.CallbackWrapper;
import com.alipay.iot.sdk.xconnect.ack.CloudBusListener;
import com.alipay.iot.sdk.xconnect.ack.ConnectAck;
import com.alipay.iot.sdk.xconnect.ack.DeviceListAck;
import com.alipay.iot.sdk.xconnect.ack.DisconnectAck;
import com.alipay.iot.sdk.xconnect.ack.DiscoveryAck;
import com.alipay.iot.sdk.xconnect.ack.DiscoveryAckWrapper;
import com.alipay.iot.sdk.xconnect.ack.InitCallback;
import com.alipay.iot.sdk.xconnect.ack.IxpAck;
import com.alipay.iot.sdk.xconnect.ack.RegisterServiceAck;
import com.alipay.iot.sdk.xconnect.ack.RegisterServiceAckWrapper;
import com.alipay.iot.sdk.xconnect.ack.RemoteAck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudBusSDK implements CloudBusApi{
    private static final String TAG = CloudBusSDK.class.getSimpleName();

    /**
     * volatile is required by the double-checked locking in getApi, so that another thread never
     * sees a partly built instance.
     */
    private static volatile CloudBusSDK sInstance = null;

    // init callback
    private List<InitCallback> finishCallbackList = new ArrayList<InitCallback>();

    // request id- callback
    private Map<Long, CallbackWrapper> mCallbackMap = new HashMap<Long, CallbackWrapper>();  // RequestId -> CallbackWrap

    /**
     * Local registry of addressable devices keyed by xp id; it is filled by initCallback (gateway)
     * and by successful discovery, and emptied by clearCache and deInitialize.
     */
    private XpDeviceManager mXpDeviceManager = new XpDeviceManager();

    private Context mContext;
    /**
     * Shared core that owns the worker handler, the init flag, request id generation and the
     * actual transport to the server.
     */
    private CloudBusCore mBusCore;

    /**
     * Only the context passed to the first getApi call is kept; it supplies the package name used
     * by initialize.
     */
    private CloudBusSDK(Context context) {
        mContext = context;
        mBusCore = CloudBusCore.getInstance(context);
    }

    /**
     * Double-checked locking: the unsynchronized null check avoids taking the lock once the
     * instance exists, and the second check inside the lock stops two racing first callers from
     * each building one; later context arguments are ignored.
     */
    public static CloudBusApi getApi(Context context) {
        if (null == sInstance) {
            synchronized (CloudBusSDK.class) {
                if (null == sInstance) {
                    sInstance = new CloudBusSDK(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Package-level access for the core; returns null if getApi has not yet been called.
     */
    static CloudBusSDK getInstance() {
        return sInstance;
    }

    /**
     * Returns DEVICE_SUCCESS as soon as the work is posted, before the worker has run it; a null
     * callback or an empty package name is rejected synchronously instead.
     */
    @Override
    public ErrorCodeEnum initialize(final InitCallback callback, final String certificate){
        if (null == callback) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }
        final String pkgName = mContext.getPackageName();

        if (TextUtils.isEmpty(pkgName)) {
            return ErrorCodeEnum.DEVICE_SYSTEM_ERROR;
        }

        Log.d(TAG, "initialize: " + pkgName);

        mBusCore.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                // The flag is set only inside the posted runnable, so a public call made right
                // after initialize returns can still see false and get DEVICE_TYPE_SDK_NOT_INIT.
                mBusCore.init = true;

                mBusCore.setCertificate(certificate);
                mBusCore.setPkgName(pkgName);

                // The contains check keeps the same callback from being notified twice per
                // initCallback when initialize is called repeatedly with it.
                if (!finishCallbackList.contains(callback)) {
                    finishCallbackList.add(callback);
                }

                // If a gateway is already known, the caller hears of it at once; the callback also
                // stays in the list and will be called again by any later initCallback.
                if (getGatewayDevice() != null) {
                    callback.initFinished(true);
                }

                mBusCore.serviceRebindHandle();
            }
        });
        return ErrorCodeEnum.DEVICE_SUCCESS;
    }

    @Override
    public void deInitialize() {
        // Teardown is posted rather than run inline, so it happens on the worker thread and never
        // while the worker is running other posted work.
        mBusCore.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                // Clearing init first makes every public entry point reject new calls with
                // DEVICE_TYPE_SDK_NOT_INIT from now on.
                mBusCore.init = false;
                mBusCore.unBindService();
                mCallbackMap.clear();
                mXpDeviceManager.clear();
                finishCallbackList.clear();
                mBusCore.setCertificate(null);
                mBusCore.setPkgName(null);
            }
        });
    }

    /**
     * Unlike deInitialize, this keeps init callbacks, certificate and package name; pending acks
     * are dropped, so late replies for their ids are only logged as not found.
     */
    void clearCache() {
        mCallbackMap.clear();
        mXpDeviceManager.clear();
    }

    /**
     * Called with the outcome of gateway login; on success the gateway is registered so it can act
     * as a message destination and a default xp id.
     */
    void initCallback(boolean result){
        if (result) {
            mXpDeviceManager.addXpDevice(getGatewayDevice());
        }

        // Every registered callback receives the same result; null entries are skipped.
        for (InitCallback callback : finishCallbackList) {
            if (null != callback) {
                callback.initFinished(result);
            }
        }
    }

    /**
     * Entry point for requests that a remote peer sends to a local device; only "remoteReqThis" is
     * handled, and every failure is answered back to the sender rather than thrown.
     */
    void handleBusReqToDevice(String method, final Bundle bundle, long id) {
        if (!"remoteReqThis".equals(method)) {
            Log.w(TAG, "handleBusReqToDevice: method err." + " id: "+ id);
            return;
        }

        // The class loader must be set before getParcelable, or the bundle cannot rebuild the
        // XpMessage class when unparceling.
        bundle.setClassLoader(XpMessage.class.getClassLoader());
        XpMessage xpMessage = bundle.getParcelable("xpMessage");
        if (xpMessage == null) {
            Log.w(TAG, "handleBusReqToDevice: XpMessage is null." + " id: "+ id);
            return;
        }

        xpMessage.setHeaders(XpPoint.setPoint(xpMessage.getHeaders(), "T2"));
        XpContext xpContext = new XpContext(xpMessage);

        // The target is the message's destination id; an id never discovered or registered here is
        // answered with DEVICE_NOT_FOUND.
        XpDevice xpDevice = mXpDeviceManager.getXpDevice(xpMessage.getDstXpId());
        if (null == xpDevice) {
            innerErrorThisAckRemote(xpMessage, ErrorCodeEnum.DEVICE_NOT_FOUND);

            Log.w(TAG, "handleBusReqToDevice: device not found." + " id: "+ id);
            return ;
        }

        // With an empty service key no lookup happens, so the request falls through to
        // DEVICE_NOT_FOUND_SERVICE below.
        CloudBusListener listener = null;
        if(!TextUtils.isEmpty(xpMessage.getServiceKey())) {
            HashMap<String, CloudBusListener> map =  xpDevice.getServiceListener();
            listener =  map.get(xpMessage.getServiceKey());
        }

        if (null != listener) {
            Integer serviceVersion = null;

            // The headers are the message headers after the T2 stamp; the sender's reqService puts
            // serviceVersion there as a JSON field.
            String headers = xpContext.getHeaders();
            JSONObject jsonObject = JSONObject.parseObject(headers);
            if (null != jsonObject) {
                serviceVersion = jsonObject.getInteger("serviceVersion");
            }
            // A missing or unparsable serviceVersion is answered with DEVICE_INVALID_PARAM and the
            // listener is never called.
            if (null == serviceVersion) {
                innerErrorThisAckRemote(xpMessage, ErrorCodeEnum.DEVICE_INVALID_PARAM);
                return ;
            }

            XpService xpService = new XpService(xpMessage.getServiceKey(), serviceVersion);
            // On DEVICE_SUCCESS the listener owns the reply and must later answer through
            // thisAckRemote with this xpContext; any other code is turned into an error reply
            // here.
            ErrorCodeEnum ret = listener.remoteReqThis(xpContext, xpService, xpMessage.getMethod(), xpMessage.getPayload());
            if (!ErrorCodeEnum.DEVICE_SUCCESS.equals(ret) ) { // 服务处理不成功
                innerErrorThisAckRemote(xpMessage, ret);
            }

        } else {
            innerErrorThisAckRemote(xpMessage, ErrorCodeEnum.DEVICE_NOT_FOUND_SERVICE);
        }
    }

    /**
     * Resolves a server reply or event to the ack stored by clientReqToServer under the same id,
     * delivers it once and then forgets the id.
     */
    void handleBusAckToDevice(String method, Bundle bundle, long id) {
        // Ids that are unknown, already answered, or cleared by clearCache are ignored after a
        // warning.
        CallbackWrapper callbackWrapper = mCallbackMap.get(id);
        if (null == callbackWrapper) {
            Log.w(TAG, id + " no find. ");
            return;
        }

        IxpAck ack = callbackWrapper.getICallback();

        // Removes the pending entry without calling the ack at all.
        if ("removeClientReqId".equals(method)) {
            mCallbackMap.remove(id);
            Log.d(TAG, "handleBusAckToDevice: remove id: " + id);
            return;

        } else if ("timeoutAck".equals(method)) {
            // A context exists only for "thisReqRemote" requests; for every other method the
            // bundle below carries a null "xpContext".
            XpContext xpContext = callbackWrapper.getXpContext();
            if (null != xpContext) {
                // The timeout is recorded with no payload size, a false success flag and the
                // timeout error code before the timing log is sent.
                String newHead = XpPoint.setPoint(xpContext.getHeaders(), "C4", null, 0L, false, ErrorCodeEnum.DEVICE_RESP_TIMEOUT.getCode());
                newHead = XpPoint.setPoint(newHead, "C4+");
                String timeLog = XpPoint.reportTimeLog(newHead);
                reportTimeLog(timeLog, id);
                // switchId is applied before the context is handed to the ack.
                xpContext.switchId();
            }

            Bundle b = new Bundle();
            b.putParcelable("xpContext", xpContext);

            // A timeout is passed through the same ack method as a success; the ack tells the two
            // apart by the ErrorCodeEnum argument.
            ack.ack(ErrorCodeEnum.DEVICE_RESP_TIMEOUT, b, id);
        }
        else {
            // Only remote service replies carry timing headers to finish; other acks skip the
            // timing log.
            if ("remoteAckThis".equals(method)) {
                bundle.setClassLoader(XpMessage.class.getClassLoader());
                XpMessage xpMessage = bundle.getParcelable("xpMessage");
                // The C4 stamp records the reply payload length, 0 when the payload is null, plus
                // the reply's success flag and error code.
                String newHead = XpPoint.setPoint(xpMessage.getHeaders(), "C4", null, (long) (xpMessage.getPayload() == null ? 0 : xpMessage.getPayload().length()), xpMessage.isSuccess(), xpMessage.getErrorCode());
                newHead = XpPoint.setPoint(newHead, "C4+");
                String timeLog = XpPoint.reportTimeLog(newHead);
                reportTimeLog(timeLog, id);
            }

            // Transport-level success: the ack gets the raw reply bundle, which may still describe
            // a failed remote call.
            ack.ack(ErrorCodeEnum.DEVICE_SUCCESS, bundle, id);
        }
        // Reached on both the timeout branch and the normal branch, so each request id is
        // delivered at most once.
        mCallbackMap.remove(id);
        Log.d(TAG, "remove id: "+ id);
    }

    /**
     * Sends a request that expects a reply and records its ack; callers act on the returned code
     * by calling fail themselves, since the ack is not called on failure here.
     */
    private ErrorCodeEnum clientReqToServer(final String method, Bundle extras, int timeout, IxpAck ack) {
        Long requestId = null;
        try {
            XpContext xpContext = null;

            if ("thisReqRemote".equals(method)) { // 设备请求服务端
                XpMessage xpMessage = extras.getParcelable("xpMessage");
                // For remote service calls the id comes from the message, so it matches the id
                // reqService already returned to its caller.
                requestId = xpMessage.getRequestId();
                String action = "";
                // Example: service key "light" with method "set" gives action
                // "toService.light.set"; an empty key gives just the method name.
                if (!TextUtils.isEmpty(xpMessage.getServiceKey())) {
                    action = "toService" + "." + xpMessage.getServiceKey() + "." + xpMessage.getMethod();
                } else {
                    action = xpMessage.getMethod();
                }
                // The C1 stamp records timeout, both xp ids, the action, payload length and
                // request id; a null payload would throw here and go to the catch below.
                xpMessage.setHeaders(XpPoint.setPoint(xpMessage.getHeaders(), "C1", timeout, xpMessage.getSrcXpId(), xpMessage.getDstXpId(), action, (long) xpMessage.getPayload().length(), xpMessage.getRequestId()));
                // The bundle is updated under the same key so that it sends the message with the
                // stamped headers.
                extras.putParcelable("xpMessage", xpMessage);
                xpContext = new XpContext(xpMessage);
            }


            // Every method other than "thisReqRemote" draws a fresh id from the core's global
            // counter.
            if (null == requestId) {
                requestId = mBusCore.getGlobalRequestId();
            }
            mBusCore.clientToServer(method, extras, requestId, true, timeout);

            // The ack is stored only after the send call returns without an exception.
            CallbackWrapper callbackWrapper = new CallbackWrapper(ack, xpContext);
            mCallbackMap.put(requestId, callbackWrapper);
            Log.d(TAG, "add id: "+ requestId);


        } catch (Exception e){
            // On any exception the entry is removed; if the id was never assigned,
            // HashMap.remove(null) simply does nothing.
            Log.e(TAG, "clientReqToServer fail.");
            mCallbackMap.remove(requestId);
            return ErrorCodeEnum.DEVICE_SYSTEM_ERROR;
        }

        return ErrorCodeEnum.DEVICE_SUCCESS;
    }


    /**
     * Sends a reply rather than a request: the false flag and -1 timeout go to the core, and no
     * ack is stored because nothing comes back.
     */
    private ErrorCodeEnum clientAckToServer(String method, Bundle extras, long requestId) {
        try {
            mBusCore.clientToServer(method, extras, requestId, false, -1);
        } catch (Exception e) {
            Log.e(TAG, "clientAckToServer fail." + " id: "+ requestId);
            return ErrorCodeEnum.DEVICE_SYSTEM_ERROR;
        }
        return ErrorCodeEnum.DEVICE_SUCCESS;
    }

    /**
     * Checks run in order: init flag, device fields, timeout, ack, gateway login; the first
     * failure is returned synchronously and nothing is posted.
     */
    @Override
    public ErrorCodeEnum discovery(final XpDevice xpDevice, final int timeout, final DiscoveryAck discoveryAck) {
        if (!mBusCore.init) {
            return ErrorCodeEnum.DEVICE_TYPE_SDK_NOT_INIT;
        }

        if (null == xpDevice) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        String deviceType = xpDevice.getDeviceType();
        String productKey = xpDevice.getProductKey();
        String deviceName = xpDevice.getDeviceName();

        if (TextUtils.isEmpty(deviceType)
                ||  TextUtils.isEmpty(productKey)
                || TextUtils.isEmpty(deviceName)) {

            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (timeout <= 0) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (null == discoveryAck) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (getGatewayDevice() == null) {
            return ErrorCodeEnum.DEVICE_LOGIN_FAIL;
        }

        mBusCore.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                // A copy of the device is sent, but the xp id from the server is written onto the
                // caller's own object.
                XpDevice xpDeviceBase = new XpDevice(xpDevice);

                Bundle bundle = new Bundle();
                bundle.putParcelable("xpDevice", xpDeviceBase);
                DiscoveryAckWrapper discoveryAckWrapper = new DiscoveryAckWrapper(discoveryAck, new DiscoveryAckWrapper.IDiscoveryAckWrapperRunnable() {
                    @Override
                    public void run(Bundle b) {
                        // Runs only when the server answers the discovery with success; the
                        // returned xp id becomes the key under which connect, disconnect and other
                        // calls find the device.
                        String xpId = b.getString("xpId");

                        xpDevice.setXpId(xpId);       // 设置 xp id
                        mXpDeviceManager.addXpDevice(xpDevice);
                    }
                });
                ErrorCodeEnum ece = clientReqToServer("discoveryDevice", bundle, timeout, discoveryAckWrapper);
                if (!ece.equals(ErrorCodeEnum.DEVICE_SUCCESS)) { // 请求不成功， 则提前返回
                    // Send failures go to the caller's ack directly, bypassing the wrapper, so no
                    // device is added.
                    discoveryAck.fail(ece.getCode(), ece.getMsg());
                }
            }
        });

        return ErrorCodeEnum.DEVICE_SUCCESS;
    }


    /**
     * Same validation order as discovery; the known-device check happens later on the worker, so a
     * discovery posted earlier has already run by then.
     */
    @Override
    public ErrorCodeEnum connect(final String xpId, final int timeout, final ConnectAck connectAck) {
        if (!mBusCore.init) {
            return ErrorCodeEnum.DEVICE_TYPE_SDK_NOT_INIT;
        }

        if (TextUtils.isEmpty(xpId)) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (timeout <= 0) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (null == connectAck) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (getGatewayDevice() == null) {
            return ErrorCodeEnum.DEVICE_LOGIN_FAIL;
        }

        mBusCore.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {

                // An unknown xp id is reported through the ack, because the synchronous
                // DEVICE_SUCCESS has already been returned.
                if (!mXpDeviceManager.contain(xpId)) {
                    connectAck.fail(ErrorCodeEnum.DEVICE_NOT_FOUND.getCode(), ErrorCodeEnum.DEVICE_NOT_FOUND.getMsg());
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putString("xpId", xpId);

                ErrorCodeEnum ece = clientReqToServer("connect", bundle, timeout, connectAck);
                if (!ece.equals(ErrorCodeEnum.DEVICE_SUCCESS)) { // 请求不成功， 则提前返回
                    connectAck.fail(ece.getCode(), ece.getMsg());
                }
            }
        });

        return ErrorCodeEnum.DEVICE_SUCCESS;
    }

    /**
     * Mirrors connect: synchronous parameter checks, then a worker-side known-device check
     * reported through the ack.
     */
    @Override
    public ErrorCodeEnum disconnect(final String xpId, final int timeout, final DisconnectAck disconnectAck) {
        if (!mBusCore.init) {
            return ErrorCodeEnum.DEVICE_TYPE_SDK_NOT_INIT;
        }

        if (TextUtils.isEmpty(xpId)) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (timeout <= 0) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (null == disconnectAck) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (getGatewayDevice() == null) {
            return ErrorCodeEnum.DEVICE_LOGIN_FAIL;
        }

        mBusCore.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {

                if (!mXpDeviceManager.contain(xpId)) {
                    disconnectAck.fail(ErrorCodeEnum.DEVICE_NOT_FOUND.getCode(), ErrorCodeEnum.DEVICE_NOT_FOUND.getMsg());
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putString("xpId", xpId);
                ErrorCodeEnum ece = clientReqToServer("disconnect", bundle, timeout, disconnectAck);
                if (!ece.equals(ErrorCodeEnum.DEVICE_SUCCESS)) { // 请求不成功， 则提前返回
                    disconnectAck.fail(ece.getCode(), ece.getMsg());
                }
            }
        });

        return ErrorCodeEnum.DEVICE_SUCCESS;
    }

    /**
     * Fire-and-forget: no ack is stored, the timeout is -1, unknown devices are dropped silently
     * and send errors are only logged.
     */
    @Override
    public ErrorCodeEnum heartbeat(final String xpId) {
        if (!mBusCore.init) {
            return ErrorCodeEnum.DEVICE_TYPE_SDK_NOT_INIT;
        }

        if (TextUtils.isEmpty(xpId)) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (getGatewayDevice() == null) {
            return ErrorCodeEnum.DEVICE_LOGIN_FAIL;
        }

        mBusCore.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {

                if (!mXpDeviceManager.contain(xpId)) {
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putString("xpId", xpId);

                try {
                    long requestId = mBusCore.getGlobalRequestId();
                    mBusCore.clientToServer("heartbeat", bundle, requestId, true, -1);
                } catch (Exception e){
                    Log.e(TAG, "heartbeat fail!");
                }
            }
        });

        return ErrorCodeEnum.DEVICE_SUCCESS;
    }

    /**
     * Unlike connect, bind does not require the xp id to be known locally; any non-empty id is
     * forwarded.
     */
    @Override
    public ErrorCodeEnum bind(final String xpId, final int timeout, final BindAck bindAck) {
        if (!mBusCore.init) {
            return ErrorCodeEnum.DEVICE_TYPE_SDK_NOT_INIT;
        }

        if (TextUtils.isEmpty(xpId)) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (timeout <= 0) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (null == bindAck) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (getGatewayDevice() == null) {
            return ErrorCodeEnum.DEVICE_LOGIN_FAIL;
        }

        mBusCore.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString("xpId", xpId);
                ErrorCodeEnum ece = clientReqToServer("bind", bundle, timeout, bindAck);
                if (!ece.equals(ErrorCodeEnum.DEVICE_SUCCESS)) { // 请求不成功， 则提前返回
                    bindAck.fail(ece.getCode(), ece.getMsg());
                }
            }
        });

        return ErrorCodeEnum.DEVICE_SUCCESS;
    }

    /**
     * Replies to a request delivered by handleBusReqToDevice; the context must be the one given to
     * the listener so the request id and ids match.
     */
    @Override
    public ErrorCodeEnum thisAckRemote(final XpContext xpContext, final String response) {
        if (!mBusCore.init) {
            return ErrorCodeEnum.DEVICE_TYPE_SDK_NOT_INIT;
        }

        if (null == xpContext) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (getGatewayDevice() == null) {
            return ErrorCodeEnum.DEVICE_LOGIN_FAIL;
        }

        mBusCore.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {

                // The replying device is the original destination; if it is no longer registered,
                // the reply is dropped with no error.
                if (!mXpDeviceManager.contain(xpContext.getDstXpId())) {
                    return;
                }

                // Source and destination are swapped relative to the incoming context, and the
                // original request id is reused so the requester's pending entry matches.
                XpMessage xpMessage = XpMessage
                        .Builder()
                        .srcXpId(xpContext.getDstXpId())
                        .dstXpId(xpContext.getSrcXpId())
                        .headers(xpContext.getHeaders())
                        .serviceKey(xpContext.getServiceKey())
                        .method(xpContext.getMethod())
                        .payload(response)
                        .requestId(xpContext.getRequestId())
                        .success(true)
                        .errorCode(ErrorCodeEnum.DEVICE_SUCCESS.getCode())
                        .errorMsg(ErrorCodeEnum.DEVICE_SUCCESS.getMsg())
                        .build();


                xpMessage.setHeaders(XpPoint.setPoint(xpMessage.getHeaders(), "T3"));


                Bundle bundle = new Bundle();
                bundle.putParcelable("xpMessage", xpMessage);

                // The send status is not passed back; the caller has already received
                // DEVICE_SUCCESS.
                clientAckToServer("thisAckRemote", bundle, xpMessage.getRequestId());
            }
        });

        return ErrorCodeEnum.DEVICE_SUCCESS;
    }

    /**
     * Builds the error reply by mutating the incoming message in place, keeping its request id,
     * service key and method so the requester can match it.
     */
    private ErrorCodeEnum innerErrorThisAckRemote(XpMessage xpMessage, ErrorCodeEnum failResponse) {
        // Swapping ids sends the reply back to the original sender, with the local device as its
        // source.
        String srcXpId = xpMessage.getSrcXpId();
        xpMessage.setSrcXpId(xpMessage.getDstXpId());
        xpMessage.setDstXpId(srcXpId);

        xpMessage.setSuccess(false);
        // A null code falls back to DEVICE_NO_HANDLER, so the reply always carries an error code.
        if (null == failResponse) {
            failResponse = ErrorCodeEnum.DEVICE_NO_HANDLER;
        }
        xpMessage.setErrorCode(failResponse.getCode());
        xpMessage.setErrorMsg(failResponse.getMsg());

        xpMessage.setHeaders(XpPoint.setPoint(xpMessage.getHeaders(), "T3"));


        Bundle bundle = new Bundle();
        bundle.putParcelable("xpMessage", xpMessage);


        return clientAckToServer("thisAckRemote", bundle, xpMessage.getRequestId());
    }

    /**
     * Delegates to the core; null means the gateway has not logged in, which public calls report
     * as DEVICE_LOGIN_FAIL.
     */
    @Override
    public XpDevice getGatewayDevice() {
        return mBusCore.getGatewayDevice();
    }

    /**
     * Posts a query for devices offering serviceKey; the result arrives through the list ack, and
     * send errors through its fail method.
     */
    @Override
    public ErrorCodeEnum queryDeviceList(final String serviceKey, final int timeout, final DeviceListAck deviceListAck) {
        if (!mBusCore.init) {
            return ErrorCodeEnum.DEVICE_TYPE_SDK_NOT_INIT;
        }

        if(TextUtils.isEmpty(serviceKey)) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (timeout <= 0) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (null == deviceListAck) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (getGatewayDevice() == null) {
            return ErrorCodeEnum.DEVICE_LOGIN_FAIL;
        }

        mBusCore.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString("serviceKey", serviceKey);
                ErrorCodeEnum ece = clientReqToServer("queryDeviceList", bundle, timeout, deviceListAck);
                if (!ece.equals(ErrorCodeEnum.DEVICE_SUCCESS)) { // 请求不成功， 则提前返回
                    deviceListAck.fail(ece.getCode(), ece.getMsg());
                }
            }
        });

        return ErrorCodeEnum.DEVICE_SUCCESS;
    }

    /**
     * Unlike the other calls, this returns a result object carrying the request id at once, so the
     * caller can match it with the later RemoteAck.
     */
    @Override
    public CloudBusResult reqService(String srcXpId, final String dstXpId, final XpService xpService, final String method,
                                     final String payload, final HashMap<String, String> head, final int timeout, final RemoteAck remoteAck) {
        if (!mBusCore.init) {
            return new CloudBusResult(ErrorCodeEnum.DEVICE_TYPE_SDK_NOT_INIT);
        }

        if (null == xpService) {
            return new CloudBusResult(ErrorCodeEnum.DEVICE_INVALID_PARAM);
        }

        final String serviceKey = xpService.getServiceKey();
        if (TextUtils.isEmpty(dstXpId)
                || TextUtils.isEmpty(serviceKey)
                || null == xpService.getVersion()
                || TextUtils.isEmpty(method)) {

            return new CloudBusResult(ErrorCodeEnum.DEVICE_INVALID_PARAM);
        }

        if (timeout <= 0) {
            return new CloudBusResult(ErrorCodeEnum.DEVICE_INVALID_PARAM);
        }

        if (null == remoteAck) {
            return new CloudBusResult(ErrorCodeEnum.DEVICE_INVALID_PARAM);
        }

        final XpDevice gw= getGatewayDevice();
        if (gw == null) {
            return new CloudBusResult(ErrorCodeEnum.DEVICE_LOGIN_FAIL);
        }

        // An empty source id defaults to the gateway's xp id.
        String srcXpIdTemp = "";
        if (TextUtils.isEmpty(srcXpId)) {
            srcXpIdTemp = gw.getXpId();
        } else {
            srcXpIdTemp = srcXpId;
        }

        final String finalSrcXpId = srcXpIdTemp;

        // Example: head {"k":"v"} with version 2 gives a JSON object with userParam {"k":"v"} and
        // serviceVersion 2; the receiver's handleBusReqToDevice rejects requests whose headers
        // lack serviceVersion.
        final JSONObject jsonObject = new JSONObject();

        if (head != null) {
            jsonObject.put("userParam", head);
        }

        jsonObject.put("serviceVersion", xpService.getVersion());

        final String finalHeadJson = jsonObject.toJSONString();

        // The id is drawn before posting so that the returned CloudBusResult and the message sent
        // later carry the same id.
        long requestId = 0L;
        try {
            requestId = mBusCore.getGlobalRequestId();
        } catch (Exception e) {
            return new CloudBusResult(ErrorCodeEnum.DEVICE_SYSTEM_ERROR);
        }
        final long requestIdFinal = requestId;
        mBusCore.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {

                XpMessage xpMessage = XpMessage.Builder()
                        .requestId(requestIdFinal)
                        .headers(finalHeadJson)
                        .srcXpId(finalSrcXpId)
                        .dstXpId(dstXpId)
                        .serviceKey(serviceKey)
                        .method(method)
                        .payload(payload)
                        .build();

                Bundle bundle = new Bundle();
                bundle.putParcelable("xpMessage", xpMessage);
                // This method carries the message's own request id into mCallbackMap, so the reply
                // is matched to requestIdFinal.
                ErrorCodeEnum ece = clientReqToServer("thisReqRemote", bundle, timeout, remoteAck);
                if (!ece.equals(ErrorCodeEnum.DEVICE_SUCCESS)) { // 请求不成功， 则提前返回

                    // The fail callback gets the message as a context, with switchId applied,
                    // matching the form of the context on timeout.
                    XpContext xpContext = new XpContext(xpMessage);
                    xpContext.switchId();
                    remoteAck.fail(xpContext, ece.getCode(), ece.getMsg());

                }
            }
        });

        return new CloudBusResult(ErrorCodeEnum.DEVICE_SUCCESS, requestIdFinal);
    }

    /**
     * The listener is attached only after the server confirms registration, so requests arriving
     * before that are answered with DEVICE_NOT_FOUND_SERVICE.
     */
    @Override
    public ErrorCodeEnum registerService(final String xpId, final XpService xpService, final CloudBusListener listener, final int timeout, final RegisterServiceAck registerServiceAck) {
        if (!mBusCore.init) {
            return ErrorCodeEnum.DEVICE_TYPE_SDK_NOT_INIT;
        }

        if (null == xpService
                || TextUtils.isEmpty(xpService.getServiceKey())) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (null == listener) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (timeout <= 0) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        if (null == registerServiceAck) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        // An empty xp id falls back to the gateway, which initCallback added to the device
        // manager.
        final XpDevice gw= getGatewayDevice();
        if (gw == null) {
            return ErrorCodeEnum.DEVICE_LOGIN_FAIL;
        }

        String xpIdTemp = "";
        if (TextUtils.isEmpty(xpId)) {
            xpIdTemp = gw.getXpId();
        } else {
            xpIdTemp = xpId;
        }

        final String finalXpId = xpIdTemp;

        mBusCore.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                // The device must be registered locally when the worker runs; otherwise the ack
                // fails with DEVICE_NOT_FOUND.
                final XpDevice xpDevice = mXpDeviceManager.getXpDevice(finalXpId);

                if (null == xpDevice) {
                    registerServiceAck.fail(ErrorCodeEnum.DEVICE_NOT_FOUND.getCode(), ErrorCodeEnum.DEVICE_NOT_FOUND.getMsg());
                    return ;
                }

                Bundle bundle = new Bundle();
                bundle.putString("xpId", finalXpId);
                bundle.putParcelable("serviceInfo", xpService);

                // The runnable adds the listener under the service key; a later registration with
                // the same key goes through the same addServiceListener call.
                RegisterServiceAckWrapper registerServiceAckWrapper = new RegisterServiceAckWrapper(registerServiceAck, new Runnable() {
                    @Override
                    public void run() {
                        xpDevice.addServiceListener(xpService.getServiceKey(), listener);
                    }
                });

                ErrorCodeEnum ece = clientReqToServer("registerService", bundle, timeout, registerServiceAckWrapper);

                if (!ece.equals(ErrorCodeEnum.DEVICE_SUCCESS)) { // 请求不成功， 则提前返回
                    registerServiceAck.fail(ece.getCode(), ece.getMsg());
                }

            }
        });

        return ErrorCodeEnum.DEVICE_SUCCESS;
    }

    /**
     * The local listener is removed before the server is told, so incoming requests stop reaching
     * it even if the notification fails.
     */
    @Override
    public ErrorCodeEnum unRegisterService(final String xpId, final XpService xpService) {
        if (!mBusCore.init) {
            return ErrorCodeEnum.DEVICE_TYPE_SDK_NOT_INIT;
        }

        if (null == xpService
                || TextUtils.isEmpty(xpService.getServiceKey())) {
            return ErrorCodeEnum.DEVICE_INVALID_PARAM;
        }

        final XpDevice gw= getGatewayDevice();
        if (gw == null) {
            return ErrorCodeEnum.DEVICE_LOGIN_FAIL;
        }

        String xpIdTemp = "";
        if (TextUtils.isEmpty(xpId)) {
            xpIdTemp = gw.getXpId();
        } else {
            xpIdTemp = xpId;
        }

        final String finalXpId = xpIdTemp;

        mBusCore.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                XpDevice xpDevice = mXpDeviceManager.getXpDevice(finalXpId);

                // An unknown device ends the work silently; the caller has already received
                // DEVICE_SUCCESS.
                if (null == xpDevice) {
                    return ;
                }

                xpDevice.removeServiceListener(xpService.getServiceKey());

                Bundle bundle = new Bundle();
                bundle.putString("xpId", finalXpId);
                bundle.putParcelable("serviceInfo", xpService);

                // Fire-and-forget like heartbeat: no ack is stored and send failures are only
                // logged.
                try {
                    long requestId = mBusCore.getGlobalRequestId();
                    mBusCore.clientToServer("unRegisterService", bundle, requestId, true, -1);
                } catch (Exception e){
                    Log.e(TAG, "unRegisterService send to server fail!");
                }
            }
        });

        return ErrorCodeEnum.DEVICE_SUCCESS;
    }

    /**
     * Sends the finished timing log tagged with the id of the request it describes; it is a
     * one-way send with no ack, and errors are only logged.
     */
    private void reportTimeLog(String timeLog, long requestId) {
        Bundle bundle = new Bundle();
        bundle.putString("reportTimeLog", timeLog);

        try {
            mBusCore.clientToServer("logToXp", bundle, requestId, true, -1);
        } catch (Exception e){
            Log.e(TAG, "heartbeat fail!");
        }

    }

}
