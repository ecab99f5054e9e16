/*
 * Hashes a string's bytes with SHA-256 and returns the digest as Base64 text, or returns null when
 * the SHA-256 digest cannot be obtained.
 */
package ad.cache;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Hashing {
    public static String sha256Base64(String input) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException | IllegalArgumentException e) {
            return null;
        }
        messageDigest.update(input.getBytes());
        byte[] digest = messageDigest.digest();
        return Base64.encodeToString(digest, 11);
    }
}
