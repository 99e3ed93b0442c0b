package telugu.baibil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDebug;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the host does around the app's own code: a new process for each test, the launcher's
 * start, the activities the app asks for, and waiting for the loaders' threads.
 */
abstract class AppTest {

    @Before
    public void newProcess() throws Exception {
        // A test is a new process: the app's singletons start empty, as they do on a device.
        Field instance = InterstitialAdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // As on a device without StrictMode: cursors the app leaves open are not reported.
        dalvik.system.CloseGuard.setEnabled(false);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(10);
        }
    }

    /** How many connections to this app's database are open once the queued work has run. */
    static int openConnections() {
        idle(0);
        System.gc();
        StringBuilder dump = new StringBuilder();
        SQLiteDebug.dump(line -> dump.append(line).append('\n'), new String[0]);
        String pool = "Connection pool for " + RuntimeEnvironment.getApplication().getDatabasePath("bible.db") + ":";
        return dump.toString().split(Pattern.quote(pool), -1).length - 1;
    }

    /** Starts Splash as the launcher does and lands on the book list it opens after 700 ms. */
    static MainActivity startApp() throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("telugu.baibil", Splash.class.getName());
        Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
        idle(700);
        MainActivity main = next(splash, MainActivity.class);
        waitFor(() -> main.bookList.getCount() == 3);
        return main;
    }

    /** Starts the activity that the given one asked for last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return nextController(from, type).get();
    }

    /** The same, keeping the controller that drives the started activity's life. */
    static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Installs another app on the device, such as Facebook or WhatsApp. */
    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Opens a row's context menu from its menu icon, as a user does, and picks an item. */
    static void contextAction(View row, int itemId) {
        row.findViewById(R.id.ver_menu).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((android.view.MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no such item in the context menu");
    }
}
