/*
 * Tests PhotoUtil's saving, compression and gallery helpers under Robolectric's native graphics
 * mode, so Bitmap encoding and decoding are real. noisyBitmap makes seeded images that PNG
 * compresses poorly, which keeps a 1200-pixel image over the 300 KB threshold. The gallery test
 * rigs the shadow ContentResolver to make one media write fail.
 */
package com.torbenix.fenvevio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUtilTest {
    private Context context;
    private File dir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dir = new File(context.getFilesDir(), "photos");
    }

    private static Bitmap noisyBitmap(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The fixed seed gives the same pixels and file sizes on every run.
        Random random = new Random(7);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                int noise = random.nextInt(64);
                // The modulo keeps red and green within 0..255; blue peaks at 63 * 3 = 189.
                bitmap.setPixel(x, y, Color.rgb((x + noise) % 256, (y + noise) % 256, noise * 3));
            }
        }
        return bitmap;
    }

    @Test
    public void savesPngToPathAndCompressesLargePhotosOnly() throws Exception {
        String saved = PhotoUtil.saveImageToPath(context, noisyBitmap(1200), dir.getPath(), "big.png");
        // The method returns the absolute path of the written file, or null when there is no
        // bitmap.
        assertEquals(new File(dir, "big.png").getAbsolutePath(), saved);
        assertEquals(1200, BitmapFactory.decodeFile(saved).getWidth());
        assertNull(PhotoUtil.saveImageToPath(context, null, dir.getPath(), "none.png"));

        File big = new File(saved);
        File dest = new File(dir, "out/big.jpg");
        assertTrue(big.length() / 1024 > 300);
        // With 400x400 bounds and a 300 KB limit, the output must fit in 300 KB, and its decoded
        // width is expected to be 300.
        assertTrue(PhotoUtil.compressPhoto(context, saved, dest.getPath(), 400, 400, 300));
        assertTrue(dest.length() / 1024 <= 300);
        assertEquals(300, BitmapFactory.decodeFile(dest.getPath()).getWidth());

        File copy = new File(dir, "out/copy.png");
        // A limit far above the file's size makes the destination a byte-for-byte copy of the
        // source.
        assertTrue(PhotoUtil.compressPhoto(context, saved, copy.getPath(), 400, 400, 100000));
        assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(copy.toPath()));

        assertFalse(PhotoUtil.compressPhoto(context, new File(dir, "missing.png").getPath(),
                copy.getPath(), 400, 400, 10));
        // A file over the limit that is not an image is refused.
        File text = new File(dir, "text.png");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write(new byte[4096]);
        }
        // 4096 zero bytes are 4 KB, over the 1 KB limit, and cannot be decoded, so the call
        // returns false.
        assertFalse(PhotoUtil.compressPhoto(context, text.getPath(), copy.getPath(), 400, 400, 1));
    }

    @Test
    public void galleryCopiesReturnAMediaUriAndDropTheSourceWhenAsked() throws Exception {
        File image = new File(PhotoUtil.saveImageToPath(context, noisyBitmap(20), dir.getPath(), "shot.png"));
        // A write into the media entry that fails gives no result and keeps the source.
        ContentResolver resolver = context.getContentResolver();
        // The probe insert reveals the id in use, and a failing stream is registered for the next
        // id. The insert made inside saveFileToDefaultGallery then gets a stream that throws.
        Uri probe = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(probe) + 1), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        // The failed write returns null and keeps the source, even though deletion was asked for.
        assertNull(PhotoUtil.saveFileToDefaultGallery(context, image, true));
        assertTrue(image.exists());

        // The next call gets a fresh id with a working stream, returns a media uri and deletes the
        // source; a third call on the deleted file returns null.
        String uri = PhotoUtil.saveFileToDefaultGallery(context, image, true);
        assertTrue(uri.startsWith("content://media/"));
        assertFalse(image.exists());
        assertNull(PhotoUtil.saveFileToDefaultGallery(context, image, true));

        File video = new File(dir, "clip.mov");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        // Passing false keeps the video file after the copy; a missing video gives null.
        assertTrue(PhotoUtil.saveVideoToDefaultGallery(context, video, false).startsWith("content://media/"));
        assertTrue(video.exists());
        assertNull(PhotoUtil.saveVideoToDefaultGallery(context, new File(dir, "none.mp4"), true));

        assertNotNull(PhotoUtil.saveImageToGallery(context, noisyBitmap(20)));
        // A null context gives null instead of a uri.
        assertNull(PhotoUtil.saveImageToGallery(null, noisyBitmap(20)));
    }
}
