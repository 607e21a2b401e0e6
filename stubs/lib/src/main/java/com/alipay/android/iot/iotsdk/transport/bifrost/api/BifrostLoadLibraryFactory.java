// Stand-in of BifrostLoadLibraryFactory from the vendor's Bifrost transport library.
package com.alipay.android.iot.iotsdk.transport.bifrost.api;

public class BifrostLoadLibraryFactory {

    private static final BifrostLoadLibraryFactory sInstance = new BifrostLoadLibraryFactory();

    public static BifrostLoadLibraryFactory getInstance() {
        return sInstance;
    }

    /**
     * The library loads its native part here. This stand-in has no native part, so there is
     * nothing to load.
     */
    public void loadLibrary() {
    }
}
