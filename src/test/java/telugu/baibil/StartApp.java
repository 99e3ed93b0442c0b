/*
 * Starts the app from a launcher intent with Robolectric as the host and reports what the book
 * list shows. The splash activity is built and the main looper advanced by 700 ms, so its delayed
 * work starts the next activity. That started intent then builds the main activity. Its book grid
 * is awaited, laid out at 480×800, printed row by row and drawn to a PNG.
 */
package telugu.baibil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does, with Robolectric as the host:
 * mvn -q test -Dtest=StartApp
 * Splash runs, its 700 ms pass, the book list opens; what the screen shows is printed and a
 * screenshot is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("telugu.baibil", Splash.class.getName());
        Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
        // Idling the main looper for 700 ms runs what the splash posted with that delay, which is
        // what records the started intent read next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));

        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        GridView books = main.findViewById(R.id.librosList);
        // The grid may still be empty after setup returns. The loop sleeps and drains the main
        // looper in 20 ms steps until rows appear or 10 seconds pass; an empty grid after that
        // just prints no rows.
        for (long end = System.currentTimeMillis() + 10000; books.getCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View screen = main.getWindow().getDecorView();
        // The decor view has no size of its own here, so it is measured and laid out at exactly
        // 480×800 before it can be drawn.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        System.out.println("Screen: " + main.toolbarTitle.getText());
        for (int i = 0; i < books.getCount(); i++) {
            // Each row is built afresh from the adapter rather than taken from the grid's
            // children, so rows off screen are printed too.
            View row = books.getAdapter().getView(i, null, books);
            System.out.println("  " + ((TextView) row.findViewById(R.id.libro_name)).getText());
        }
        try {
            Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        } catch (Throwable noGraphics) {
            System.out.println("No screenshot: " + noGraphics);
        }
    }
}
