/*
 * Computes a file's MD5 digest by streaming its bytes through MessageDigest in 1024-byte chunks
 * and returns it either as raw bytes or as 32 lowercase hex characters.
 */
package com.dordero.android.ibackup.activity.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Checksum {


    public static byte[] createChecksum(String filename) throws Exception {
        InputStream fis =  new FileInputStream(filename);
        try {
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead;
            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);

            return complete.digest();
        } finally {
            // The stream is closed even when reading fails, and the exception still reaches the
            // caller.
            fis.close();
        }
    }

    // This MD5 checksum utility method should be called from a Thread,
    // as it does disk access and is slow
    public static String getMD5Checksum(String filename) throws Exception {
        byte[] b = createChecksum(filename);
        String result = "";

        for (int i=0; i < b.length; i++) {
            // Adding 0x100 forces three hex digits so that dropping the first one keeps the
            // leading zero: 0x0A gives 266, then "10a", then "0a", while -1 masks to 255 and gives
            // "ff".
            result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result;
    }
}
