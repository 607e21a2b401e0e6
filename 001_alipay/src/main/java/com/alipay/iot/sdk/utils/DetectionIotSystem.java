/*
 * Checks whether the device's Alipay IoT environment is usable before SDK initialization and
 * reduces the outcome to one error code. startDetection picks a check chain by level, and every
 * chain starts with lowDetection: install checks for the master and service packages, a
 * profile-info check, and signing-certificate checks. MIDDLE and HIGH add install-location checks
 * that require system placement. The first nonzero code ends a chain and goes into the static
 * sDetectionStatus. The chosen level is kept in sDetectionLevel, and ifNeedBlockInit,
 * ifNeedAuthorityConfirm and runSDKInit read it later. ifInstallIotMaster must run before the path
 * and signature checks, because it is the only code here that turns on isStrictDetection, and
 * those checks do nothing without it.
 */
package com.alipay.iot.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.util.SystemTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 用于检测IoT系统
 */
public class DetectionIotSystem {
    private static final String TAG = DetectionIotSystem.class.getSimpleName();

    // IoT master访问路径
    private String masterSourceDir = null;
    // IoT master版本号
    private String masterVersion = null;
    // 是否执行严格检测
    private boolean isStrictDetection = false;

    // 签名检测正确的SHA1值
    private static final String VALIDATE_VALUE = "B2B77545645884A20857F5F3195CA773BE7BAD31";
    /**
     * Second accepted fingerprint. Each signature check passes only when the uppercase hex SHA-1
     * string from getPackageSignature equals one of the two constants exactly.
     */
    private static final String QINGTING_VALIDATE_VALUE = "66E144D2EE07E1599039A17347529C19CC181372";
    // 警告错误重试次数
    public static final int DETECTION_WARNING_RETRY_COUNT = 3;

    // 检测等级
    private static APIManager.DetectionLevel sDetectionLevel = APIManager.DetectionLevel.LOW;
    // 检测结果
    private static int sDetectionStatus = -102;

    // 单例检测
    private static class SingletonInstance {
        private SingletonInstance() {
        }

        /**
         * Created on first access to the holder, which happens only inside getInstance. One
         * detector and its instance fields, including the sticky strict-mode flag, therefore serve
         * all callers.
         */
        private static final DetectionIotSystem INSTANCE = new DetectionIotSystem();
    }

    public static synchronized DetectionIotSystem getInstance() {
        return SingletonInstance.INSTANCE;
    }

    /**
     * 启动检测流程，检测成功返回0，否则返回对应错误码
     */
    public int startDetection(Context context, APIManager.DetectionLevel level) {
        int errCode = 0;
        // The level is stored before the chain runs, so the decision methods see it even if a
        // check throws. A null level throws NullPointerException at the switch below.
        sDetectionLevel = level;
        switch (level) {
            case LOW:
                errCode = lowDetection(context);
                break;
            case MIDDLE:
                errCode = middleDetection(context);
                break;
            case HIGH:
                errCode = highDetection(context);
                break;
        }
        // Only this line and setSDKEnvCheckStatus write the static status. Until one of them runs,
        // getSDKEnvCheckStatus returns the initial -102, which ifNeedBlockInit treats as blocking
        // at LOW and MIDDLE.
        sDetectionStatus = errCode;
        return errCode;
    }

    /**
     * 获取SDK环境检测结果
     */
    public int getSDKEnvCheckStatus() {
        return sDetectionStatus;
    }

    /**
     * 用于二次检测或者开发者调试的情况下，设置SDK环境检测结果
     */
    public void setSDKEnvCheckStatus(int status) {
        sDetectionStatus = status;
    }

    /**
     * 低等级检测能快速检测系统是否正常
     */
    private int lowDetection(Context context) {
        // Order matters here. IoTProfile is loaded first because ifProfileInfoCorrect reads its
        // ids. The master check runs next because it may enable isStrictDetection, and without
        // that flag the profile and sign checks return early.
        int errCode = 0;
        // 初始化读取信息
        IoTProfile.getInstance().initIoTProfile(context);

        // 判断master是否安装
        errCode = ifInstallIotMaster(context);
        if (errCode != 0) {
            return errCode;
        }
        // 判断service是否安装
        errCode = ifInstallIotService(context);
        if (errCode != 0) {
            return errCode;
        }
        // 判定profile是否正常
        if(!ifProfileInfoCorrect(context)){
            // ifProfileInfoCorrect only returns a boolean, so a failure is turned into the fixed
            // LOCAL_PROFILE_INFO_ERROR code.
            return ErrorCode.DetectionErrorCode.LOCAL_PROFILE_INFO_ERROR.value();
        }
        // 检测profile签名
        errCode = ifProfileSignRight(context);
        if (errCode != 0) {
            return errCode;
        }
        // 检测service签名
        errCode = ifServiceSignRight(context);
        if (errCode != 0) {
            return errCode;
        }
        return errCode;
    }


    /**
     * 中检测等级在低等级的基础上增加master安装路径检测
     */
    private int middleDetection(Context context) {
        // Runs the whole low chain, then the master location check. At MIDDLE, ifNeedBlockInit
        // treats a location error as non-blocking, and ifNeedAuthorityConfirm treats a master
        // location error as needing confirmation.
        int errCode = 0;
        // 低等级检测
        errCode = lowDetection(context);
        if (errCode != 0) {
            return errCode;
        }
        // 判断master安装路径是否正确
        errCode = ifMasterPathRight(context);
        if (errCode != 0) {
            return errCode;
        }
        return errCode;
    }

    /**
     * 高检测等级在中等级的基础上增加service安装路径检测
     */
    private int highDetection(Context context) {
        // Runs the low chain, then the service location check before the master one. A device
        // failing both checks reports only the service path error, and at HIGH any nonzero code
        // blocks init.
        int errCode = 0;
        // 低等级检测
        errCode = lowDetection(context);
        if (errCode != 0) {
            return errCode;
        }
        // 检测service安装路径是否正确
        errCode = ifServicePathRight(context);
        if (errCode != 0) {
            return errCode;
        }
        // 判断master安装路径是否正确
        errCode = ifMasterPathRight(context);
        if (errCode != 0) {
            return errCode;
        }
        return errCode;
    }

    /**
     * 判定检测错误是否需要阻止SDK初始化
     */
    public boolean ifNeedBlockInit(int errCode) {
        // The decision depends on the level of the last startDetection call, which defaults to
        // LOW. Example: LOCAL_SERVICE_SIGN_ERROR blocks at MIDDLE and HIGH but not at LOW, because
        // the LOW list holds only -102 and the not-installed and profile-info codes.
        if (errCode == 0) {
            return false;
        }
        boolean res = false;
        switch (sDetectionLevel) {
            case LOW:
                // 低等级检测错误时，拒绝init服务:
                if ((errCode == -102)
                        || (errCode == ErrorCode.DetectionErrorCode.LOCAL_SERVICE_NOT_INSTALL_ERROR.value())
                        || (errCode == ErrorCode.DetectionErrorCode.LOCAL_MASTER_NOT_INSTALL_ERROR.value())
                        || (errCode == ErrorCode.DetectionErrorCode.LOCAL_PROFILE_INFO_ERROR.value())) {
                    res = true;
                }
                break;
            case MIDDLE:
                // Path errors are tested first and yield false. Any nonzero code in neither list
                // also leaves res false.
                if ((errCode == ErrorCode.DetectionErrorCode.LOCAL_MASTER_INSTALL_PATH_ERROR.value())
                        || (errCode
                        == ErrorCode.DetectionErrorCode.LOCAL_SERVICE_INSTALL_PATH_ERROR.value())) {
                    // 中等级检测在安装路径错误时不阻止init服务
                    res = false;
                } else if ((errCode == -102)
                        || (errCode == ErrorCode.DetectionErrorCode.LOCAL_SERVICE_NOT_INSTALL_ERROR.value())
                        || (errCode == ErrorCode.DetectionErrorCode.LOCAL_MASTER_NOT_INSTALL_ERROR.value())
                        || (errCode == ErrorCode.DetectionErrorCode.LOCAL_SERVICE_SIGN_ERROR.value())
                        || (errCode == ErrorCode.DetectionErrorCode.LOCAL_PROFILE_SIGN_ERROR.value())
                        || (errCode == ErrorCode.DetectionErrorCode.LOCAL_PROFILE_INFO_ERROR.value())) {
                    res = true;
                }
                break;
            case HIGH:
                // 高等级检测错误时：拒绝init服务：
                res = true;
                break;
        }
        return res;
    }

    /**
     * 判定检测是否需要进行授权修复填入授权信息码
     */
    public boolean ifNeedAuthorityConfirm(int errCode) {
        if (errCode == 0) {
            return false;
        }
        // Only one combination yields true: level MIDDLE with LOCAL_MASTER_INSTALL_PATH_ERROR.
        // Every other code and level, including HIGH, returns false.
        boolean res = false;
        switch (sDetectionLevel) {
            case LOW:
                if ((errCode == ErrorCode.DetectionErrorCode.LOCAL_MASTER_INSTALL_PATH_ERROR.value())) {
                    // 低等级检测master安装路径错误无需授权修复：
                    res = false;
                }
                break;
            case MIDDLE:
                if ((errCode == ErrorCode.DetectionErrorCode.LOCAL_MASTER_INSTALL_PATH_ERROR.value())) {
                    // 中等级检测在master安装路径错误时需要授权修复：
                    res = true;
                }
        }
        return res;
    }

    /**
     * 判定错误码是否需要终端执行初始化SDK：
     */
    public boolean runSDKInit(int errCode) {
        if (errCode == 0) {
            return true;
        }
        // res starts true and no branch below sets it to false, so the result is true for every
        // errCode at every level.
        boolean res = true;
        switch (sDetectionLevel) {
            case LOW:
                if ((errCode == ErrorCode.DetectionErrorCode.LOCAL_MASTER_INSTALL_PATH_ERROR.value())) {
                    // 低等级检测master安装路径错误时仍执行SDK初始化：
                    res = true;
                }
                break;
        }
        return res;
    }

    /**
     * Description : Getting master source directory
     */
    public String getMasterSourceDir() {
        return masterSourceDir;
    }

    /**
     * Description :detect if iot service is installed
     */
    public int ifInstallIotService(Context context) {
        // Starts from the not-installed code and clears it when any installed package is named
        // com.alipay.iot.service. A PackageManager exception leaves the not-installed code in
        // place.
        int result = ErrorCode.DetectionErrorCode.LOCAL_SERVICE_NOT_INSTALL_ERROR.value();
        try {
            PackageManager packageManager = context.getPackageManager();

            // 用来存储获取的应用信息数据
            List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
            if (pinfo != null) {
                for (int i = 0; i < pinfo.size(); i++) {
                    String pn = pinfo.get(i).packageName;
                    if ("com.alipay.iot.service".equals(pn)) {
                        result = 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * IoT service安装路径检测
     */
    private int ifServicePathRight(Context context) {
        int result = 0;
        PackageManager packageManager = context.getPackageManager();
        // Outside strict mode this returns 0 without looking. In strict mode it fails unless the
        // service package is found and is a system app that isPrivilegedApp reports as not
        // privileged. An absent package keeps the error.
        if (isStrictDetection) {
            result = ErrorCode.DetectionErrorCode.LOCAL_SERVICE_INSTALL_PATH_ERROR.value();
            for (ApplicationInfo ai : packageManager.getInstalledApplications(0)) {
                if ("com.alipay.iot.service".equals(ai.packageName)) {
                    if (((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) && !isPrivilegedApp(ai)) {
                        result = 0;
                    } else {
                        result = ErrorCode.DetectionErrorCode.LOCAL_SERVICE_INSTALL_PATH_ERROR.value();
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * IoT service签名检测
     */
    private int ifServiceSignRight(Context context) {
        // A non-empty ro.alipayiot.build.version property skips the check before strict mode is
        // even consulted.
        if (!SystemUtils.getSystemProperty("ro.alipayiot.build.version", "").isEmpty()) {
            //IoT系统集成版本无需检测service签名
            return 0;
        }
        int result = 0;
        if (!isStrictDetection) {
            return result;
        }
        String pkgSign = getPackageSignature(context, "com.alipay.iot.service");
        // A null signature, from a missing package or a failed lookup, fails here. The profile
        // check instead skips on null.
        if (pkgSign == null
                || !(VALIDATE_VALUE.equals(pkgSign)
                || QINGTING_VALIDATE_VALUE.equals(pkgSign))) {
            result = ErrorCode.DetectionErrorCode.LOCAL_SERVICE_SIGN_ERROR.value();
        }
        return result;
    }

    /**
     * profile签名检测
     */
    private int ifProfileSignRight(Context context) {
        // Same gate order as ifServiceSignRight: the build property first, then strict mode.
        if (!SystemUtils.getSystemProperty("ro.alipayiot.build.version", "").isEmpty()) {
            //IoT系统集成版本无需检测profile签名
            return 0;
        }
        int result = 0;
        if (!isStrictDetection) {
            return result;
        }
        String pkgSign = getPackageSignature(context, "com.alipay.iot.profile");
        if (pkgSign == null) {
            // profile模块未安装时，跳过profile签名检测
            return result;
        }
        if (!(VALIDATE_VALUE.equals(pkgSign)
                || QINGTING_VALIDATE_VALUE.equals(pkgSign))) {
            result = ErrorCode.DetectionErrorCode.LOCAL_PROFILE_SIGN_ERROR.value();
        }
        return result;
    }

    /**
     * master安装检测
     */
    public int ifInstallIotMaster(Context context) {
        // service版本4.0.0及以上无需安装IoT master模块
        if (maybeSimpleTypeSDK(context)) {
            // Returning here means masterVersion is not set and isStrictDetection keeps whatever
            // value it already had. No code here ever resets that flag to false.
            return 0;
        }

        int result = ErrorCode.DetectionErrorCode.LOCAL_MASTER_NOT_INSTALL_ERROR.value();
        try {
            PackageManager packageManager = context.getPackageManager();

            // 用来存储获取的应用信息数据
            List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
            if (pinfo != null) {
                for (int i = 0; i < pinfo.size(); i++) {
                    String pn = pinfo.get(i).packageName;
                    if ("com.alipay.iot.master".equals(pn)) {
                        masterVersion = pinfo.get(i).versionName;
                        int versionCompareRes = SystemUtils.compareVersionNames("2.3.3", masterVersion);
                        // Strict mode turns on when comparing 2.3.3 with the installed master
                        // version gives less than 1. Because the flag stays set on the singleton,
                        // later detection runs remain strict.
                        if (versionCompareRes < 1) {
                            isStrictDetection = true;
                        }
                        result = 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * master路径检测
     */
    private int ifMasterPathRight(Context context) {
        int result = 0;
        PackageManager packageManager = context.getPackageManager();
        // Mirrors ifServicePathRight with the privilege test inverted: the master must be a system
        // app that isPrivilegedApp reports as privileged. Outside strict mode this returns 0.
        if (isStrictDetection) {
            result = ErrorCode.DetectionErrorCode.LOCAL_MASTER_INSTALL_PATH_ERROR.value();
            for (ApplicationInfo ai : packageManager.getInstalledApplications(0)) {
                if ("com.alipay.iot.master".equals(ai.packageName)) {
                    if (((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) && isPrivilegedApp(ai)) {
                        result = 0;
                    } else {
                        result = ErrorCode.DetectionErrorCode.LOCAL_MASTER_INSTALL_PATH_ERROR.value();
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * @return boolean
     * @Description :profile sign check, not implemented; always returns false
     */
    public boolean ifSignCorrect() {
        boolean result = false;
        return result;
    }

    /**
     * 检测IoT Profile信息是否缺失，缺失情况下无法完成SDK初始化操作
     */
    public boolean ifProfileInfoCorrect(Context context){
        boolean result = false;
        // A service at version 3.0.0 or later passes at once, without reading any profile source.
        if(sdkServiceVersionCheck(context) == 0){
            return true;
        }
        // Strict mode first accepts the three ids IoTProfile already loaded, which requires all
        // three to be non-null. Otherwise it falls back to the same two sources the non-strict
        // branch uses.
        if(isStrictDetection){
            String spId = IoTProfile.getInstance().getSPId();
            String dt = IoTProfile.getInstance().getDT();
            String itermId = IoTProfile.getInstance().getItermId();
            if(spId != null && dt != null && itermId != null){
                result = true;
            } else {
                AlipayIoTLogger.e(TAG, "access content provider get profile failed");
                String profile =
                    SystemUtils.getSystemProperty("ro.product.alipay.profile", null);
                if (profile == null || profile.isEmpty()) {
                    AlipayIoTLogger.e(TAG, "get System Property profile failed");
                    result = false;
                } else {
                    byte[] data = Base64.decode(profile, Base64.URL_SAFE | Base64.NO_PADDING |
                        Base64.NO_WRAP);
                    // Only decodability is checked; the decoded bytes are not inspected.
                    if(data != null){
                        result = true;
                    } else {
                        AlipayIoTLogger.e(TAG, "Base64 decode failed!");
                    }
                }
                // simple type
                if(!result){
                    // Last resort is profile.dat under external storage, parsed by
                    // profileDataValid. A missing file fails the check.
                    String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String configPath = externalStoragePath + "/alipay/iotsdk/runtime/" + "profile.dat";
                    File file = new File(configPath);
                    if (file.exists()) {
                        result = profileDataValid(file);
                    }else {
                        result = false;
                    }
                }
            }
        } else {
            // Non-strict mode ignores the IoTProfile ids and starts from the system property.
            String profile = SystemUtils.getSystemProperty("ro.product.alipay.profile", null);
            if (profile == null || profile.isEmpty()) {
                AlipayIoTLogger.e(TAG, "get System Property profile failed");
                result = false;
            } else {
                byte[] data = Base64.decode(profile, Base64.URL_SAFE | Base64.NO_PADDING |
                        Base64.NO_WRAP);
                if(data != null){
                    result = true;
                } else {
                    AlipayIoTLogger.e(TAG, "Base64 decode failed!");
                }
            }
            // simple type
            if(!result){
                String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String configPath = externalStoragePath + "/alipay/iotsdk/runtime/" + "profile.dat";
                File file = new File(configPath);
                if (file.exists()) {
                    result = profileDataValid(file);
                }else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Returns 0 when the installed service version compares at or above 3.0.0. Returns -1 when it
     * is lower, empty or null.
     */
    private int sdkServiceVersionCheck(Context context){
        String versionName = SystemUtils.getVersionFromPackage(context,
                "com.alipay.iot.service");
        if(TextUtils.isEmpty(versionName)){
            return -1;
        }
        if(SystemTools.versionCompare(versionName, "3.0.0") >= 0){
            Log.e(TAG, "version check is pass");
            return 0;
        }else {
            return -1;
        }
    }

    /**
     * True when the service version compares at or above 4.0.0. ifInstallIotMaster then treats the
     * master package as not required.
     */
    private boolean maybeSimpleTypeSDK(Context context){
        String versionName = SystemUtils.getVersionFromPackage(context,
                "com.alipay.iot.service");
        if(SystemTools.versionCompare(versionName, "4.0.0") >= 0){
         return true;
        } else {
            return false;
        }
    }

    public boolean profileDataValid(File profileFile){
        try{
            String DT = "";
            String SPID = "";
            String ITEMID = "";
            String dtValue = "";
            String spIDValue = "";
            String itemIDValue = "";
            // Reads the whole file into one buffer sized by its length. The text is then split
            // into lines on CR and LF, and StringTokenizer drops blank lines.
            Long length = profileFile.length();
            byte[] profileContent = new byte[length.intValue()];
            FileInputStream profileStream = new FileInputStream(profileFile);
            profileStream.read(profileContent);
            profileStream.close();
            StringTokenizer allLine = new StringTokenizer(new String(profileContent), "\r\n");
            while (allLine.hasMoreTokens()){
                StringTokenizer oneLine = new StringTokenizer(allLine.nextToken(),"=");
                // Each line is split on '=' and all whitespace is removed from key and value.
                // Example: " DT = a b " gives key DT and value ab, while "DT=x=y" keeps only x.
                String leftKey = oneLine.nextToken().replaceAll("\\s*","");
                if(oneLine.hasMoreTokens()){
                    String rightValue = oneLine.nextToken().replaceAll("\\s*","");
                    if("DT".equals(leftKey)){
                        DT = leftKey;
                        dtValue = rightValue;
                    }else if("SUPPLIERID".equals(leftKey)) {
                        SPID = leftKey;
                        spIDValue = rightValue;
                    }else if(("ITEMID".equals(leftKey)) || ("BIZID".equals(leftKey))) {
                        ITEMID = leftKey;
                        itemIDValue = rightValue;
                    }
                }
            }
            // The file is valid only if DT, SUPPLIERID and ITEMID or BIZID all appeared with
            // non-empty values. A line with no '=' contributes nothing.
            if(DT.isEmpty() || SPID.isEmpty() || ITEMID.isEmpty() || dtValue.isEmpty() ||
                    spIDValue.isEmpty() || itemIDValue.isEmpty()){
                return false;
            }
            return true;
        } catch (FileNotFoundException e){
            e.printStackTrace();
            return false;
        } catch (IOException E){
            E.printStackTrace();
            return false;
        }
    }
    /**
     * @return
     * @Description:Builds an error report message with the client and service versions,
     * the error code and the error message.
     */
    public String buildMessage(Context context,String errorCode, String errorMsg) {
        StringBuilder message = new StringBuilder();
        // The client version is a fixed string, and fields are joined with '^'. Example: errorCode
        // -3 and errorMsg x give clientVersion=4.2.0.340200025^serviceVersion= followed by the
        // installed service version, then ^errorCode=-3^errorMsg=x.
        String clientVersion = "clientVersion=" + "4.2.0.340200025";
        String serviceVersion = "^" + "serviceVersion=" +
                SystemUtils.getVersionFromPackage(context,"com.alipay.iot.service");
        String errorCodeString = "^" + "errorCode=" + errorCode;
        String errorMessage = "^" + "errorMsg=" + errorMsg;
        message.append(clientVersion)
                .append(serviceVersion)
                .append(errorCodeString)
                .append(errorMessage);
        return message.toString();
    }

    private boolean isPrivilegedApp(ApplicationInfo ai) {
        boolean result = false;
        try {
            String aiClassName = ai.getClass().getName();
            Class<?> aiManagerClass = Class.forName(aiClassName);
            // Looks up an isPrivilegedApp method declared on the object's runtime class and
            // invokes it reflectively. getDeclaredMethod does not search superclasses.
            Method isFunctionEnabledMethod =
                    aiManagerClass.getDeclaredMethod("isPrivilegedApp");
            isFunctionEnabledMethod.setAccessible(true);
            result = (boolean) isFunctionEnabledMethod.invoke(ai);
        } catch (Exception e) {
            e.printStackTrace();
            // On any reflection failure, the master counts as privileged and every other package
            // as not privileged. A system-flagged master or service then passes its path check.
            if ("com.alipay.iot.master".equals(ai.packageName)) {
                result = true;
            }
        }
        return result;
    }

    private static String getPackageSignature(Context context,String packageName) {
        try {
            StringBuilder sb = new StringBuilder();
            // Each signing certificate is hashed with SHA-1 and the uppercase hex strings are
            // joined in order. Two certificates give an 80-character string, which cannot match a
            // 40-character constant. digest resets the MessageDigest after each call, so reusing
            // it in the loop is valid.
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            for (Signature s : pkgInfo.signatures)
                sb.append(bytesToHex(sha1.digest(s.toByteArray())));
            return sb.toString();
        } catch (Exception e) {
            // Any exception returns null, including a package that is not installed.
            return null;
        }
    }

    final static private char[] hexArray = "0123456789ABCDEF".toCharArray();

    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops sign extension: byte -1 becomes 255 and encodes as FF. Byte
            // 0x3A encodes as 3 then A.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static boolean hasValidQingtingSinagure(Context context) {
        // Checks the calling app's own package, not the service, against the same two
        // fingerprints. A null signature returns false.
        String pkgSign = getPackageSignature(context, context.getPackageName());
        if (pkgSign == null || !(VALIDATE_VALUE.equals(pkgSign)
                || QINGTING_VALIDATE_VALUE.equals(pkgSign))) {
            return false;
        }
        return true;
    }

}
