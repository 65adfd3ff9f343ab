package c.c.a.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

/**
 * Image Files
 */
public class ImageFiles {
    public static final String TAG = ImageFiles.class.getSimpleName();

    /**
     * Returns the next free imageNNN.png path under stcode, or null once number 999 is taken.
     */
    public static String nextImagePath(){
        File dir = new File(new StringBuilder()
                .append(Environment.getExternalStorageDirectory().getAbsolutePath())
                .append(File.separator)
                .append("stcode")
                .toString());
        if(!dir.exists()) dir.mkdir();
        // filter the filenames to only imageXYZ.png formats
        String[] files = dir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".png") && name.startsWith("image");
            }
        });

        // first, set filecounter to zero:
        int filecounter = 0;

        // Should there be at least one entry, determine the highest number after "image"
        // Because of the filter, this will be "imageXYZ"
        if ( files != null && files.length != 0 )
        {
            // After sorting, take the three digits before the .png extension of the last entry
            Arrays.sort(files);
            String lastentry = files[files.length-1];
            // This assumes every matching name has three digits before ".png". For example,
            // image007.png gives 7, so the next name is image008.png.
            filecounter = Integer.parseInt( lastentry.substring(lastentry.length()-7,lastentry.length()-4));
        }

        // create another filename; start with the highest number found and add 1
        filecounter++;

        // Only three digits are available for the number
        if ( filecounter == 1000 )
            return null;

            // Build the filename:
        else
            return dir.toString()+"/image"+String.format("%03d", filecounter)+".png";
    }

    /**
     * Returns true only if the bitmap was compressed to the file. Open and write errors are
     * printed and give false, and a failed close does not change the result.
     */
    public static boolean saveBitmap(BitmapSaveRequest request) {
        boolean saved = false;
        File dest = request.file;
        Bitmap bmp = request.bitmap;
        Bitmap.CompressFormat format = request.format;
        int quality = request.quality;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dest);
            saved = bmp.compress(format, quality, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return saved;
    }

    /**
     * Builds <pictures>/<subDirectory>/<name>_<measure>_<locId>.<ext>. For example, "a", "m1", "7"
     * and "jpg" give a_m1_7.jpg. The file itself is not created, and null means a directory could
     * not be made.
     */
    public static File getOutputMediaFile(Context context,
                                          String subDirectory,
                                          String name,
                                          String measure,
                                          String locId,
                                          String ext) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                Log.e(TAG, "getOutputMediaFile: Unable to create directory " + mediaStorageDir);
                return null;
            }
        }

        // Create the sub directory
        mediaStorageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        mediaStorageDir = new File(mediaStorageDir, subDirectory);
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                Log.e(TAG, "getOutputMediaFile: Unable to create directory " + mediaStorageDir);
                return null;
            }
        }

        // Create a media file name
        StringBuilder finalPath = new StringBuilder();
        finalPath.append(mediaStorageDir.getPath())
                .append(File.separator)
                .append(name)
                .append("_")
                .append(measure).append("_").append(locId).append(".").append(ext);

        return new File(finalPath.toString());
    }

    /**
     * Same path as getOutputMediaFile, but a directory that cannot be made throws IOException.
     */
    public static File createImageFile(Context context, String subDirectory, String name, String measure,
                                       String locId, String ext) throws IOException {
        File file = getOutputMediaFile(context, subDirectory, name, measure, locId, ext);
        if (file == null) throw new IOException("Unable to create directory for " + name);
        return file;
    }
}
