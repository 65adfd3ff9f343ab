/*
 * Checks ImageFiles against Robolectric's storage: the next numbered PNG name in the stcode folder
 * of external storage, writing a bitmap and reading it back, the picture path built from name
 * parts, and the cases where a call comes back null or false.
 */
package c.c.a.storage;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Bitmap compress and decode do real PNG work, so the pixel read back
 * after saving is the one that was written.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFilesTest {

    /** Next free name, saving a bitmap there, the media file path. */
    @Test
    public void savesBitmapUnderNextFreeNameAndBuildsMediaPath() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "stcode");
        // With no numbered files present, numbering starts at 001.
        assertEquals(new File(dir, "image001.png").getPath(), ImageFiles.nextImagePath());
        // With image002 and image007 present the next name is image008, one past the highest
        // number rather than the free 003; other.png does not count.
        assertTrue(new File(dir, "image002.png").createNewFile());
        assertTrue(new File(dir, "image007.png").createNewFile());
        assertTrue(new File(dir, "other.png").createNewFile());
        String next = ImageFiles.nextImagePath();
        assertEquals(new File(dir, "image008.png").getPath(), next);

        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // PNG is lossless, so the width comes back as 3 and the pixel at (1, 1) as exactly
        // Color.RED.
        assertTrue(ImageFiles.saveBitmap(new BitmapSaveRequest(bitmap, new File(next), Bitmap.CompressFormat.PNG, 100)));
        byte[] png = java.nio.file.Files.readAllBytes(new File(next).toPath());
        Bitmap read = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(3, read.getWidth());
        assertEquals(Color.RED, read.getPixel(1, 1));

        Context context = RuntimeEnvironment.getApplication();
        // The parts are joined by underscores under Pictures/stcode of the app's external files
        // folder, so a, m1, 7 and jpg give a_m1_7.jpg; the folder is made but the file is not.
        File media = ImageFiles.getOutputMediaFile(context, "stcode", "a", "m1", "7", "jpg");
        File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        assertEquals(new File(new File(pictures, "stcode"), "a_m1_7.jpg"), media);
        assertTrue(media.getParentFile().isDirectory());
        assertFalse(media.exists());
    }

    @Test
    public void noNameIsLeftAfterImage999() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "stcode");
        assertTrue(dir.mkdirs());
        // image999 is the highest three-digit name, so there is no next name and null comes back.
        assertTrue(new File(dir, "image999.png").createNewFile());
        assertNull(ImageFiles.nextImagePath());
    }

    @Test
    public void bitmapThatCannotBeWrittenIsNotSaved() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // The missing subfolder is never created, so the write fails and saveBitmap reports false
        // instead of throwing.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing/x.png");
        assertFalse(ImageFiles.saveBitmap(new BitmapSaveRequest(bitmap, file, Bitmap.CompressFormat.PNG, 100)));
    }
}
