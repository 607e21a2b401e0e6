package com.alipay.zoloz.scan2pay;

public abstract class ScanCallback {
    /**
     * Sent through onEvent with an empty desc once the service connects; any other code means an
     * error.
     */
    public static final String CODE_SUCCESS = "0";

    /**
     * callback when register success or fail
     *
     * @param code Status code, CODE_SUCCESS on success, otherwise an error code
     * @param desc Description of the status, may be empty
     */
    public abstract void onEvent(String code, String desc);

    /**
     * Callback when a barcode is returned
     *
     * @param barcode The barcode content
     * @param desc    Extended information, may be null
     */
    public abstract void onResult(String barcode, String desc);
}
