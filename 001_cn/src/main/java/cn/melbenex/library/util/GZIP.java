/*
 * Gzips text in memory, working on its UTF-8 bytes.
 */
package cn.melbenex.library.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class GZIP {
    /**
     * The UTF-8 bytes of data, gzipped; null when data is null or compression fails.
     */
    public static byte[] compressToByte(String data) {
        if (data == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
        // Read only after try-with-resources has closed the stream, because closing writes the
        // gzip trailer; bytes taken inside the try would be incomplete.
        return out.toByteArray();
    }
}
