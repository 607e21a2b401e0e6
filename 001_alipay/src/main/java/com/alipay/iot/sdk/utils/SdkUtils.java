/*
 * Static helpers that read and normalize a one-line config value from the shared SDK storage
 * directory and check whether a package is installed, plus a shared thread pool.
 */
package com.alipay.iot.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdkUtils {
	
	private static final String TAG = SdkUtils.class.getSimpleName();
	/**
	 * A cached pool creates threads as tasks arrive and reuses idle ones, with no upper bound on
	 * thread count.
	 */
	public static ExecutorService threadPool = Executors.newCachedThreadPool();

	public static String getSofaConfig() {

        String sofaConfig = "";

		try {
			String filePath = SystemUtils.getLoggerRoot() + "/.sofa_config";
			BufferedReader reader = new BufferedReader(new FileReader(filePath));
			sofaConfig = reader.readLine();
			if (sofaConfig == null) {
				reader.close();
				return "";
			}
			// A first line over 128 characters gives the empty string, the same result as a
			// missing or empty file.
			if (sofaConfig.length() > 128) {
				Log.e(TAG, "Sofagroup is too long");
				reader.close();
				return "";
		    }
			reader.close();
		} catch (IOException e) {
			Log.e(TAG, "Unable to read sofagroup");

			return "";
		}

		// return normal sofagroup, space、tab键、换行符都要被去除
		Log.d(TAG, "sofaConfig: " + sofaConfig);
		// Removes every whitespace character, so " grp-a\t" becomes "grp-a". The \s* branch also
		// matches empty positions, and replacing those with nothing leaves the text unchanged.
		Pattern p = Pattern.compile("\\s*|\t|\r|\n");
		Matcher m = p.matcher(sofaConfig);
		String normalSofa = m.replaceAll("");
		Log.d(TAG, "normalSofa: " + normalSofa);

		return normalSofa;

	}


    public static boolean appInstalledOrNot(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }    
}
