/*
 * Downloads one icon into memory, using the credentials and URL extension from
 * `ConfigurationManager`. The icon is written to a private app directory under a name built from
 * its data-type and icon indexes. `loadIcon` rebuilds the same name and decodes that file, so
 * `getIconFile` keeps saving and loading in step. `onPostExecute` notifies the `IconLoader`
 * whatever the outcome.
 */
package app.net.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.icon.IconInfo;
import app.icon.IconLoader;

import com.prinolin.scrypto.configuration.ConfigurationManager;

import okhttp3.Credentials;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class IconDownloadTask extends BaseDownloadTask
{
    public static final String TAG = IconDownloadTask.class.getSimpleName();
    public final IconInfo iconInfo;

    public final Context context;

    public final ConfigurationManager config;

    public final IconLoader callback;


    public IconDownloadTask(Context context, ConfigurationManager config, IconInfo iconInfo, IconLoader callback)
    {
        this.context = context;
        this.config = config;

        this.iconInfo = iconInfo;

        this.callback = callback;
    }


    @Override
    public Integer doInBackground(String... params)
    {
        String authHeader;
        ByteArrayOutputStream baos;
        baos = new ByteArrayOutputStream(8192);

        // If any of these is null, nothing is downloaded. A fresh task then returns `statusCode`'s
        // default of 0.
        if (config != null && context != null && iconInfo != null)
        {

            authHeader = Credentials.basic(config.getUsername().trim(), config.getPassword(context));

            String url = iconInfo.url + config.getUrlExtension(context);

            // Progress is measured against `iconInfo.fileSize`, but success still requires the
            // length the response reports.
            boolean download = download(authHeader, url, 0, iconInfo.fileSize, true, baos);
            if (download)
            {
                // For example, `dataTypeIndex` 2 and `iconIndex` 7 give "ICON_2_7", the same name
                // `loadIcon` builds.
                String iconName = "ICON_" + iconInfo.dataTypeIndex + "_" + iconInfo.iconIndex;
                if (context != null)
                {

                    FileOutputStream fos = null;
                    File iconFile = getIconFile(iconName, context);

                    try
                    {
                        // Overwrites any earlier icon file with that name. A failed open or write
                        // leaves the icon unsaved without changing the returned code.
                        fos = new FileOutputStream(iconFile);
                        baos.writeTo(fos);
                    }
                    catch (FileNotFoundException e)
                    {
                        // the icon is not saved
                    }
                    catch (IOException e)
                    {
                        // the icon is not saved
                    }
                    finally
                    {
                        if (fos != null)
                        {
                            try
                            {
                                fos.close();
                            }
                            catch (IOException e)
                            {
                                Log.e(TAG, "Error on closing icon file", e);
                            }
                        }
                    }
                }

                try
                {
                    baos.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Error on closing Icon", e);
                }
            }
        }

        // The HTTP code is returned even when saving to the file failed.
        return statusCode;
    }

    @Override
    public void onPostExecute(final Integer result)
    {
        if (callback != null)
            callback.onIconLoaded();
    }

    public static File getIconFile(String iconName, final Context context)
    {
        // The directory is private to the app, and the same one serves both saving and loading.
        File folder = context.getDir("IMG_ICON", Context.MODE_PRIVATE);
        if (!folder.exists())
        {
            folder.mkdirs();
        }

        File iconFile = new File(folder, iconName);
        return iconFile;
    }

    public static Bitmap loadIcon(int dataTypeIndex, int iconIndex, Context context)
    {
        String iconName = "ICON_" + dataTypeIndex + "_" + iconIndex;
        File iconFile = getIconFile(iconName, context);
        // `decodeFile` yields null when the file is missing or cannot be decoded, so callers must
        // handle a null bitmap.
        Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
        return bitmap;
    }
}
