/*
 * Static helpers for storage roots, the device serial, system properties, installed packages,
 * dotted version comparison, and small config files. The config readers build their paths from
 * getLoggerRoot, so .master_config, .iot_config and .sdk_env share one external-storage directory.
 * readFile and writeToFile back the detection-level getter and setter. Most failures are logged or
 * swallowed and turned into default values.
 */
package com.alipay.iot.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemUtils {
    public static final String TAG = SystemUtils.class.getSimpleName();

    public static String getAlipayRoot(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getRuntimeRoot(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Builds the SDK directory under the root of public external storage and passes it to
     * FileUtils.mkDir. The path is returned whatever that call reports.
     */
    public static String getLoggerRoot() {
        String basePath = Environment.getExternalStoragePublicDirectory("").getAbsolutePath() + "/alipay/iotsdk";
        if (FileUtils.mkDir(basePath)) {
            AlipayIoTLogger.e(TAG, "Create SDK_STORAGE_ROOT dir failed");
        }
        return basePath;
    }

    /**
     * Tries three sources in order: Build.SERIAL, then Build.getSerial on Android O and later,
     * then the ro.serialno property. Each later source is used only when the result so far is
     * blank or equals "unknown" in any case.
     */
    public static String getSerialNumber() {
        String serial = "";

        // Errors and exceptions are both swallowed, such as a SecurityException from
        // Build.getSerial without phone-state permission, so the property fallback still runs.
        try {
            serial = Build.SERIAL;

            if (DeviceManager.getInstance().isBlank(serial) || "unknown".equalsIgnoreCase(serial)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serial = Build.getSerial();
                }
            }

        } catch (Error error) {
        } catch (Exception e) {
        }

        if (DeviceManager.getInstance().isBlank(serial) || "unknown".equalsIgnoreCase(serial)) {
            // The default here is null, so the method can return null when every source fails.
            serial = SystemUtils.getSystemProperty("ro.serialno", null);
        }

        Log.d(TAG, "sn = " + serial);
        return serial;
    }

    private static String getSimpleSerialNumber() {
        return DeviceManager.getInstance().getCpuIdProfile();
    }

    public static boolean isSupportMasterInstall() {
        String masterConfig = getMasterInstallConfig();
        if ((masterConfig != null) && masterConfig.equals("install")) {
            return true;
        }
        return false;
    }

    private static String getMasterInstallConfig() {
        String env = null;
        try {
            String filePath = SystemUtils.getLoggerRoot() + "/.master_config";
            BufferedReader reader = new BufferedReader(
                    new FileReader(filePath));
            // Reads at most seven characters into a fixed buffer and copies the whole buffer.
            // Slots the read did not fill stay as null characters, so only the exact seven
            // characters "install" match in isSupportMasterInstall.
            char[] buf = new char[7];
            if (reader.read(buf, 0, 7) > 0) {
                env = String.copyValueOf(buf);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return env;
    }

    /**
     * Returns -1 when .iot_config is missing, empty or not valid JSON. When the JSON lacks
     * detection_level, optInt yields 0.
     */
    public static int getDetectionLevel() {
        int level = -1;
        String filePath = SystemUtils.getLoggerRoot() + "/.iot_config";
        String configStr = SystemUtils.readFile(filePath);
        if (configStr != null && !configStr.isEmpty()) {
            try {
                JSONObject config_obj = new JSONObject(configStr);
                level = config_obj.optInt("detection_level");

            } catch (JSONException je) {
            }
        }
        return level;

    }
    /**
     * Only lowers the stored level. With 3 stored, a call with 2 rewrites the file and a call with
     * 5 writes nothing and returns 0. A missing or empty file is created holding just the new
     * level.
     */
    public static int setDetectionLevel(int level) {
        int res = 0;
        try {
            String filePath = SystemUtils.getLoggerRoot() + "/.iot_config";
            String currentConfigStr = SystemUtils.readFile(filePath);
            JSONObject configObj;
            if (currentConfigStr != null && !currentConfigStr.isEmpty()) {
                configObj = new JSONObject(currentConfigStr);
                // getInt throws when the key is absent or not numeric, so the catch returns the
                // error code and nothing is written.
                int currentLevel = configObj.getInt("detection_level");
                if (level >= currentLevel) {
                    return res;
                }
                configObj.put("detection_level", level);
            } else {
                configObj = new JSONObject();
                configObj.put("detection_level", level);
            }
            SystemUtils.writeToFile(filePath, configObj.toString());
        } catch (IOException e) {
            res = ErrorCode.DetectionErrorCode.LOCAL_SDK_CONFIG_FILE_IO_ERROR.value();
            AlipayIoTLogger.e(TAG, "setDetectionLevel error : " + res);
        } catch (JSONException e) {
            res = ErrorCode.DetectionErrorCode.LOCAL_SDK_CONFIG_FILE_IO_ERROR.value();
            AlipayIoTLogger.e(TAG, "setDetectionLevel error : " + res);
        }
        return res;
    }

    public static String getAlipayProfile() {
        String profile = SystemUtils.getSystemProperty("ro.product.alipay.profile", null);
        if (profile == null || profile.isEmpty()) {
            return "";
        }

        // decode base64 profile
        byte[] data = Base64.decode(profile, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        if (null != data) {
            return new String(data, Charset.forName("UTF-8"));
        }

        return "";
    }

    /**
     * Scans the whole installed-package list for an exact name match. A null context or empty name
     * returns false without querying.
     */
    public static boolean isPackageInstalled(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return false;
        }

        List<PackageInfo> packageInfoList = context.getPackageManager()
                .getInstalledPackages(0);

        if (packageInfoList != null && packageInfoList.size() > 0) {
            for (PackageInfo packageInfo : packageInfoList) {
                if (packageInfo.packageName.equals(pkgName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getVersionFromPackage(Context context, String packageName){
        String version = "NULL";
        if (packageName != null && !packageName.isEmpty()) {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(packageName, 0);
                if(packageInfo != null){
                    // Joins name and code with a dot, so versionName "2.1" and versionCode 15 give
                    // "2.1.15". "NULL" marks an empty name or an unknown package.
                    version = packageInfo.versionName + "." + packageInfo.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                AlipayIoTLogger.e(TAG, " Get target package version name error: " + e.getMessage());
            }
        }
        return version;
    }

    public static String getVersionNameFromPackage(Context context, String packageName) {
        String version = "NULL";
        if (packageName != null && !packageName.isEmpty()) {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(packageName, 0);
                if(packageInfo != null){
                    version = packageInfo.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                AlipayIoTLogger.e(TAG, " Get target package version name error: " + e.getMessage());
            }
        }
        return version;
    }


    /**
     * Calls the hidden SystemProperties.get(key, default) through reflection. The receiver is
     * ignored because the method is static. Any failure is logged and defaultValue is returned.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            value = (String) (get.invoke(c, key, defaultValue));
        } catch (Exception e) {
            AlipayIoTLogger.e(TAG, "get system property failed: " + e.getMessage(), e);
        }
        return value;
    }

    /**
     * Compares dotted numeric versions field by field and returns -1, 0 or 1. "1.2" against "1.10"
     * gives -1 because 2 < 10. "1.2" against "1.2.0" also gives -1, since equal fields leave the
     * longer array higher. Non-numeric fields throw NumberFormatException.
     */
    public static int compareVersionNames(String oldVersionName, String newVersionName) {
        int res = 0;

        String[] oldNumbers = oldVersionName.split("\\.");
        String[] newNumbers = newVersionName.split("\\.");

        // To avoid IndexOutOfBounds
        int maxIndex = Math.min(oldNumbers.length, newNumbers.length);

        for (int i = 0; i < maxIndex; i ++) {
            int oldVersionPart = Integer.valueOf(oldNumbers[i]);
            int newVersionPart = Integer.valueOf(newNumbers[i]);

            if (oldVersionPart < newVersionPart) {
                res = -1;
                break;
            } else if (oldVersionPart > newVersionPart) {
                res = 1;
                break;
            }
        }

        // If there is no difference for previous fields, finally check the
        // size of string array, bigger size means high version.
        if (res == 0){
            if (oldNumbers.length != newNumbers.length) {
                res = (oldNumbers.length > newNumbers.length)?1:-1;
            }
        }

        return res;
    }

    public static void writeToFile(String filePath, String result) throws IOException {
        File file = new File(filePath);
        if (!file.isFile()) {
            file.createNewFile();
        }
        // The file is truncated and rewritten. writeBytes keeps only the low eight bits of each
        // char, one byte per character.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeBytes(result);
        } finally {
            out.close();
        }
    }

    /**
     * 以行为单位读取文件，常用于读面向行的格式化文件
     *
     * @param path
     *            文件路径
     */
    public static String readFile(String path) {
        // Joins all lines with their breaks dropped, so "a\nb" reads back as "ab", and echoes each
        // line to standard output. Any failure, including a missing file, is logged and returns
        // what was read so far, empty if nothing.
        File file = new File(path);
        BufferedReader reader = null;
        String laststr = "";
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            int line = 1;
            // 一次读入一行，直到读入null为文件结束
            while ((tempString = reader.readLine()) != null) {
                System.out.println("line " + line + ": " + tempString);
                laststr += tempString;
                line++;
            }
            reader.close();
        } catch (Exception e) {
            AlipayIoTLogger.e(TAG, "Exception: " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }
        return laststr;
    }

    public static String getNetworkEnvConfig() {
        String env = null;
        try {
            String filePath = SystemUtils.getLoggerRoot() + "/.sdk_env";
            BufferedReader reader = new BufferedReader(
                    new FileReader(filePath));
            // Returns the first three characters of .sdk_env, or null when the file is missing,
            // unreadable or empty. Unfilled buffer slots stay as null characters.
            char[] buf = new char[3];
            if (reader.read(buf, 0, 3) > 0) {
                env = String.copyValueOf(buf);
            }
            reader.close();
        } catch (IOException e) {
        }
        return env;
    }

}
