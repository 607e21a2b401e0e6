/*
 * Reads hardware identity for the running Android device: build version, model, manufacturer, a
 * CPU serial and a flash card CID. The CPU and flash getters first call platformIdAdapter, which
 * matches the model and several system properties against the DeviceType table to get a platform
 * id. They then dispatch on that id to a per-platform reader that runs cat on a proc, sysfs or
 * device-tree file and parses its output. System properties come through a reflective call to the
 * hidden SystemProperties class. Each reader catches and logs its own failures and returns an
 * empty string in their place.
 */
package com.alipay.iot.sdk.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;

public class DeviceManager {
    private static final String TAG = "DeviceManger";
    private static DeviceManager mInstance = null;

    /**
     * Creates the instance on the first call and returns the stored one afterwards; the class has
     * no per-instance fields, so every method behaves the same on any instance.
     */
    public static DeviceManager getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceManager();
        }
        return mInstance;
    }

    public String getBuildVersionRelease() {
        // Prefers the vendor property ro.alipayiot.build.version. The default "" is passed so that
        // a failed lookup is also blank, and any missing, empty or whitespace-only value falls
        // back to the stock Android release string.
        String res = getSystemProperty(IoTClientConstant.ALIPAY_IOT_SYSTEM_BUILD_VERSION, "");
        if (isBlank(res)) {
            res = Build.VERSION.RELEASE;
        }
        return res;
    }

    /**
     * 获取手机型号
     *
     * @return 手机型号
     */
    public String getProductModel() {
        return Build.MODEL;
    }

    /**
     * 获取制造手机的厂商
     *
     * @return 制造手机的厂商
     */
    public String getProductManufacture() {
        return Build.MANUFACTURER;
    }

    /**
     * get cpuId of this device
     */
    public String getCpuIdProfile() {
        // Recomputes the platform id on every call, which costs several property lookups. The
        // result is "" when no platform matched (id -1) or when the chosen reader rejected its
        // value.
        String cpuIdProperty = "";
        // get platform id
        int platformId = platformIdAdapter();
        // get cpuId value
        cpuIdProperty = getCpuId(platformId);
        return cpuIdProperty;
    }
    /**
     * get flashId of this device
     */
    public String getFlashIdProfile() {
        // Follows the same two steps as getCpuIdProfile. The flash readers hand back the raw first
        // line they read, so the result may be "" but is not checked for repeated characters.
        String flashIdProperty = "";
        // get platform id
        int platformId = platformIdAdapter();
        // get flashId value
        flashIdProperty = getFlashId(platformId);
        return flashIdProperty;
    }

    /**
     * Null, "" and strings made only of whitespace count as blank; " \t\n" is blank and " a " is
     * not. Character.isWhitespace does not treat the non-breaking space U+00A0 as whitespace, so a
     * string of those is not blank.
     */
    public boolean isBlank(String text) {
        if (text == null) {
            return true;
        }
        final int length = text.length();
        if (length == 0) {
            return true;
        }
        for (int i = 0; i < length; i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if cpuID is valid
     * @param cpuValue The cpu value to be checked
     * @return If the cpuValue is valid or not
     */
    private boolean isValidCPUValue(String cpuValue) {
        if (isBlank(cpuValue)) {
            return false;
        }

        // A value passes only if it is non-blank and holds at least two different characters, so
        // filler values such as "0000000000000000" or "ffffffff" are rejected. A one-character
        // string is rejected too, because the loop starting at index 1 never runs and control
        // falls through to false.
        char first = cpuValue.charAt(0);
        for (int i = 1; i < cpuValue.length(); ++i) {
            char current = cpuValue.charAt(i);
            if (current != first) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if value is valid
     * @param value    The value to be checked
     * @return         If the value is valid or not
     */
    private boolean isValidValue(String value) {
        if (isBlank(value)) {
            return false;
        }
        return true;
    }

    /**
     * build seed from the characters of key between index 12 and the last character
     * @param key The key for building seed
     * @return The seed
     */
    private static String buildSeed(String key) {
        StringBuilder builder = new StringBuilder();
        for (int i = 12; i < key.length() - 1; i++) {
            builder.append(key.charAt(i));
        }
        return builder.toString();
    }


    /**
     * Calls the hidden static android.os.SystemProperties.get(name, def) by reflection; because
     * the method is static, the clazz receiver passed to invoke is ignored. Any failure (class or
     * method absent, access or invocation error) is logged at debug level and defValue is returned
     * instead.
     */
    private String getSystemProperty(String name, String defValue) {
        try {
            @SuppressLint("PrivateApi") Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getter = clazz.getMethod("get", String.class, String.class);
            return (String) getter.invoke(clazz, name, defValue);
        } catch (Exception e) {
            Log.d(TAG, "get system property failed: " + e.getMessage(), e);
        }
        return defValue;
    }

    private int platformIdAdapter() {
        // -1 means no DeviceType matched, and getCpuId and getFlashId then return "".
        int platformId = -1;
        // get device identify
        String productModel = getProductModel();
        // get board platform
        String buildProduct = getSystemProperty("ro.build.product", "");
        String productPlatform = getSystemProperty("ro.board.platform", "");
        String productDevice = getSystemProperty("ro.product.device", "");
        String productName = getSystemProperty("ro.product.name", "");
        // choose getCpuID method based on productModel and boardPlatform
        DeviceType[] deviceTypes = DeviceType.values();
        // find Device
        if (!productModel.isEmpty() || !buildProduct.isEmpty() || !productDevice.isEmpty() || !productName.isEmpty()) {
            // Types are tried in declaration order and the first hit wins, so reordering the enum
            // can change a device's id. The model must equal device() exactly, while the four
            // property values only need to contain platform() as a substring; a property "abc123"
            // matches a platform() of "abc".
            for (DeviceType deviceType : deviceTypes) {
                if (productModel.equals(deviceType.device())) {
                    platformId = deviceType.id();
                    break;
                } else if (buildProduct.contains(deviceType.platform())) {
                    platformId = deviceType.id();
                    break;
                } else if (productPlatform.contains(deviceType.platform())) {
                    platformId = deviceType.id();
                    break;
                } else if (productDevice.contains(deviceType.platform())) {
                    platformId = deviceType.id();
                    break;
                } else if (productName.contains(deviceType.platform())) {
                    platformId = deviceType.id();
                    break;
                }
            }
        }
        Log.d(TAG, "platformId = " + platformId);

        return platformId;
    }

    /**
     * get device's cpuId from specific platform
     *
     * @param platformId Platform association id
     */
    private String getCpuId(int platformId) {
        //  check board platform
        Log.i(TAG, "getCpu based platformId: " + platformId);

        String cpuId = "";
        // The id picks one of three reader families. Any other id, including -1, leaves cpuId as
        // "".
        if (platformId == DeviceType.F1.id() || platformId == DeviceType.RK.id()) {
            cpuId = getCpuIdFromRK();
        } else if (platformId == DeviceType.F4.id() || platformId == DeviceType.QCOM.id()
            || platformId == DeviceType.SUNMI.id()) {
            cpuId = getCpuIdFromQcom();
        } else if (platformId == DeviceType.MARIO.id() || platformId == DeviceType.MTK.id()) {
            cpuId = getCpuIdFromMtk();
        }

        Log.i(TAG, "getCpu cpuId: " + cpuId);
        return cpuId;
    }

    /**
     * get device's flashId from specific platform
     *
     * @param platformId Platform association id
     */
    private String getFlashId(int platformId) {
        //  check board platform
        Log.i(TAG, "getFlashId based platformId: " + platformId);

        String flashId = "";
        // Dispatches on the same id groups as getCpuId, so a platform always gets its CPU and
        // flash values from the same reader family.
        if (platformId == DeviceType.F1.id() || platformId == DeviceType.RK.id()) {
            flashId = getFlashIdFromRK();
        } else if (platformId == DeviceType.F4.id() || platformId == DeviceType.QCOM.id()
            || platformId == DeviceType.SUNMI.id()) {
            flashId = getFlashIdFromQcom();
        } else if (platformId == DeviceType.MARIO.id() || platformId == DeviceType.MTK.id()) {
            flashId = getFlashIdFromMtk();
        }

        Log.i(TAG, "getFlashId flashId: " + flashId);
        return flashId;
    }

    /**
     *  read CPU ID of RK platform
     *
     * @return String cpuAddress
     */
    private String getCpuIdFromRK() {
        String cpuAddress = "";
        InputStreamReader inputReader = null;
        LineNumberReader input = null;
        try {
            // Reads /proc/cpuinfo from the standard output of a cat child process.
            Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            if (process != null) {
                inputReader = new InputStreamReader(process.getInputStream());
                input = new LineNumberReader(inputReader);
                // Scans at most 99 lines, since i runs from 1 to 99, and stops at end of output or
                // at the first line containing "Serial".
                for (int i = 1; i < 100; i++) {
                    String line = input.readLine();
                    if (line == null) {
                        break;
                    }
                    if (line.contains("Serial")) {
                        // Keeps the text after the first colon; when there is no colon, indexOf
                        // gives -1 and the whole line is kept. For example "Serial\t\t: 0123abcd"
                        // yields "0123abcd" after trim.
                        String strCPU = line.substring(line.indexOf(":") + 1,
                                line.length()
                        );
                        cpuAddress = strCPU.trim();
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            AlipayIoTLogger.e(TAG, "getCpuIdFromRK Exception: " + ex.getMessage());
        } finally {
            // The two readers are closed in separate try blocks, so an IOException from one close
            // does not skip the other.
            try {
                if (inputReader != null) {
                    inputReader.close();
                }
            } catch (IOException e) {
                AlipayIoTLogger.e(TAG, "getCpuIdFromRK Exception: " + e.getMessage());
            }

            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                AlipayIoTLogger.e(TAG, "getCpuIdFromRK Exception: " + e.getMessage());
            }
        }
        Log.i(TAG, "getCpuIdFromRK cpuAddress: " + cpuAddress);
        // A blank serial, or one that repeats a single character, becomes "".
        if (isValidCPUValue(cpuAddress)) {
            return cpuAddress;
        } else {
            return "";
        }
    }

    /**
     * read flash ID of RK platform
     * @return String of flashId value
     */
    private String getFlashIdFromRK() {
        String flashIdStr = "";
        InputStreamReader inputReader = null;
        LineNumberReader input = null;
        try {
            // Only the first line of the CID attribute for block device mmcblk1 is used.
            Process process = Runtime.getRuntime().exec("cat /sys/block/mmcblk1/device/cid");
            if (process != null) {
                inputReader = new InputStreamReader(process.getInputStream());
                input = new LineNumberReader(inputReader);
                String line = input.readLine();
                if (line != null)
                    flashIdStr = line;
            }
        } catch (Exception ex) {
            AlipayIoTLogger.e(TAG, "getFlashIdFromRK Exception: " + ex.getMessage());
        } finally {
            try {
                if (inputReader != null) {
                    inputReader.close();
                }
            } catch (IOException e) {
                AlipayIoTLogger.e(TAG, "getFlashIdFromRK Exception: " + e.getMessage());
            }

            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                AlipayIoTLogger.e(TAG, "getFlashIdFromRK Exception: " + e.getMessage());
            }
        }
        Log.i(TAG, "getFlashIdFromRK flashIdStr: " + flashIdStr);
        // The result is the first line as read, or "" when nothing was read or an error occurred.
        // It is returned unchanged whether or not it is blank.
        if (isValidValue(flashIdStr)) {
            return flashIdStr;
        } else {
            return flashIdStr;
        }
    }

    /**
     * Reads the first line of the SoC serial_number sysfs attribute and keeps it only if
     * isValidCPUValue accepts it.
     */
    private String getCpuIdFromQcom() {
        String cpuAddress = "";
        InputStreamReader inputReader = null;
        LineNumberReader input = null;
        try {
            Process process = Runtime.getRuntime().exec("cat /sys/devices/soc0/serial_number");
            if (process != null) {
                inputReader = new InputStreamReader(process.getInputStream());
                input = new LineNumberReader(inputReader);
                String cpuStr = input.readLine();
                if (cpuStr != null)
                    cpuAddress = cpuStr;
            }
        } catch (Exception ex) {
            AlipayIoTLogger.e(TAG, "getCpuIdFromQcom Exception: " + ex.getMessage());
        } finally {
            try {
                if (inputReader != null) {
                    inputReader.close();
                }
            } catch (IOException e) {
                AlipayIoTLogger.e(TAG, "getCpuIdFromQcom Exception: " + e.getMessage());
            }

            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                AlipayIoTLogger.e(TAG, "getCpuIdFromQcom Exception: " + e.getMessage());
            }
        }
        Log.i(TAG, "getCpuIdFromQcom cpuAddress: " + cpuAddress);
        if (isValidCPUValue(cpuAddress)) {
            return cpuAddress;
        } else {
            return "";
        }
    }

    /**
     * read flash ID of Qcom platform
     * @return String of flashId value
     */
    private String getFlashIdFromQcom() {
        String flashIdStr = "";
        InputStreamReader inputReader = null;
        LineNumberReader input = null;
        try {
            // The path is fixed to card mmc0:0001 on the MMC bus.
            Process process = Runtime.getRuntime().exec("cat /sys/bus/mmc/devices/mmc0:0001/cid");
            if (process != null) {
                inputReader = new InputStreamReader(process.getInputStream());
                input = new LineNumberReader(inputReader);
                String line = input.readLine();
                if (line != null)
                    flashIdStr = line;
            }
        } catch (Exception ex) {
            AlipayIoTLogger.e(TAG, "getFlashIdFromQcom Exception: " + ex.getMessage());
        } finally {
            try {
                if (inputReader != null) {
                    inputReader.close();
                }
            } catch (IOException e) {
                AlipayIoTLogger.e(TAG, "getFlashIdFromQcom Exception: " + e.getMessage());
            }

            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                AlipayIoTLogger.e(TAG, "getFlashIdFromQcom Exception: " + e.getMessage());
            }
        }
        Log.i(TAG, "getFlashIdFromQcom flashIdStr: " + flashIdStr);
        if (isValidValue(flashIdStr)) {
            return flashIdStr;
        } else {
            return flashIdStr;
        }
    }

    /**
     * 读取MTK平台的CPU ID
     *
     * @return String cpuAddress
     */
    private String getCpuIdFromMtk() {
        String cpuAddress = "";
        InputStream input = null;
        try {
            // Reads the devinfo device-tree property as raw bytes, not as text lines.
            Process process = Runtime.getRuntime().exec("cat /proc/device-tree/chosen/atag,devinfo");
            if (process != null) {
                byte[] devInfoBuf = new byte[64];
                input = process.getInputStream();
                // A single read fills at most 64 bytes. If fewer arrive, the slots not filled stay
                // 0.
                input.read(devInfoBuf, 0, devInfoBuf.length);
                StringBuilder resStr = new StringBuilder();
                // Bytes at indices 52 to 59 are hex-encoded without zero padding, so 0x0a becomes
                // "a" and 0xab stays "ab", and the result is 8 to 16 characters long. The & 0xff
                // mask turns a negative byte such as (byte)0xab into 171 instead of the
                // sign-extended "ffffffab".
                for (int i = 52; i < 60; i++) {
                    resStr.append(
                            Integer.toHexString((devInfoBuf[i]) & 0x000000ff));
                }
                if (resStr.length() > 0) {
                    cpuAddress = resStr.toString();
                }
            }
        } catch (Exception ex) {
            AlipayIoTLogger.e(TAG, "getCpuIdFromMtk Exception: " + ex.getMessage());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                AlipayIoTLogger.e(TAG, "getCpuIdFromMtk Exception: " + e.getMessage());
            }
        }
        Log.i(TAG, "getCpuIdFromMtk cpuAddress: " + cpuAddress);
        // If those eight bytes are all zero, the string is "00000000", which isValidCPUValue
        // rejects, so "" is returned.
        if (isValidCPUValue(cpuAddress)) {
            return cpuAddress;
        } else {
            return "";
        }
    }

    /**
     * read flash ID of MTK platform
     * @return String of flashId value
     */
    private String getFlashIdFromMtk() {
        String flashIdStr = "";
        InputStreamReader inputReader = null;
        LineNumberReader input = null;
        try {
            // Reads the CID of mmcblk0, not the mmcblk1 path used by the RK flash reader.
            Process process = Runtime.getRuntime().exec("cat /sys/block/mmcblk0/device/cid");
            if (process != null) {
                inputReader = new InputStreamReader(process.getInputStream());
                input = new LineNumberReader(inputReader);
                String line = input.readLine();
                if (line != null)
                    flashIdStr = line;
            }
        } catch (Exception ex) {
            AlipayIoTLogger.e(TAG, "getFlashIdFromMtk Exception: " + ex.getMessage());
        } finally {
            try {
                if (inputReader != null) {
                    inputReader.close();
                }
            } catch (IOException e) {
                AlipayIoTLogger.e(TAG, "getFlashIdFromMtk Exception: " + e.getMessage());
            }

            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                AlipayIoTLogger.e(TAG, "getFlashIdFromMtk Exception: " + e.getMessage());
            }
        }
        Log.i(TAG, "getFlashIdFromMtk flashIdStr: " + flashIdStr);
        if (isValidValue(flashIdStr)) {
            return flashIdStr;
        } else {
            return flashIdStr;
        }
    }
}
