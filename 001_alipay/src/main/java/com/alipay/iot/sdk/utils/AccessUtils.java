package com.alipay.iot.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

public class AccessUtils {
    private static final String TAG = "AccessUtils";


    /**
     * check if the service is enable
     *
     * @param context      application context
     * @param serviceClass the service class belong to com.alipay.iot.master
     * @return if the service is enabled
     */
    public static boolean isAccessibilityEnabled(Context context, String serviceClass) {
        String MASTER_PACKAGE = "com.alipay.iot.master";
        // The expected entry is package/package.class. For example, serviceClass "X" gives
        // com.alipay.iot.master/com.alipay.iot.master.X, compared case-insensitively with each
        // entry.
        final String service = MASTER_PACKAGE + "/" + MASTER_PACKAGE + "." + serviceClass;
        boolean accessibilityFound = false;
        // A missing setting reads as 0 and counts as accessibility switched off.
        int accessibilityEnabled = Settings.Secure.getInt(
                context.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED, 0);

        if (accessibilityEnabled == 0) {
            // the whole accessibility settings is not enabled
            return false;
        }

        String settingValue = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        Log.e(TAG, "enabledServices: " + settingValue);
        // The setting holds colon-separated component names. A null or empty value means no
        // service is enabled, so the result stays false.
        if (!TextUtils.isEmpty(settingValue)) {
            TextUtils.SimpleStringSplitter simpleStringSplitter = new TextUtils.SimpleStringSplitter(':');
            simpleStringSplitter.setString(settingValue);
            while (simpleStringSplitter.hasNext()) {
                String componentName = simpleStringSplitter.next();
                if (componentName.equalsIgnoreCase(service)) {
                    // find this accessibility
                    accessibilityFound = true;
                    break;
                }
            }
        }
        return accessibilityFound;
    }


    /**
     * check if installing apps from unknown sources is allowed
     *
     * @param context     application context
     * @param packageName the package name (not used)
     * @return if installing from unknown sources is allowed
     */
    public static boolean isUnKnowSourceEnabled(Context context, String packageName) {
        boolean enabled = false;
        // From API 26 this checks the calling app's own install permission. Before that, the
        // global setting must be exactly 1. packageName is ignored on both paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enabled = context.getPackageManager().canRequestPackageInstalls();
        } else {
            enabled = (Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1);
        }
        return enabled;
    }




    /**
     * Opens the settings page for installing apps from unknown sources.
     */
    private static void configInstallUnknownSource(Context context, String packageName) {
        try {

            // From API 26 this opens the page for the given package. Older systems get the general
            // security page. Any failure to start the activity is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Uri packageUri = Uri.parse("package:" + packageName);
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,packageUri);
                context.startActivity(intent);
            }else{
                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                context.startActivity(intent);
            }
         } catch (Exception e){
            e.printStackTrace();
        }
    }
    public static void configAccessibility(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // NEW_TASK is needed when the context is not an Activity, such as an application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
