package app.files;

import android.content.Context;

import java.io.File;

/**
 * The app's private folder for scan pictures: they are written after a scan, uploaded with the
 * result and deleted once the server has taken it.
 */
public class FileUtils
{
    public static final String RESULTS_DIR = "results";

    /**
     * A new file for name in the results folder, which is created if missing.
     */
    public static File createImageFile(Context context, String name)
    {
        File folder = new File(context.getFilesDir(), RESULTS_DIR);
        folder.mkdirs();
        return new File(folder, name);
    }

    /**
     * The file of that name in the results folder, whether or not it exists.
     */
    public static File getFile(Context context, String name)
    {
        return new File(new File(context.getFilesDir(), RESULTS_DIR), name);
    }
}
