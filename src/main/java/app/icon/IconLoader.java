package app.icon;

import android.content.Context;

import com.prinolin.scrypto.configuration.ConfigurationManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.net.task.IconDownloadTask;

/**
 * Downloads the icons of the queued requests one after the other, then tells the callback that
 * the sync is complete.
 */
public class IconLoader {
    public final ConfigurationManager configManager;
    public final Context context;
    public final IconCallback callback;
    public final List<IconRequest> iconRequests = new ArrayList<>();
    public Iterator<IconRequest> iterator;
    private final List<IconInfo> icons = new ArrayList<>();

    public IconLoader(ConfigurationManager configManager, Context context, IconCallback callback) {
        this.configManager = configManager;
        this.context = context;
        this.callback = callback;
    }

    /**
     * Collects the icons of every request and starts the first download.
     */
    public void start() {
        while (iterator.hasNext()) {
            icons.addAll(iterator.next().group.icons);
        }
        onIconLoaded();
    }

    /**
     * Called after each download, whatever its outcome: starts the next one, or ends the sync.
     */
    public void onIconLoaded() {
        if (icons.isEmpty()) {
            callback.onSyncComplete();
        } else {
            new IconDownloadTask(context, configManager, icons.remove(0), this).start();
        }
    }
}
