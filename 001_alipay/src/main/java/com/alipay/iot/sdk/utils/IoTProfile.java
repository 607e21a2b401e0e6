/*
 * Loads device type, supplier and item identifiers and names from a content provider, and caches
 * them in the fields of one shared instance. initIoTProfile runs one provider query per key. The
 * getters return only those cached strings, so each is null until init has run, or when the
 * provider gave nothing for its key.
 */
package com.alipay.iot.sdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class IoTProfile {
    private static final String TAG = IoTProfile.class.getSimpleName();

    private static class SingletonInstance {
        private static final IoTProfile INSTANCE = new IoTProfile();
    }

    public static synchronized IoTProfile getInstance() {
        return SingletonInstance.INSTANCE;
    }

    private Context mContext = null;
    private String dtValue = null;
    private String itemIdValue = null;
    private String spidValue = null;
    private String itemNameValue = null;
    private String spNameValue = null;

    public String getDT() {
        return dtValue;
    }
    public String getItermId() {
        return itemIdValue;
    }
    public String getSPId() {
        return spidValue;
    }
    public String getItermName() {
        return itemNameValue;
    }
    public String getSPName() {
        return spNameValue;
    }

    /**
     * The context must be stored first because queryContent reads mContext for its resolver.
     * Calling again re-queries every key and replaces the cached values.
     */
    public void initIoTProfile(Context context) {
        mContext = context;
        dtValue = queryContent("DT");
        spidValue = queryContent("SUPPLIERID");
        itemIdValue = queryContent("ITEMID");
        itemNameValue = queryContent("ITEMNAME");
        spNameValue = queryContent("SUPPLIERNAME");
    }

    private String queryContent(String key) {
        String profileValue = null;
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri uri = Uri.parse("content://com.alipay.iot.profile");
        try {
            // The key goes in as the selection string, not as a column or URI path, so the
            // provider decides how to match it.
            Cursor cursor = contentResolver.query(uri, null, key, null, "");
            if (cursor != null) {
                cursor.getCount();
                // Each row overwrites profileValue, so the last row's value column wins. With no
                // rows the result stays null.
                while (cursor.moveToNext()) {
                    profileValue = cursor.getString(cursor
                            .getColumnIndex("value"));
                }
                cursor.close();
            } else {
                AlipayIoTLogger.e(TAG, "profile info is null, key :" + key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return profileValue;
    }
}
