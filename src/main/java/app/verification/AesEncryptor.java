/*
 * Encrypts bytes with a given key under a cipher transformation named by NativeLib, using a fresh
 * random IV for each call and returning the IV followed by the ciphertext. The Cipher is created
 * lazily on first use, then kept and re-initialized for every encrypt call.
 */
package app.verification;

import com.dordero.android.ibackup.activity.ssl.NativeLib;

import java.io.ByteArrayOutputStream;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {

    private final SecureRandom random;
    private final Provider provider;
    /**
     * Created by getCipher on first use and shared by later calls, each of which re-initializes
     * it.
     */
    private Cipher cipher;

    public AesEncryptor() {
        this(new SecureRandom(), null);
    }

    /**
     * With a null provider, getCipher asks the platform's default providers for the
     * transformation.
     */
    public AesEncryptor(final SecureRandom random, final Provider provider) {
        this.random = random;
        this.provider = provider;
    }

    public static IvParameterSpec generateIv(final int size, final SecureRandom random) {
        byte[] iv = new byte[size];
        random.nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    private Cipher getCipher() {
        if (cipher == null) {
            try {
                cipher = provider != null ? Cipher.getInstance(NativeLib.getAESCBCPKCS5Padding(), provider) : Cipher.getInstance(NativeLib.getAESCBCPKCS5Padding());
            } catch (Exception e) {
                // Failure to obtain the cipher surfaces as an unchecked exception, which encrypt's
                // catch turns into EncryptionException.
                throw new IllegalStateException("could not get cipher", e);
            }
        }
        return cipher;
    }

    public byte[] encrypt(final byte[] key, final byte[] value, final byte[] signingValue) throws EncryptionException {
        // Keys under 16 bytes are rejected before the try block, so this surfaces as
        // IllegalArgumentException, not EncryptionException.
        if (key.length < 16) {
            throw new IllegalArgumentException("key length must be longer than 16 bytes");
        }

        try {
            final ByteArrayOutputStream encryptedOutput = new ByteArrayOutputStream();
            final Cipher cipher = getCipher();
            // The IV is as long as the cipher's block size, so a reader can split it off the front
            // of the output.
            final IvParameterSpec iv = generateIv(cipher.getBlockSize(), random);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), iv);

            // write the IV to the output, not encrypted
            encryptedOutput.write(iv.getIV());

            final CipherOutputStream out = new CipherOutputStream(encryptedOutput, cipher);
            out.write(value);
            // Closing finalizes the cipher and writes the last block into the buffer; without it
            // the tail of the ciphertext would be missing.
            out.close();
            return encryptedOutput.toByteArray();
        } catch (Exception e) {
            throw new EncryptionException("could not encrypt", e);
        }
    }
}
