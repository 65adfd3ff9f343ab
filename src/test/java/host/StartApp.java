/*
 * Runs the app screen by screen against StandInServer loaded from stubs/server-data, whose stop()
 * sits in a finally block so a failing screen still frees the port. The launch intent starts the
 * first activity. After setup, each activity's next started intent is awaited and becomes the next
 * screen, and the run ends when no intent arrives or after ten screens. Each screen's decor view
 * is then walked by printTexts() and drawn by save().
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app (not part of the test run; README: "Start the app"). It starts the stand-in
 * server on the app's default port, launches the manifest's LAUNCHER activity under Robolectric with the user's
 * permissions granted, and follows each activity the app starts, as Android would: for every screen it prints the
 * texts shown and saves a PNG in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/server-data"));
        server.start(StandInServer.DEFAULT_PORT);
        File screens = new File("target/screens");
        screens.mkdirs();
        try {
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                    android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Intent intent = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("scryptoTRACE.codepub");
            // The cap of ten screens ends the run even if two activities keep starting each other.
            for (int screen = 1; intent != null && screen <= 10; screen++) {
                Class<? extends Activity> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                // Cleared so the wait loop below looks only for an intent from this screen.
                intent = null;
                // Up to 100 rounds of 100 ms of looper time each, plus a real 50 ms sleep that
                // gives background threads time to post their results.
                for (int wait = 0; wait < 100 && intent == null; wait++) {
                    ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                    Thread.sleep(50);
                    intent = shadowOf(activity).getNextStartedActivity();
                }
                View root = activity.getWindow().getDecorView();
                System.out.println("== Screen " + screen + ": " + type.getName());
                printTexts(root);
                save(root, new File(screens, screen + "-" + type.getSimpleName() + ".png"));
            }
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // An invisible view is skipped along with all its children, so hidden texts are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        // A view that was never laid out has zero size, and createBitmap rejects zero dimensions,
        // so such a screen gets no PNG.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
