package sms.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The gateway password is stored in conf/network.conf as Base64 of the plain password. */
public class Encrypter {
    public static String decrypt(String encoded) {
        // Whitespace around the value is trimmed. Invalid Base64 throws IllegalArgumentException.
        return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }
}
