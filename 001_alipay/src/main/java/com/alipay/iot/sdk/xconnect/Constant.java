/*
 * Shared string constants for the cloud bus client: the package and action used to bind the
 * service, device type names, method names sent across the binder, and keys for bundle entries.
 * Both sides of an exchange must use identical strings, so changing a value breaks matching with
 * the remote service.
 */
package com.alipay.iot.sdk.xconnect;

public interface Constant {

    String TAG = "XconnectServer";
    String VERSION = "1.0.0";

    /**
     * bindService uses this package together with SDK_SERVICE_ACTION to target the remote service.
     */
    String SDK_SERVICE_PACKAGE = "com.alipay.iot.service";
    String SDK_SERVICE_ACTION = "com.alipay.iot.xconnectserver.service.XconnectService.action";

    String IOT_CONNECT_IOT_HUB_PRODUCT_KEY = "G_IOT_XConnect.AlipayBoxFx";

    String DEVICE_TYPE_GATEWAY = "GATEWAY";
    String DEVICE_TYPE_BLEMESH = "BLEMESH";
    String DEVICE_TYPE_DIRECT = "DIRECT";
    String DEVICE_TYPE_TRAD = "TRAD";

    /**
     * Prefix for service-directed method names.
     */
    String TO_SERVICE_PRE = "toService.";
    /**
     * Fixed xp id used for the server side.
     */
    String SERVER_XP_ID = "0";

    String REPORT_TIME_LOG_RESP_KEY = "reportTimeLog";

    String EVALUATION_ACTION = "cloudbus.evaluation.task.post.action";
    String EVALUATION_CMD = "evaluation.cmd";

    //service api
    String THIS_REQ_REMOTE = "thisReqRemote";
    String REMOTE_REQ_THIS = "remoteReqThis";
    String THIS_ACK_REMOTE = "thisAckRemote";
    String REMOTE_ACK_THIS = "remoteAckThis";

    String DISCOVERY_DEVICE = "discoveryDevice";
    String DISCOVERY_DEVICE_ACK = "discoveryDeviceAck";
    String CONNECT = "connect";
    String CONNECT_ACK = "connectAck";
    String DISCONNECT = "disconnect";
    String DISCONNECT_ACK = "disconnectAck";
    String HEARTBEAT = "heartbeat";
    String BIND = "bind";
    String BIND_ACK = "bindAck";
    String MASTER_XP_ID = "masterXpId";
    String SLAVER_XP_ID = "slaverXpId";

    String SERVICE_REPORT = "serviceReport";
    String SERVICE_REPORT_ACK = "serviceReportAck";

    String QUERY_DEVICE_LIST = "queryDeviceList";
    String QUERY_DEVICE_LIST_ACK = "queryDeviceListAck";
    String DEVICE_LIST = "deviceList";

    String REGISTER_SERVICE = "registerService";
    String REGISTER_SERVICE_ACK = "registerServiceAck";
    String UN_REGISTER_SERVICE = "unRegisterService";

    String SUCCESS = "success";
    String ERROR_CODE = "errorCode";
    String ERROR_MSG = "errorMsg";
    String METHOD = "method";
    /**
     * CloudBusCore.clientToServer nests the caller's bundle under this key and puts the timeout
     * under TIMEOUT.
     */
    String BUNDLE = "bundle";
    String IS_REQ = "isReq";
    String EXTRAS = "extras";
    String XP_ID = "xpId";
    String CALLER_PACKAGE_NAME = "callerPackageName";

    String PRODUCT_KEY = "productKey";
    String DEVICE_NAME = "deviceName";

    String REQUEST_ID = "requestId";
    String SERVICE_KEY = "serviceKey";
    String SERVICE_INFO = "serviceInfo";
    String SERVICE_VERSION = "serviceVersion";
    String PAYLOAD = "payload";
    String XP_DEVICE = "xpDevice";
    String XP_MESSAGE = "xpMessage";
    String XP_CONTEXT = "xpContext";
    String TIMEOUT = "timeout";
    String TIMEOUT_ACK = "timeoutAck";
    String LOG_TO_XP = "logToXp";
    String REMOVE_CLIENT_REQ_ID = "removeClientReqId";

    String TOKEN = "token";
    String PKG_NAME = "pkgName";

    String  TINY_COMMAND = "service_newTinyCommand";

}
