package app.scan.core.capture;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import app.scan.detect.ScanActivityBase;

/**
 * Opens the page of the last result, when there is one.
 */
public class WebLinkClickListener implements View.OnClickListener {
    public final ScanActivityBase activity;

    public WebLinkClickListener(ScanActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String tag = activity.scannedCode;
        if (tag != null) {
            open(activity, tag);
        }
    }

    /** Shows the page of a result code in the browser. */
    public static void open(Activity activity, String code) {
        String url = code.trim();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e("WebLink", "No browser for " + url, e);
        }
    }
}
