/*
 * Copies a file or a stream to a destination in 8 KiB chunks, replacing the destination's
 * contents. Failures are logged and return false. The file form reuses the stream form and then
 * compares lengths. Each form closes only the stream it opened itself.
 */
package com.torbenix.fenvevio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * True only when every byte of src has been written to dest.
     */
    public static boolean copyFile(File src, File dest) {
        InputStream in = null;
        try {
            in = new FileInputStream(src);
            // Even after a successful stream copy, the result is false when dest ends up a
            // different size from src, for example when src grew while it was read.
            return copyFile(in, dest) && dest.length() == src.length();
        } catch (IOException e) {
            LogUtil.w(TAG, "copyFile failed: " + e.getMessage());
            return false;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * The caller keeps ownership of in: it is read to its end but not closed here.
     * FileOutputStream truncates dest before writing.
     */
    public static boolean copyFile(InputStream in, File dest) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 only at end of stream; a short read simply loops again.
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            LogUtil.w(TAG, "copyFile failed: " + e.getMessage());
            return false;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }
}
