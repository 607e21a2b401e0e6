package com.alipay.iot.sdk.utils;

import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * The SDK's config files, kept in the shared storage root (see SystemUtils and SdkUtils).
     */
    private static final String[] CONFIG_FILES = {".iot_config", ".sdk_env", ".sofa_config", ".master_config"};

    /**
     * Copies each config file present in the shared storage root into dir, the config path handed
     * to the native library, replacing older copies. Missing files are skipped; a failed copy is
     * only logged.
     */
    public static void copyConfigFiles(String dir) {
        mkDir(dir);
        String root = SystemUtils.getLoggerRoot();
        for (String name : CONFIG_FILES) {
            File src = new File(root, name);
            if (!src.isFile()) {
                continue;
            }
            try {
                copyFile(src, new File(dir, name));
            } catch (IOException e) {
                AlipayIoTLogger.e(TAG, "copy config file " + name + " failed", e);
            }
        }
    }

    /**
     * Makes the directory and any missing parents. Returns true when the directory still does not
     * exist afterwards, i.e. when making it failed.
     */
    public static boolean mkDir(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return !dir.isDirectory();
    }

    /**
     * Joins every entry as "key=value;", e.g. {type=firmware} gives "type=firmware;". A null bundle
     * gives null and an empty bundle gives "".
     */
    public static String getExtraInfo(Bundle extras) {
        if (extras == null) {
            return null;
        }
        Set<String> keySet = extras.keySet();
        StringBuilder sb = new StringBuilder();
        for (String key : keySet) {
            sb.append(key).append("=").append(extras.getString(key)).append(";");
        }
        return sb.toString();
    }

    private static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
