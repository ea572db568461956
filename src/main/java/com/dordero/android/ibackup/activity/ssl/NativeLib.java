/*
 * Exposes strings supplied by the bundled native library through static native methods. The static
 * initializer loads that library, so the first use of this class, including any of these calls,
 * loads it first; the private constructor leaves one shared instance.
 */
package com.dordero.android.ibackup.activity.ssl;

public final class NativeLib {

    // Loads the 'native-lib' library when this class is initialized.
    static {
        System.loadLibrary("native-lib");
    }

    public static final NativeLib instance = new NativeLib();

    private NativeLib() {

    }


    public static final native String getAppHardeningRoot();
    public static final native String getAppHardeningClient();
    public static final native String getAESEncryptionKey();
    public static final native String getAESGCMNoPadding();
    public static final native String getAESCBCPKCS5Padding();
    public static final native String getSecretKeyFromJNI();

}
