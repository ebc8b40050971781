/*
 * Copies a stream's bytes to another stream or to a file through a fixed-size buffer. Both streams
 * are closed once copying ends, even on failure, so callers must not reuse them. closeQuietly
 * swallows any error raised while closing.
 */
package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamUtils {

    private static final Logger log = LoggerFactory.getLogger(StreamUtils.class);

    private StreamUtils() {
        throw new InstantiationError("Attempt to instantiate static class StreamUtils");
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        copy(in, out, 4096);
    }

    public static void copy(InputStream in, OutputStream out, int bufSize) throws IOException {
        try {
            // Sizes outside 1 to 1,048,576 bytes fall back to 4096.
            if(bufSize <= 0 || bufSize > 0x100000) {
                bufSize = 4096;
            }

            byte[] buf = new byte[bufSize];

            int nReadBytes;

            // Loops until read returns -1; zero-byte reads write nothing.
            while((nReadBytes = in.read(buf)) >= 0) {
                if(nReadBytes > 0) {
                    out.write(buf, 0, nReadBytes);
                }
            }

            out.flush();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static void copyToFile(InputStream in, File dest) throws IOException {
        // The new FileOutputStream is closed by copy, so it needs no separate handling.
        copy(in, new FileOutputStream(dest));
    }

    public static void closeQuietly(Closeable closeable) {
        if(closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignoreEx) {
                /** nothing to do **/
            }
        }
    }
}
