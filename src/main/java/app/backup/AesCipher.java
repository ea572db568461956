/*
 * Turns strings into uppercase-hex AES ciphertext and back, keyed by the MD5 digest of a
 * passphrase. The constructor hashes the secret and initializes one encrypting and one decrypting
 * cipher with the same key and the same fixed IV, so decrypt reverses encrypt. The static hex
 * helpers convert between cipher bytes and text. Both cipher objects are reused on every call, so
 * encrypt and decrypt are synchronized.
 */
package app.backup;

import com.dordero.android.ibackup.activity.ssl.NativeLib;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides cryptography features based on AES.
 * One instance is shared across threads (the stored private key's cipher), so each call has the
 * ciphers to itself.
 */

public class AesCipher{

    Cipher encryptCipher;
    Cipher decryptCipher;

    byte[] buffer = new byte[1024];

    public AesCipher(String secretKey){
        // MD5 yields 16 bytes, giving a 128-bit AES key; if hashing fails md5Key returns null and
        // SecretKeySpec throws.
        SecretKey key = new SecretKeySpec(md5Key(secretKey), "AES");
        initCiphers(key);
    }

    public static String toHex(byte[] bytes){
        if(bytes == null)
            return null;

        StringBuilder stringBuilder = new StringBuilder(2*bytes.length);

        // Each byte becomes two characters, high nibble first; the masks avoid sign extension, so
        // byte -1 (0xFF) gives "FF", not a negative index.
        for(byte b: bytes)
            stringBuilder.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4)).append("0123456789ABCDEF".charAt((b & 0x0F)));

        return stringBuilder.toString();
    }

    private static byte[] md5Key(String secretKey){

        try{
            byte[] data = secretKey.getBytes("UTF-8");
            MessageDigest messageDigest =  MessageDigest.getInstance("MD5");
            return messageDigest.digest(data);

        }catch(Exception ex){
            // An unsupported charset or digest algorithm yields null instead of an exception.
            return null;
        }
    }

    public static byte [] fromHex(String e_string){
        int          i;
        int          j;
        byte         d_bytes[];

        // Expects an even-length string; with an odd length the last pass reads charAt(j + 1) past
        // the end and throws.
        d_bytes = new byte[e_string.length()/2];

        for (i=0, j=0; j < e_string.length(); i++, j += 2) {
            // Example: "1F" gives (1 << 4) + 15 = 31.
            d_bytes[i] = (byte) ((Character.digit(e_string.charAt(j), 16) << 4) + Character.digit(e_string.charAt(j + 1), 16));
        }
        return d_bytes;
    }

    private void initCiphers(SecretKey key){
        byte[] iv = new byte[]{(byte)0x00,(byte)0x01,(byte)0x02,(byte)0x03,(byte)0x04,(byte)0x05,(byte)0x06,(byte)0x07,(byte)0x08,(byte)0x09,(byte)0x0a,
                (byte)0x0b,(byte)0x0c,(byte)0x0d,(byte)0x0e,(byte)0x0f};

        IvParameterSpec ivParams = new IvParameterSpec(iv);
        // On any failure the stack trace is printed and a cipher may stay null; encrypt and
        // decrypt then return null through their own catch.
        try{
            encryptCipher = Cipher.getInstance(NativeLib.getAESCBCPKCS5Padding());
            decryptCipher = Cipher.getInstance(NativeLib.getAESCBCPKCS5Padding());
            encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
            decryptCipher.init(Cipher.DECRYPT_MODE, key, ivParams);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public synchronized String decrypt(String data){
        try {
            // doFinal returns the cipher to its initialized state, so the next call starts again
            // from the same IV; bad input yields null.
            return new String(decryptCipher.doFinal(fromHex(data)), "UTF-8");
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

    }

    public synchronized String encrypt(String data){
        try {
            // Null input or a cipher failure returns null instead of throwing.
            return toHex(encryptCipher.doFinal(data.getBytes("UTF-8")));
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

}
