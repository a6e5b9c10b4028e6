/*
 * Computes the MD5 digest of the UTF-8 bytes of a text and returns it as 32 lower-case hex
 * characters.
 */
package sms.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {
    /** Lower-case hex of the MD5 of the text. */
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuffer sb = new StringBuffer();
            // The mask turns a signed byte into the range 0 to 255, so %02x always writes two
            // digits: byte -1 gives "ff" and byte 10 gives "0a".
            for (int i = 0; i < digest.length; i++) sb.append(String.format("%02x", digest[i] & 0xFF));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
