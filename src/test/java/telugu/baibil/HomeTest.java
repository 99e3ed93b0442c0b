/*
 * Checks the launch path and the home screen. Splash prepares the database, the push settings and
 * analytics, then opens MainActivity after 700 ms; the book list, its options menu, the exit
 * dialog and the rate prompt are then driven with clicks. State crosses launches through the
 * "BiblePreferences" shared preferences, in lastBook, bookTotal, modType, noBanner and numRun.
 * Calling startApp twice in one test therefore stands for two launches on the same device. Dialogs
 * are read through ShadowDialog.getLatestDialog, so a dismissed dialog stays reachable unless its
 * showing state is checked.
 */
package telugu.baibil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatDelegate;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import telugu.baibil.gcm.ServerPrefs;

/** The start, the book list, its menu, the exit dialog and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    /**
     * The three book names in the test database's order, as the list must show them, without
     * markup or numbers.
     */
    static final List<String> BOOKS = Arrays.asList("ఆదికాండము", "నిర్గమకాండము", "లేవీయకాండము");

    /**
     * The same preferences file the app keeps its state in, so tests can read it or preset values
     * before a launch.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    static List<String> bookNames(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < main.bookAdapter.getCount(); i++) {
            // Each row is bound fresh from the adapter rather than read from the list's children,
            // so the names can be read before any layout.
            TextView name = main.bookAdapter.getView(i, null, main.bookList).findViewById(R.id.libro_name);
            names.add(name.getText().toString());
        }
        return names;
    }

    /** The rate prompt when it is the dialog on screen. */
    static Dialog ratePrompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog only counts as the prompt while it is showing and has the promptYes button. The
        // exit dialog, or a prompt already closed, gives null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.promptYes) != null ? dialog : null;
    }

    @Test
    public void splashPreparesTheAppAndOpensTheBookListAfter700ms() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("telugu.baibil", Splash.class.getName());
        Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();

        // Splash does its setup while starting: the database file is written and no connection to
        // it is left open.
        assertTrue(splash.getDatabasePath("bible.db").length() > 0);
        assertEquals(0, openConnections());
        // The default push address uses port 8765, the port ServicesTest starts its PushServer on.
        assertEquals("http://localhost:8765/push/", ServerPrefs.getServerUrl(splash));
        assertEquals(splash.getString(R.string.sender_id), ServerPrefs.getSenderId(splash));
        assertNotNull(InterstitialAdManager.getInstance(splash).tracker);
        // At 650 ms nothing has started yet, and 50 ms more crosses the 700 ms mark. Splash then
        // passes Ref "Splash" and finishes itself.
        idle(650);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        idle(50);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Splash", next.getStringExtra("Ref"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void bookListShowsPlainNamesMarksTheLastBookAndOpensItsChapters() throws Exception {
        MainActivity main = startApp();
        assertEquals(BOOKS, bookNames(main));
        assertEquals("Telugu Bible", main.toolbarTitle.getText().toString());

        // Row 1 is book 2, since the Book extra is the position plus 1. lastBook stores 2 and
        // bookTotal the count of 3 books.
        shadowOf(main.bookList).performItemClick(1);
        Intent chapters = shadowOf(main).getNextStartedActivity();
        assertEquals(Chapters.class.getName(), chapters.getComponent().getClassName());
        assertEquals(2, chapters.getIntExtra("Book", 0));
        assertEquals(BOOKS.get(1), chapters.getStringExtra("BookName"));
        assertEquals(2, prefs(main).getInt("lastBook", 0));
        assertEquals(3, prefs(main).getInt("bookTotal", 0));

        MainActivity again = startApp();
        bookNames(again);
        // The next launch checks row 1, the book opened last.
        assertEquals(1, again.bookList.getCheckedItemPosition());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        MainActivity main = startApp();
        // Back opens the exit dialog instead of leaving. No closes it and keeps the activity; More
        // opens exit_url and finishes it.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.no).performClick();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(main.getString(R.string.exit_url), more.getDataString());
        assertTrue(main.isFinishing());

        // After the Facebook package is installed, a new launch's exit dialog leaves the app
        // through Yes.
        install("com.facebook.katana");
        MainActivity other = startApp();
        other.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void homeMenuOpensEachPlaceAndSwitchesNightMode() throws Exception {
        MainActivity main = startApp();
        ShadowActivity screen = shadowOf(main);
        // The three items start Notes, Favorites and Settings in that order, each checked against
        // the next started intent.
        int[] items = {R.id.notes, R.id.favorites, R.id.menu_settings};
        Class<?>[] places = {Notes.class, Favorites.class, Settings.class};
        for (int i = 0; i < items.length; i++) {
            screen.clickMenuItem(items[i]);
            assertEquals(places[i].getName(), screen.getNextStartedActivity().getComponent().getClassName());
        }
        screen.clickMenuItem(R.id.menu_more);
        assertEquals(main.getString(R.string.exit_url), screen.getNextStartedActivity().getDataString());
        screen.clickMenuItem(R.id.menu_rateus);
        assertEquals("market://details?id=telugu.baibil", screen.getNextStartedActivity().getDataString());
        // Share and feedback go through a chooser, so the real intent is read from its
        // EXTRA_INTENT. Share carries the store link and feedback an rfc822 mail to
        // R.string.email.
        screen.clickMenuItem(R.id.menu_share);
        Intent share = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=telugu.baibil"));
        screen.clickMenuItem(R.id.menu_feedback);
        Intent mail = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(main.getString(R.string.email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Each tap flips modType between 2, night, and 1, day, and sets AppCompatDelegate's
        // default night mode to match.
        screen.clickMenuItem(R.id.menu_night);
        assertEquals(2, prefs(main).getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        screen.clickMenuItem(R.id.menu_night);
        assertEquals(1, prefs(main).getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void ratePromptOnTheSecondLaunchAndOnTheTitle() throws Exception {
        // The first launch shows no prompt; the second shows it with like_message.
        startApp();
        assertNull(ratePrompt());
        MainActivity main = startApp();
        Dialog prompt = ratePrompt();
        assertEquals(main.getString(R.string.like_message),
                ((TextView) prompt.findViewById(R.id.promptMessage)).getText().toString());
        // After four taps on stars noBanner is true; after nine taps in all it is false.
        for (int tap = 0; tap < 4; tap++) prompt.findViewById(R.id.stars).performClick();
        assertTrue(prefs(main).getBoolean("noBanner", false));
        for (int tap = 0; tap < 5; tap++) prompt.findViewById(R.id.stars).performClick();
        assertFalse(prefs(main).getBoolean("noBanner", true));
        // Later only closes the prompt, and numRun keeps the launch count of 2.
        prompt.findViewById(R.id.promptLater).performClick();
        assertNull(ratePrompt());
        assertEquals(2, prefs(main).getInt("numRun", 0));

        // The title opens the prompt on demand. No shows like_sorry and sets numRun to 100.
        main.toolbarTitle.performClick();
        ratePrompt().findViewById(R.id.promptNo).performClick();
        assertEquals(main.getString(R.string.like_sorry), ShadowToast.getTextOfLatestToast());
        assertEquals(100, prefs(main).getInt("numRun", 0));

        main.toolbarTitle.performClick();
        // Yes opens the Play Store web address for the app.
        ratePrompt().findViewById(R.id.promptYes).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=telugu.baibil",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void ratePromptFollowsTheLaunchScheduleUntilAnswered() throws Exception {
        startApp();
        // Each pair is the numRun written before a launch and whether that launch shows the
        // prompt. With 100, the value No stores, no prompt appears.
        int[][] launches = {{3, 1}, {4, 0}, {8, 1}, {9, 0}, {14, 1}, {15, 0}, {100, 0}};
        for (int[] launch : launches) {
            prefs(org.robolectric.RuntimeEnvironment.getApplication()).edit().putInt("numRun", launch[0]).commit();
            startApp();
            assertEquals("after " + launch[0] + " launches", launch[1] == 1, ratePrompt() != null);
            // Dismissed so the next round's ratePrompt cannot find this dialog still showing.
            if (ratePrompt() != null) ratePrompt().dismiss();
        }
        // Each launch adds one, so the last preset of 100 ends as 101.
        assertEquals(101, prefs(org.robolectric.RuntimeEnvironment.getApplication()).getInt("numRun", 0));
    }
}
