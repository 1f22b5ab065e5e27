/*
 * Saves bitmaps, image files and videos into the shared gallery, and shrinks photos to a size
 * limit. From Android Q on, media goes through MediaStore as a pending entry that is written
 * through a content stream and then made visible. Below Q, it is written or copied into a folder
 * under external storage and then registered through its file path with a scan broadcast. The
 * public gallery methods return the entry's content URI string, or null on failure, and delete the
 * source file only after a non-empty result. compressPhoto first lowers the decode resolution,
 * then steps JPEG quality down until the size limit is met.
 */
package com.torbenix.fenvevio.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.torbenix.fenvevio.scan.qrcode.core.utils.DisplayUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片工具类
 */
public class PhotoUtil {
    /**
     * Builds the Pictures folder under the external storage root by string concatenation; the path
     * is not checked or created here.
     */
    public static String getPicturePath() {
        return Environment.getExternalStorageDirectory() + java.io.File.separator +
                Environment.DIRECTORY_PICTURES;
    }

    /**
     * bitmap保存成图片路径
     */
    public static String saveImageToPath(Context context, Bitmap bitmap, String path, String name) {
        // ret only becomes true when both context and bitmap are present, so every later step is
        // skipped for null input.
        boolean ret = false;
        String resultUri = null;

        File dir = new File(path);

        if (context != null && bitmap != null) {
            ret = true;
        }

        // A missing directory is created with its parents; if creation fails nothing is written
        // and null is returned.
        if (ret && !dir.exists()) {
            ret = dir.mkdirs();
        }

        if (ret && dir.isDirectory() && dir.canWrite()) {
            File result = new File(dir, name);
            try {
                FileOutputStream fos = new FileOutputStream(result);
                // Always PNG, so the quality argument has no effect; the path is reported only
                // when compress reports success, while the file is still created either way.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                    resultUri = result.getAbsolutePath();
                }
                fos.flush();
                fos.close();
            } catch (Exception e) {
                // Open or write errors are only logged, so the caller sees null.
                e.printStackTrace();
            }
        }

        return resultUri;
    }

    /**
     * 文件保存到系统相册
     */
    public static String saveFileToDefaultGallery(Context context, File file, boolean deleteSrc) {
        // The whole file is decoded at full resolution; a missing or undecodable file yields null
        // and nothing is saved.
        Bitmap bitmap = getBitmapFromFile(file);
        String resultUri = null;
        if (bitmap != null) {
            resultUri = saveBitmapToDefaultGallery(context, bitmap);
            bitmap.recycle();
        }
        // The source is removed only once the gallery entry exists, so a failed save never loses
        // the original.
        if (!TextUtils.isEmpty(resultUri) && deleteSrc) {
            file.delete();
        }
        return resultUri;
    }

    public static String saveVideoToDefaultGallery(Context context, File file, boolean deleteSrc) {
        String resultUri;
        // From Android Q the entry goes through MediaStore with a relative path; before it, a
        // file is copied into shared storage and then registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resultUri = saveVideoToDefaultGallery10(context, file);
        } else {
            resultUri = saveVideoToDefaultGallery9(context, file);
        }
        if (!TextUtils.isEmpty(resultUri) && deleteSrc) {
            file.delete();
        }
        return resultUri;
    }

    /**
     * Picks the MIME type from the file suffix, ignoring case; any other suffix, or a null path,
     * falls back to video/mp4.
     */
    private static String getVideoMimeType(String path) {
        String lower = path == null ? "" : path.toLowerCase();
        if (lower.endsWith(".mov")) {
            return "video/quicktime";
        }
        if (lower.endsWith(".3gp")) {
            return "video/3gpp";
        }
        if (lower.endsWith(".webm")) {
            return "video/webm";
        }
        return "video/mp4";
    }

    private static String saveVideoToDefaultGallery10(Context context, File video) {
        if (context == null || video == null || !video.exists()) {
            return null;
        }

        // Prefixing the current millis keeps names distinct across saves of the same file, e.g.
        // clip.mp4 becomes "<millis>_clip.mp4".
        String displayName = String.format("%s_%s", String.valueOf(System.currentTimeMillis()), video.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getVideoMimeType(video.getName()));
        // The entry stays pending, and hidden from other apps, until the copy below has finished.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }

        try {
            try (OutputStream outputStream = contentResolver.openOutputStream(uri);
                 FileInputStream inputStream = new FileInputStream(video)) {
                byte[] buffer = new byte[8192];
                int length;
                // Copies in 8 KB chunks until read reports end of stream.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Clearing DATE_EXPIRES along with IS_PENDING keeps the finished entry from being
            // treated as a pending one that may expire.
            values.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
            contentResolver.update(uri, values, null, null);
            // The success path returns here, so the delete below is reached only after an
            // IOException.
            return uri.toString();
        } catch (IOException e) {
            // Don't leave an orphan entry in the MediaStore
        }
        contentResolver.delete(uri, null, null);
        return null;
    }

    private static String saveVideoToDefaultGallery9(Context context, File video) {
        if (context == null || video == null || !video.exists()) {
            return null;
        }
        String movieDir = Environment.getExternalStorageDirectory() + java.io.File.separator +
                Environment.DIRECTORY_MOVIES;
        File path = new File(movieDir);
        // A folder that is neither present nor creatable aborts before any copy is made.
        if (!path.isDirectory() && !path.mkdirs()) {
            return null;
        }
        String displayName = String.format("%s_%s", String.valueOf(System.currentTimeMillis()), video.getName());
        File copy = new File(path, displayName);
        // The source stays where it is; only the copy in Movies is registered, and deleting the
        // original is left to the caller.
        if (!FileUtil.copyFile(video, copy)) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getVideoMimeType(video.getName()));
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        // Registers the copy by absolute path in the DATA column, which is how entries are located
        // before scoped storage.
        Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        // Asks the media scanner to index the new entry so it shows in gallery apps.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        return uri.toString();
    }

    /**
     * Both branches save a PNG named "<millis>.png" in Pictures; the result is a content URI
     * string or null.
     */
    private static String saveBitmapToDefaultGallery(Context context, Bitmap bitmap) {
        String resultUri = null;

        //通知相册
        String name = String.format("%s.png", String.valueOf(System.currentTimeMillis()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resultUri = saveImageToDefaultGallery10(context, bitmap, name);
        } else {
            String path = PhotoUtil.getPicturePath();
            File dir = new File(path);

            // A non-directory at the Pictures path, such as a plain file with that name, is
            // deleted so mkdirs can create the folder.
            boolean ret = dir.isDirectory() && dir.exists();
            if (!ret) {
                dir.delete();
                ret = dir.mkdirs();
            }
            if (ret) {
                // Writes the PNG file first; it is registered only if a path came back.
                String imagePath = PhotoUtil.saveImageToPath(context, bitmap, path, name);
                if (!TextUtils.isEmpty(imagePath)) {
                    resultUri = saveImageToDefaultGallery9(context, imagePath);
                }
            }
        }
        return resultUri;
    }

    private static String saveImageToDefaultGallery9(Context context, String resultUri) {
        ContentValues values = new ContentValues();

        // The parameter holds a file path from saveImageToPath, stored in DATA so MediaStore
        // points at that file.
        values.put(MediaStore.MediaColumns.DATA, resultUri);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");

        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        return uri.toString();
    }

    /**
     * Writes the bitmap as PNG straight into a new MediaStore row under Pictures; returns the
     * row's URI string, or null when context or bitmap is null, the insert fails, or writing
     * fails.
     */
    private static String saveImageToDefaultGallery10(Context context, Bitmap bitmap, String displayName) {
        String resultUri = null;
        if (context == null || bitmap == null) {
            return resultUri;
        }
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // Avoid the file being shown to users before it's ready
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        ContentResolver contentResolver = context.getContentResolver();

        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try {
                try (OutputStream fos = contentResolver.openOutputStream(uri)) {
                    // A failed compress is turned into an IOException so it shares the cleanup
                    // path with stream errors.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                        throw new IOException("Failed to compress");
                    }
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                values.putNull(MediaStore.MediaColumns.DATE_EXPIRES);

                contentResolver.update(uri, values, null, null);
            } catch (IOException e) {
                // Don't leave an orphan entry in the MediaStore, and report no result
                contentResolver.delete(uri, null, null);
                uri = null;
            }
        }

        if (uri != null) {
            resultUri = uri.toString();
        }

        return resultUri;
    }

    /**
     * 插入图片到系统,能在相册中看的见
     */
    public static String saveImageToGallery(Context context, Bitmap bmp) {
        if (context == null || bmp == null) {
            return null;
        }

        // MediaStore stores the bitmap itself with empty title and description, and returns the
        // new URI string or null.
        return MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, "", "");
    }

    /**
     * Doubles the sample size until both decoded dimensions fit, so the result is always a power
     * of two. Example: a 4000x3000 image with a 1080x1920 limit tries 1 (4000 > 1080), then 2
     * (2000 > 1080), then 4 (1000 and 750 both fit) and returns 4.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        while (height / inSampleSize > reqHeight || width / inSampleSize > reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * 压缩图片，使用分辨率及压缩图片质量两种方法
     *
     * @param reqWidthDP  压缩后图片的最大宽度
     * @param reqHeightDP 压缩后图片的最大高度
     * @param maxSizeKB   如果超过，则继续压缩至max以内
     * @return 是否压缩成功
     */
    public static boolean compressPhoto(Context context, String imagePath, String destPath, int reqWidthDP, int reqHeightDP, int maxSizeKB) {
        LogUtil.i("压缩图片，imagePath：" + imagePath + " ,destPath: " + destPath + " ,widthDP: " + reqWidthDP
                + " ,heightDP: " + reqHeightDP + " ,maxSizeKB: " + maxSizeKB);
        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            LogUtil.i("imageFile not exist");
            return false;
        }
        LogUtil.i("压缩前，图片大小: " + (imageFile.length() / 1024) + " kb");
        File destFile = new File(destPath);
        File destParentFile = destFile.getParentFile();
        if (!destParentFile.exists() && !destParentFile.mkdirs()) {
            LogUtil.i("create dest dir fail");
            return false;
        }

        // Sizes are whole kilobytes by integer division, so 1023 bytes counts as 0 KB; a file
        // already within the limit is copied unchanged, without re-encoding.
        if ((imageFile.length() / 1024) <= maxSizeKB) {
            LogUtil.i("小于要求尺寸 " + maxSizeKB + " kb，拷贝后直接返回");
            return FileUtil.copyFile(imageFile, destFile);
        }

        Bitmap bitmap;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only decode reads the dimensions without allocating pixels; a non-image leaves
        // them at zero or below.
        BitmapFactory.decodeFile(imagePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            LogUtil.i("not a image format");
            return false;
        }

        // The dp limits are converted to pixels through DisplayUtil, so the target size depends on
        // the device's display.
        int reqWidth = DisplayUtil.dip2px(context, reqWidthDP);
        int reqHeight = DisplayUtil.dip2px(context, reqHeightDP);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        LogUtil.i("inSampleSize: " + options.inSampleSize + " ,reqWidth: " + reqWidth + " ,reqHeight: " + reqHeight);
        options.inJustDecodeBounds = false;

        bitmap = BitmapFactory.decodeFile(imagePath, options);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        int compressSize = baos.toByteArray().length / 1024;
        // Each pass clears the buffer and re-encodes at 10 points lower quality: 90, 80, 70, 60.
        // On reaching 50 the loop stops without encoding, and a failed compress also stops it; in
        // both cases compressSize keeps the last size above the limit, so the method returns
        // false.
        while (compressSize > maxSizeKB) {
            baos.reset();

            quality -= 10;
            if (50 == quality) {
                break;
            }

            LogUtil.i("当前尺寸： " + compressSize + " kb，比预计尺寸大，继续压缩，quality：" + quality);

            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)) {
                break;
            }

            compressSize = baos.toByteArray().length / 1024;
        }

        bitmap.recycle();

        if (compressSize > maxSizeKB) {
            LogUtil.i("压缩后，仍然比要求大小大，返回失败： " + compressSize);
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        // The encoded bytes are copied out before closing; close has no effect on a
        // ByteArrayOutputStream's data.
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean ret = FileUtil.copyFile(bais, destFile);
        if (ret) {
            LogUtil.i("压缩后，图片大小: " + (destFile.length() / 1024) + " kb");
        } else {
            LogUtil.i("压缩后，复制图片失败");
        }
        return ret;
    }

    /**
     * Returns null for a null or missing file, or when the content cannot be decoded; the stream
     * is always closed in finally.
     */
    private static Bitmap getBitmapFromFile(File bitmapFile) {
        Bitmap bitmap = null;
        if (bitmapFile == null || !bitmapFile.exists()) {
            return bitmap;
        }
        FileInputStream fisIn = null;
        try {
            fisIn = new FileInputStream(bitmapFile);
            bitmap = BitmapFactory.decodeStream(fisIn);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != fisIn) {
                try {
                    fisIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
