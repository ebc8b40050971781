/*
 * Computes the SHA-256 digest of whatever a stream still holds and returns it as lowercase hex, as
 * a static helper that cannot be instantiated.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileHashes {

    private FileHashes() {
        throw new IllegalStateException("Attempt to instantiate utility class FileHashes");
    }

    /**
     * @return the lowercase hex SHA-256 of everything the stream still holds
     */
    public static String sha256(InputStream in) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[4096];
        int n;
        while((n = in.read(buf)) >= 0) {
            digest.update(buf, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for(byte b : digest.digest()) {
            // %02x prints a negative byte as its unsigned value and keeps leading zeros, so -1
            // gives "ff", 10 gives "0a", and the result is always 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
