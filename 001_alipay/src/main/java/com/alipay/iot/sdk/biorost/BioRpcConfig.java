/*
 * Supplies what the Bifrost transport layer needs: gateway hosts for RPC and MQTT, a logging
 * bridge, an app identity provider and a security manager that signs requests. Both host getters
 * read an environment name through getEnv, which asks a content provider through getConfig, and
 * then map that name to a host. A missing or unknown name falls through to the same entry used for
 * "online". The nested callback classes keep no state of their own and fetch the device id,
 * version and signatures from APIManager on each call.
 */
package com.alipay.iot.sdk.biorost;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.alipay.android.iot.iotsdk.transport.bifrost.api.BifrostAppInfoCallback;
import com.alipay.android.iot.iotsdk.transport.bifrost.api.BifrostHostInfo;
import com.alipay.android.iot.iotsdk.transport.bifrost.api.BifrostLogCatCallback;
import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.utils.AlipayIoTLogger;
import com.alipay.mobile.common.netsdkextdependapi.security.SignRequest;
import com.alipay.mobile.common.netsdkextdependapi.security.SignResult;

/**
 * 功能：biorpc接入配置
 */
public class BioRpcConfig {

    //rpc网关
    private BifrostHostInfo RPC_REL = new BifrostHostInfo("iotapi.alipay.com:443", "", true);
    /**
     * These are instance fields, so each BioRpcConfig holds its own objects. getRpcHost hands back
     * these same instances on every call, while getMqttHost builds new ones.
     */
    private BifrostHostInfo RPC_PRE = new BifrostHostInfo("iotapipre.alipay.com:443", "", true);
    private BifrostHostInfo RPC_SIT = new BifrostHostInfo("iothub.test.alipay.net:443", "", true);
    private BifrostHostInfo RPC_DEV = new BifrostHostInfo("iothub.stable.alipay.net:80", "", false);

    /**
     * getRpcHost and getMqttHost compare the getEnv value against these names with equals, so
     * matching is case-sensitive. For example, "Dev" matches none of them and takes the default
     * branch.
     */
    public static final String ENV_DEV = "dev";
    public static final String ENV_SIT = "sit";
    public static final String ENV_PRE = "pre";
    public static final String ENV_ONLINE = "online";

    /**
     * BioAppInfoCallbackImpl returns this constant as the app id.
     */
    public static final String SDK_COM_PRODUCT_KEY = "IoTSvcStd_Component_A";

    private static BioRpcConfig mInstance;

    /**
     * Creates one shared instance on the first call and returns that same instance afterwards.
     */
    public static BioRpcConfig getInstance(){
        if(mInstance == null){
            mInstance = new BioRpcConfig();
        }
        return mInstance;
    }

    /**
     * Routes Bifrost log levels into the SDK logger. Verbose, debug, warn and error all go to d,
     * info goes to i, and fatal goes to e.
     */
    public  static class BifrostLogCatCallbackImpl  implements BifrostLogCatCallback {

        @Override
        public void verbose(String tag, String message) {
            AlipayIoTLogger.d(tag, message);
        }

        @Override
        public void debug(String tag, String message) {
            AlipayIoTLogger.d(tag, message);
        }

        @Override
        public void info(String tag, String message) {
            AlipayIoTLogger.i(tag, message);
        }

        @Override
        public void warn(String tag, String message) {
            AlipayIoTLogger.d(tag, message);
        }

        @Override
        public void error(String tag, String message) {
            AlipayIoTLogger.d(tag, message);
        }

        @Override
        public void fatal(String tag, String message) {
            AlipayIoTLogger.e(tag, message);
        }
    }

    /**
     * Identity that Bifrost attaches to requests: a fixed app id, an empty app key, and a device
     * id and client version read from APIManager each time they are asked for.
     */
    public static class BioAppInfoCallbackImpl implements BifrostAppInfoCallback {

        @Override
        public String getAppId() {
            return SDK_COM_PRODUCT_KEY;
        }

        @Override
        public String getAppKey() {
            return "";
        }

        @Override
        public String getDeviceId() {
            // A null device id becomes the empty string, so this method never returns null.
            String bizTid = APIManager.getInstance().getDeviceAPI().getDeviceId();
            return bizTid != null ?bizTid:"";
        }

        @Override
        public String getClientVersion() {
            return APIManager.getInstance().getVersion();
        }
    }

    /**
     * 功能：客户端rpc签名
     */
    public static class BioSecManager implements com.alipay.mobile.common.netsdkextdependapi.security.SecurityManager {

        /**
         * The constructor is private, so getInstance is the only way to obtain this object.
         */
        private static BioSecManager singleton = null;

        private BioSecManager() {

        }

        /**
         * Checks without the lock first for the common case. It then checks again inside the
         * synchronized block, so two threads racing here create just one instance.
         */
        public static final BioSecManager getInstance() {
            if (singleton != null) {
                return singleton;
            }
            synchronized (BioSecManager.class) {
                if (singleton == null) {
                    singleton = new BioSecManager();
                }
            }
            return singleton;
        }

        /**
         * The byte and String encrypt/decrypt overrides return their input unchanged. The one
         * difference is that a null byte array becomes an empty array.
         */
        @Override
        public byte[] encrypt(byte[] content) throws Exception {
            if (content == null)
                return new byte[]{};
            return content;
        }

        @Override
        public String encrypt(String content) throws Exception {
            return content;
        }

        public byte[] encrypt(byte[] content, String md5SecurityId) throws Exception {
            return new byte[0];
        }

        @Override
        public byte[] decrypt(byte[] content) throws Exception {
            if (content == null)
                return new byte[]{};
            return content;
        }

        @Override
        public byte[] decrypt(byte[] content, String md5SecurityId) throws Exception {
            if (content == null)
                return new byte[]{};
            return content;
        }

        @Override
        public String decrypt(String content) throws Exception {
            return content;
        }

        /**
         * Returns a SignResult left unsuccessful when the request, its content, or the signature
         * from the device security API is null. Only a non-null sign is stored in result.sign and
         * marks the result successful.
         */
        @Override
        public SignResult signature(SignRequest signRequest) {
            SignResult result = new SignResult();
            if (signRequest == null || signRequest.content == null) {
                return result;
            }
            String sign = APIManager.getInstance().getSecurityApi().securitySign(signRequest.content);
            if(sign == null){
                return result;
            }
            result.sign = sign;
            result.setSuccess(true);
            return result;
        }

        @Override
        public String getApDid() {
            return "";
        }


    }

    /**
     * Maps the value from getEnv to one of the four RPC host fields. "online", null, the empty
     * string and any other value all yield RPC_REL, so the last two branches give the same result.
     * Example: env "sit" returns RPC_SIT.
     */
    public BifrostHostInfo getRpcHost(Context context){
        String env = getEnv(context);
        BifrostHostInfo currHostInfo= null;
        if (ENV_DEV.equals(env)) {
            currHostInfo = RPC_DEV;
        } else if (ENV_SIT.equals(env)) {
            currHostInfo = RPC_SIT;
        } else if (ENV_PRE.equals(env)) {
            currHostInfo = RPC_PRE;
        } else if (ENV_ONLINE.equals(env)) {
            currHostInfo = RPC_REL;
        } else {
            currHostInfo = RPC_REL;
        }
        return currHostInfo;
    }

    /**
     * Builds a new host object on each call, choosing by the same environment names. Anything
     * other than dev, sit or pre, including null, takes the final branch. Only the dev entry
     * passes false as the third argument.
     */
    public BifrostHostInfo getMqttHost(Context context){
        String env = getEnv(context);
        if (ENV_DEV.equals(env)) {
            return new BifrostHostInfo("iothub.stable.alipay.net:1883", "", false);
        } else if (ENV_SIT.equals(env)) {
            return new BifrostHostInfo("iothub.test.alipay.net:8883", "", true);
        } else if (ENV_PRE.equals(env)) {
            return new BifrostHostInfo("iothubpre.alipay.com:8883", "", true);
        } else{
            return new BifrostHostInfo("iothub.alipay.com:8883", "", true);
        }
    }

    /**
     * getSofaRouter passes this key to getConfig.
     */
    private static final String KEY_SOFA_ROUTER = "sofa_router";
    /**
     * Returns null only when getConfig throws. When the provider has no row for the key, it
     * returns the empty string that getConfig starts with.
     */
    public final String getEnv(Context context) {
        String env = null;
        try {
            env = getConfig(context, "env");
        } catch (Exception e) {
            AlipayIoTLogger.e("BioConfig" + ", getEnv exception", "");
        }
        return env;
    }

    /**
     * Follows the same pattern as getEnv for the router key: null after an exception, otherwise
     * the provider value or the empty string.
     */
    public final String getSofaRouter(Context context) {
        String sofaRouter = null;
        try {
            sofaRouter = getConfig(context, KEY_SOFA_ROUTER);
        } catch (Exception e) {
            AlipayIoTLogger.e("EnvUtils", "getSofaRouter exception");
        }
        return sofaRouter;
    }


    /**
     * 从配置系统中读取配置
     */
    private static final String getConfig(Context context, String key) {
        // 读取配置系统
        ContentResolver contentResolver = context.getContentResolver();
        // The key becomes the last path segment of the provider URI, so key "env" ends the path
        // with config/env.
        Uri uri = Uri.parse("content://com.alipay.android.phone.inside.unisetting.UniContentProvider/config/" + key);
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        String value = "";
        // Reads only the first row's "value" column. A null cursor or an empty result leaves the
        // empty string. An exception from the query or from a missing column propagates up to
        // getEnv or getSofaRouter, which catch it.
        if (cursor != null && cursor.moveToNext()){
                value = cursor.getString(cursor.getColumnIndex("value"));
        }
        if (cursor!=null){
            // Closes the cursor once the read is done, whether or not a row was found.
            cursor.close();
        }
        return value;
    }

}
