package bratelor.com.myjewelleryapp.data;

import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted one-way password hash (PBKDF2 with HMAC-SHA1, available from API 10). Only the hash
 * leaves the device; the same password and salt always give the same text, another salt another.
 */
public class PasswordHash {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int ITERATIONS = 1000;
    private static final int HASH_BYTES = 24;

    /**
     * Returns the derived key as lower-case hex, 2 characters per byte.
     */
    public static String createHash(char[] password, String salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec(password, salt.getBytes(Charset.forName("UTF-8")), ITERATIONS, HASH_BYTES * 8);
        byte[] hash = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        spec.clearPassword();

        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
