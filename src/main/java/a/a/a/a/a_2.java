package a.a.a.a;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The device hash that the configuration carries as imei.
 */
public class a_2 {

    /** Lowercase hex of the SHA-256 of the UTF-8 text. */
    public static String c(String appNumber) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(appNumber.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
