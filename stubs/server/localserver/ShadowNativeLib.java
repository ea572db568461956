package localserver;

import com.dordero.android.ibackup.activity.ssl.NativeLib;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library 'native-lib' behind ssl/NativeLib (not in the project), as a Robolectric shadow
 * registered for every test in robolectric.properties. The library is never loaded; each getter returns the value
 * that stub.properties (system property stub.settings) gives for it: the local server's AES key and encryption
 * passphrase, the JCE transformation names the getters are named after, and the local CA and server certificates
 * (PEM) as the hardening root and client values. The local server reads the same file.
 */
@Implements(value = NativeLib.class, isInAndroidSdk = false)
public class ShadowNativeLib {

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("native-lib") is left out: the values below stand for the library's getters.
    }

    static String value(String key, boolean file) {
        Path settings = Paths.get(System.getProperty("stub.settings", "stubs/server/stub.properties")).toAbsolutePath();
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(settings)) {
            p.load(in);
            String v = p.getProperty(key, "");
            return file ? Files.readString(settings.getParent().resolve(v)) : v;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected static String getAppHardeningRoot() {
        return value("native.hardeningRoot", true);
    }

    @Implementation
    protected static String getAppHardeningClient() {
        return value("native.hardeningClient", true);
    }

    @Implementation
    protected static String getAESEncryptionKey() {
        return value("native.aesEncryptionKey", false);
    }

    @Implementation
    protected static String getAESGCMNoPadding() {
        return value("native.aesGcmNoPadding", false);
    }

    @Implementation
    protected static String getAESCBCPKCS5Padding() {
        return value("native.aesCbcPkcs5Padding", false);
    }

    @Implementation
    protected static String getSecretKeyFromJNI() {
        return value("native.secretKey", false);
    }
}
