package app.scan.core.storage;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;

import c.c.a.storage.BitmapSaveRequest;
import c.c.a.storage.ImageFiles;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes bitmaps to their files off the UI thread, then reports the number saved on the UI thread.
 */
public class SaveBitmapsTask implements Runnable {

    public interface Callback {
        void onBitmapsSaved(int savedCount);
    }

    public final Context context;
    public final Callback callback;
    public final List<BitmapSaveRequest> requests;
    /** Also adds the saved files to the media store, so they show in the gallery. */
    public final boolean scanMedia;

    public SaveBitmapsTask(Context context, Callback callback, List<BitmapSaveRequest> requests, boolean scanMedia) {
        this.context = context;
        this.callback = callback;
        this.requests = requests;
        this.scanMedia = scanMedia;
    }

    @Override
    public void run() {
        int saved = 0;
        List<String> paths = new ArrayList<>();
        for (BitmapSaveRequest request : requests) {
            if (ImageFiles.saveBitmap(request)) {
                saved++;
                paths.add(request.file.getAbsolutePath());
            }
        }
        if (scanMedia && !paths.isEmpty()) {
            MediaScannerConnection.scanFile(context, paths.toArray(new String[0]), null, null);
        }
        final int count = saved;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onBitmapsSaved(count);
            }
        });
    }
}
