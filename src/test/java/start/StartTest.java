/*
 * Serves a content file from the local backend, opens the app on it through AppHarness, renders
 * the window at a fixed 1080x1920 into target/start.png and checks the texts shown. The backend is
 * stopped as soon as the activity is open, so drawing and checks use only what the activity
 * already holds.
 */
package start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.quaridor.ccmd.ui.CcmdActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * The start: `mvn -q test -Dtest=StartTest [-Dcontent=FILE]` serves FILE (default
 * stubs/content/App.json) from the backend replacement, launches the app, writes target/start.png
 * and prints the texts shown; it passes when the default page shows text (for the default file, its
 * known texts). The app cannot fetch from the server (see README), so the content job is handed the
 * same file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void launcherShowsTheLoggedOutDefaultPage() throws Exception {
        File defaultContent = new File("stubs/content/App.json");
        // The content system property picks the file; without it the default path is used, and
        // that choice also decides which check runs at the end.
        File content = new File(System.getProperty("content", defaultContent.getPath()));
        // Fixed port 8765; a null catalog file gives the backend an empty catalog object.
        BackendServer backend = BackendServer.start(8765, content, null);
        CcmdActivity activity;
        try {
            activity = AppHarness.open(content).activity();
        } finally {
            backend.stop();
        }

        View root = activity.getWindow().getDecorView();
        // The decor view must be measured and laid out at the bitmap's size before draw, or it
        // would have no size to paint into.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = AppHarness.texts(activity);
        System.out.println("Screen texts: " + texts);
        // Canonical files are compared so that another spelling of the default path still gets the
        // check of its known texts.
        if (content.getCanonicalFile().equals(defaultContent.getCanonicalFile())) {
            assertTrue(String.valueOf(texts), texts.containsAll(Arrays.asList("Welcome to the Loyalty app", "01/15/1990", "Sign up", "Earn", "Coffee: 50 points", "Bagel: 80 points")));
        } else {
            assertFalse("the default page shows no text", texts.isEmpty());
        }
    }
}
