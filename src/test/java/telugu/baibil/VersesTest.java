/*
 * Exercises the chapter reading screen. A chapter is opened through the book and chapter grids,
 * and its rows are checked with headings, comments, marks, bookmarks, notes and font size. The
 * test also covers the long-press verse actions, paging by buttons and swipes, in-chapter search,
 * reading aloud through a shadowed speech engine, and the font size and note dialogs. Helpers open
 * a chapter, wait until its adapter has rows, rebuild the activity from its own intent to see
 * saved changes, and find a verse's row on screen. Expected values rest on the chapter fixture
 * below and on the book names from HomeTest.
 */
package telugu.baibil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telugu.baibil.ChaptersTest.assertVerses;
import static telugu.baibil.HomeTest.BOOKS;
import static telugu.baibil.HomeTest.prefs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.SearchView;
import android.text.ClipboardManager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Reading a chapter and everything its screen offers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VersesTest.SpeechEngine.class)
public class VersesTest extends AppTest {

    /**
     * Texts of the first chapter's three verses; the first and last contain "light", which the
     * search test relies on.
     */
    static final String[] CHAPTER_1 = {"The morning light came over the hills.",
            "The river ran quietly down to the sea.", "Every lamp in the house gave its light."};

    /** The device's speech engine: it speaks until stopped and, like the real one, refuses null text. */
    @Implements(TextToSpeech.class)
    public static class SpeechEngine extends ShadowTextToSpeech {
        /**
         * Null text is answered with ERROR and never reaches the spoken list, so any call that
         * speaks null shows up as a failed speak.
         */
        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            return text == null ? TextToSpeech.ERROR : super.speak(text, queueMode, params, utteranceId);
        }

        /**
         * Reports speaking while some text has been queued and the engine is not in its stopped
         * state, which lets a second tap on the listen button be seen as speech in progress.
         */
        @Implementation
        protected boolean isSpeaking() {
            return !isStopped() && !getSpokenTextList().isEmpty();
        }
    }

    /**
     * Book and chapter are zero-based grid positions: openChapter(0, 0) shows the title "first
     * book name 1", and openChapter(1, 1) opens chapter 2 of the second book. The tapped chapter's
     * started Verses activity is built and awaited.
     */
    static Verses openChapter(int book, int chapter) throws Exception {
        Chapters chapters = ChaptersTest.openBook(book);
        shadowOf(chapters.chaptersGrid).performItemClick(chapter);
        return loaded(next(chapters, Verses.class));
    }

    /**
     * A chapter counts as loaded once its adapter has a row; the extra 100 ms idle lets the list
     * lay those rows out so row() finds children.
     */
    static Verses loaded(Verses verses) throws Exception {
        waitFor(() -> verses.verseAdapter.getCount() > 0);
        idle(100);
        return verses;
    }

    /**
     * A new activity built from the same intent shows what the earlier screen saved to preferences
     * or the database.
     */
    static Verses reopen(Verses verses) throws Exception {
        return loaded(Robolectric.buildActivity(Verses.class, verses.getIntent()).setup().get());
    }

    /** The row on screen of the verse at this position of the chapter. */
    static View row(Verses verses, int position) {
        // List position 0 is not a verse, so verse p sits at list position p + 1; clicking list
        // item 2 changes the second verse's row. Subtracting the first visible position turns that
        // into a child index, so the verse must be on screen or getChildAt returns null.
        return verses.verseList.getChildAt(position + 1 - verses.verseList.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void chapterShowsPlainVersesSubheadingAndComment() throws Exception {
        // In the fixture, only verse 1 has a subheading and only verse 2 has a comment, so each
        // row's visibility is checked against its index.
        Verses verses = openChapter(0, 0);
        assertEquals(BOOKS.get(0) + " 1", verses.toolbarTitle.getText().toString());
        for (int i = 0; i < 3; i++) {
            assertEquals(CHAPTER_1[i], text(row(verses, i), R.id.ver_texto));
            assertEquals(String.valueOf(i + 1), text(row(verses, i), R.id.ver_numero));
            assertEquals(i == 0, row(verses, i).findViewById(R.id.ver_head).getVisibility() == View.VISIBLE);
            assertEquals(i == 1, row(verses, i).findViewById(R.id.ver_com).getVisibility() == View.VISIBLE);
        }
        assertEquals("The first morning", text(row(verses, 0), R.id.ver_head));
        assertEquals("Compare the song by the water.", text(row(verses, 1), R.id.ver_com));
    }

    @Test
    public void rowsShowMarksBookmarksNotesFontSizeAndScrollToTheVerse() throws Exception {
        Verses verses = openChapter(0, 0);
        // This setup gives a mark on verse 1, a bookmark on verse 2, a note on verse 3 and font
        // size 24. They are checked on a screen built afterwards from the same intent, with Ver 3
        // added to test the scroll target too.
        verses.database.toggleMark("1");
        verses.database.toggleBookmark("2");
        verses.database.saveNote(10, 1, 3, "Read at dawn");
        prefs(verses).edit().putInt("fontSize", 24).commit();
        Intent intent = new Intent(verses.getIntent()).putExtra("Ver", 3);
        Verses again = loaded(Robolectric.buildActivity(Verses.class, intent).setup().get());

        int markColor = again.getResources().getColor(R.color.colorMark);
        assertEquals(markColor, ((ColorDrawable) row(again, 0).getBackground()).getColor());
        assertEquals(again.normalColor, ((ColorDrawable) row(again, 1).getBackground()).getColor());
        // A bookmarked verse is shown by italic text; its background stays normalColor.
        assertEquals(Typeface.ITALIC, ((TextView) row(again, 1).findViewById(R.id.ver_texto)).getTypeface().getStyle());
        assertEquals(View.VISIBLE, row(again, 2).findViewById(R.id.ver_nota).getVisibility());
        assertEquals("Read at dawn", text(row(again, 2), R.id.ver_nota));
        float scaled = again.getResources().getDisplayMetrics().scaledDensity;
        // The stored font size is in sp, so 24 becomes 24 × scaledDensity pixels.
        assertEquals(24 * scaled, ((TextView) row(again, 0).findViewById(R.id.ver_texto)).getTextSize(), 0.01);
        // Ver counts verses from 1, and since list position 0 is not a verse, verse 3 is list
        // position 3.
        assertEquals(3, again.verseList.getSelectedItemPosition());
    }

    @Test
    public void tappingAVerseTogglesItsHighlight() throws Exception {
        Verses verses = openChapter(0, 0);
        int markColor = verses.getResources().getColor(R.color.colorMark);
        // Each click on item 2 flips the second verse's background between colorMark and
        // normalColor; the colour is awaited rather than read at once.
        shadowOf(verses.verseList).performItemClick(2);
        waitFor(() -> ((ColorDrawable) row(verses, 1).getBackground()).getColor() == markColor);
        shadowOf(verses.verseList).performItemClick(2);
        waitFor(() -> ((ColorDrawable) row(verses, 1).getBackground()).getColor() == verses.normalColor);
    }

    @Test
    public void verseActionsCopyShareMarkAndKeepAsFavourite() throws Exception {
        Verses verses = openChapter(0, 0);
        // Copy writes the reference, the quoted verse and "Telugu Bible" on separate lines. The
        // share and com.whatsapp intents must carry exactly that copied text.
        String reference = BOOKS.get(0) + " 1:1";
        contextAction(row(verses, 0), R.id.copy);
        String copied = ((ClipboardManager) verses.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
        assertTrue(copied.startsWith(reference + "\n\"" + CHAPTER_1[0] + "\"\nTelugu Bible\n"));

        contextAction(row(verses, 0), R.id.share);
        Intent share = shadowOf(verses).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(copied, share.getStringExtra(Intent.EXTRA_TEXT));

        // The face action builds a different quote, with a cross, curly quotes and a praying-hands
        // emoji, read back from ShareDialog.lastShown.
        contextAction(row(verses, 0), R.id.face);
        assertEquals("✝️ " + reference + " “" + CHAPTER_1[0] + "” 🙏", ShareDialog.lastShown.getQuote());

        contextAction(row(verses, 0), R.id.fav);
        assertTrue(verses.database.isBookmarked("1"));
        contextAction(row(verses, 0), R.id.mark);
        int markColor = verses.getResources().getColor(R.color.colorMark);
        waitFor(() -> ((ColorDrawable) row(verses, 0).getBackground()).getColor() == markColor);

        contextAction(row(verses, 0), R.id.note);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ver_nota) instanceof EditText);

        // An AssertionError from contextAction is taken as the item not being offered. Once
        // com.whatsapp is installed, the item appears and its intent names that package.
        boolean whatsShown = true;
        try {
            contextAction(row(verses, 0), R.id.whats);
        } catch (AssertionError notInMenu) {
            whatsShown = false;
        }
        assertFalse(whatsShown);
        install("com.whatsapp");
        contextAction(row(verses, 0), R.id.whats);
        Intent whats = shadowOf(verses).getNextStartedActivity();
        assertEquals("com.whatsapp", whats.getPackage());
        assertEquals(copied, whats.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void previousAndNextChapterCrossBookEndsAndStopAtTheBibleEnds() throws Exception {
        // Paging is checked at four edges. Before the first chapter nothing starts. After chapter
        // 3, the first book's last, the second book opens at chapter 1, and previous from there
        // returns to chapter 3. After chapter 2 of book 3, nothing starts.
        Verses first = openChapter(0, 0);
        first.prevButton.performClick();
        assertNull(shadowOf(first).getNextStartedActivity());
        first.nextButton.performClick();
        assertVerses(shadowOf(first).getNextStartedActivity(), 1, 2, 3, BOOKS.get(0));

        Verses lastOfBook = loaded(Robolectric.buildActivity(Verses.class,
                new Intent(first.getIntent()).putExtra("Chap", 3)).setup().get());
        lastOfBook.nextButton.performClick();
        Verses nextBook = loaded(next(lastOfBook, Verses.class));
        assertVerses(nextBook.getIntent(), 2, 1, 2, BOOKS.get(1));
        // Crossing into a book also stores "1" under "last" plus that book's name.
        assertEquals("1", prefs(nextBook).getString("last" + BOOKS.get(1), null));
        nextBook.prevButton.performClick();
        assertVerses(shadowOf(nextBook).getNextStartedActivity(), 1, 3, 3, BOOKS.get(0));

        Intent lastChapter = new Intent(nextBook.getIntent()).putExtra("Book", 3).putExtra("Chap", 2)
                .putExtra("BookName", BOOKS.get(2));
        Verses end = loaded(Robolectric.buildActivity(Verses.class, lastChapter).setup().get());
        end.nextButton.performClick();
        assertNull(shadowOf(end).getNextStartedActivity());

        // From chapter 1 of the second book, a right-to-left swipe opens the next chapter and a
        // left-to-right swipe the previous one.
        swipe(nextBook, 400, 50);
        assertVerses(shadowOf(nextBook).getNextStartedActivity(), 2, 2, 2, BOOKS.get(1));
        swipe(nextBook, 50, 400);
        assertVerses(shadowOf(nextBook).getNextStartedActivity(), 1, 3, 3, BOOKS.get(0));
    }

    static void swipe(Verses verses, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        // Down, move and up events go 40 ms apart along y = 100, with the move halfway; for
        // example, 400 → 225 → 50.
        float[] xs = {fromX, (fromX + toX) / 2, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            verses.verseList.dispatchTouchEvent(MotionEvent.obtain(down, down + 40 * i, actions[i], xs[i], 100, 0));
        }
    }

    @Test
    public void searchKeepsMatchingVersesWithTheMatchColoured() throws Exception {
        Verses verses = openChapter(0, 0);
        // The search item is a private field, so it is read by reflection and expanded as a tap on
        // it would.
        Field item = Verses.class.getDeclaredField("searchMenuItem");
        item.setAccessible(true);
        MenuItem search = (MenuItem) item.get(verses);
        search.expandActionView();
        SearchView query = (SearchView) search.getActionView();
        // "LIGHT" keeps the two verses containing "light" regardless of case. The filtered adapter
        // has no leading item, so position 1 is verse 3. Only the matched word is coloured, in the
        // verse's own case.
        query.setQuery("LIGHT", false);
        waitFor(() -> verses.verseAdapter.getCount() == 2);
        Spanned shown = (Spanned) ((TextView) verses.verseAdapter.getView(1, null, verses.verseList)
                .findViewById(R.id.ver_texto)).getText();
        assertEquals(CHAPTER_1[2], shown.toString());
        ForegroundColorSpan colour = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
        assertEquals("light", shown.subSequence(shown.getSpanStart(colour), shown.getSpanEnd(colour)).toString());

        // One letter matches all three verses. Clearing the query shows all three but keeps
        // searching true until the action view collapses.
        query.setQuery("l", false);
        waitFor(() -> verses.verseAdapter.getCount() == 3);
        query.setQuery("", false);
        idle(100);
        assertEquals(3, verses.verseAdapter.getCount());
        assertTrue(verses.searching);
        search.collapseActionView();
        assertFalse(verses.searching);
    }

    @Test
    public void listenReadsTheChapterOrAVerseWithTheSettingsAndStopsOnASecondTap() throws Exception {
        // Speed 15 and voice 5 become a rate of 1.5 and a pitch of 0.5, each stored integer
        // divided by 10. They are saved before the chapter opens.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("pref_audio_lang", "te").putInt("pref_audio_speed", 15).putInt("pref_audio_voice", 5).commit();
        Verses verses = openChapter(0, 0);
        // onInit is fired by hand with SUCCESS; after it, the engine's language is the stored
        // "te".
        SpeechEngine engine = Shadow.extract(verses.tts);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("te"), engine.getCurrentLanguage());
        assertEquals(1.5, verses.speechRate, 0.001);
        assertEquals(0.5, verses.speechPitch, 0.001);

        // Listening to the chapter queues the title "name 1" first and ends on the last verse. A
        // second tap stops the engine, which isSpeaking above lets the screen notice.
        verses.soundButton.performClick();
        assertEquals(BOOKS.get(0) + " 1", engine.getSpokenTextList().get(0));
        assertEquals(CHAPTER_1[2], engine.getLastSpokenText());
        verses.soundButton.performClick();
        assertTrue(engine.isStopped());

        // The spoken list keeps everything queued so far. The chapter title and three verses fill
        // indexes 0 to 3, so the single verse's title "name 1 2" is at index 4, followed by that
        // verse.
        contextAction(row(verses, 1), R.id.listen);
        assertEquals(BOOKS.get(0) + " 1 2", engine.getSpokenTextList().get(4));
        assertEquals(CHAPTER_1[1], engine.getLastSpokenText());

        ((AudioManager) verses.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // With the music stream at 0, tapping listen shows the volume_up snackbar; the 100 ms idle
        // lets it appear.
        verses.soundButton.performClick();
        idle(100);
        TextView hint = verses.findViewById(R.id.snackbar_text);
        assertEquals(verses.getString(R.string.volume_up), hint.getText().toString());

        ActivityController<Verses> screen = Robolectric.buildActivity(Verses.class, verses.getIntent()).setup();
        TextToSpeech before = screen.get().tts;
        // Pausing shuts the screen's engine down and resuming gives tts a new engine that is still
        // live.
        screen.pause().resume();
        assertTrue(shadowOf(before).isShutdown());
        assertFalse(shadowOf(screen.get().tts).isShutdown());
    }

    @Test
    public void commentsAndNotesButtonsHideAndShowThemForGood() throws Exception {
        // The note is saved on verse 2. Both buttons store false in preferences, and on a reopened
        // screen that verse's comment and note are GONE. The comen and note menu items turn them
        // back on for the next screen.
        Verses verses = openChapter(0, 0);
        verses.database.saveNote(10, 1, 2, "Read at dawn");
        verses.commentsButton.performClick();
        assertFalse(prefs(verses).getBoolean("showComments", true));
        verses.notesButton.performClick();
        assertFalse(prefs(verses).getBoolean("showNotes", true));
        Verses hidden = reopen(verses);
        assertEquals(View.GONE, row(hidden, 1).findViewById(R.id.ver_com).getVisibility());
        assertEquals(View.GONE, row(hidden, 1).findViewById(R.id.ver_nota).getVisibility());

        shadowOf(hidden).clickMenuItem(R.id.comen);
        shadowOf(hidden).clickMenuItem(R.id.note);
        Verses shown = reopen(hidden);
        assertEquals(View.VISIBLE, row(shown, 1).findViewById(R.id.ver_com).getVisibility());
        assertEquals(View.VISIBLE, row(shown, 1).findViewById(R.id.ver_nota).getVisibility());
    }

    @Test
    public void fontSizeDialogPreviewsTheFirstVerseAndSavesOnlyOnOk() throws Exception {
        // openChapter(1, 1) is chapter 2 of the second book. The preview shows its first verse,
        // which matches the fixture text.
        Verses verses = openChapter(1, 1);
        verses.textSizeButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView preview = dialog.findViewById(R.id.ver_texto_font);
        assertEquals(CHAPTER_1[0], preview.getText().toString());
        ((SeekBar) dialog.findViewById(R.id.fontSeekBar)).setProgress(2);
        assertEquals(24 * verses.getResources().getDisplayMetrics().scaledDensity, preview.getTextSize(), 0.01);
        // Cancel leaves fontSize unset, read back as the default 0. OK saves it and restarts the
        // same book and chapter.
        dialog.findViewById(R.id.cancel).performClick();
        assertEquals(0, prefs(verses).getInt("fontSize", 0));

        shadowOf(verses).clickMenuItem(R.id.text_size);
        dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.fontSeekBar)).setProgress(3);
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(28, prefs(verses).getInt("fontSize", 0));
        assertVerses(shadowOf(verses).getNextStartedActivity(), 2, 2, 2, BOOKS.get(1));
    }

    @Test
    public void noteDialogSavesOverwritesAndIgnoresABlankNote() throws Exception {
        Verses verses = openChapter(0, 0);
        // Saving a note restarts the chapter with Ver 1 so it opens at that verse. The stored text
        // is the note followed by "|" and more.
        writeNote(verses, "First thought");
        Intent reopened = shadowOf(verses).getNextStartedActivity();
        assertVerses(reopened, 1, 1, 3, BOOKS.get(0));
        assertEquals(1, reopened.getIntExtra("Ver", 0));
        assertTrue(verses.database.getNoteText(10, 1, 1).startsWith("First thought|"));

        // A second save on the same verse replaces the note instead of adding one, and the dialog
        // then shows its date field.
        Dialog dialog = writeNote(verses, "Second thought");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.note_date).getVisibility());
        assertTrue(verses.database.getNoteText(10, 1, 1).startsWith("Second thought|"));
        assertEquals(1, verses.database.getNotes().getCount());

        // Blank text changes nothing and starts no screen. The first getNextStartedActivity only
        // takes the restart left by the previous save, and the second must be null.
        writeNote(verses, "   ");
        assertTrue(verses.database.getNoteText(10, 1, 1).startsWith("Second thought|"));
        shadowOf(verses).getNextStartedActivity();
        assertNull(shadowOf(verses).getNextStartedActivity());

        // A note containing "|" comes back whole, although the stored text also uses "|" after the
        // note.
        writeNote(verses, "Light | dark");
        // Opening and cancelling the dialog on a saved note must leave the count of open
        // connections where it was.
        int open = openConnections();
        contextAction(row(verses, 0), R.id.note);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("Light | dark", ((EditText) shown.findViewById(R.id.ver_nota)).getText().toString());
        shown.findViewById(R.id.cancel).performClick();
        assertFalse(shown.isShowing());
        assertEquals(open, openConnections());
        assertEquals("Light | dark", text(row(loaded(next(verses, Verses.class)), 0), R.id.ver_nota));
    }

    static Dialog writeNote(Verses verses, String note) {
        // Opens the note dialog from the first verse's actions, types the text, presses OK and
        // checks that the dialog closed.
        contextAction(row(verses, 0), R.id.note);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ver_nota)).setText(note);
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the text is measured as on a device
    public void linkInACommentOpensTheLinkedVerse() throws Exception {
        Verses verses = openChapter(0, 0);
        TextView comment = row(verses, 1).findViewById(R.id.ver_com);
        Spanned text = (Spanned) comment.getText();
        // The word "song" is hit at its pixel position. x advances one pixel at a time until the
        // offset under it reaches the word, then gets the left padding. y is the middle of that
        // line plus the top padding.
        int offset = text.toString().indexOf("song");
        Layout layout = comment.getLayout();
        int line = layout.getLineForOffset(offset);
        int x = 0;
        while (layout.getOffsetForHorizontal(line, x) < offset) x++;
        x += comment.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + comment.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        int open = openConnections();
        // The down event must not open a connection. The up event follows the link, which starts
        // chapter 2 of the second book at verse 1 from the application. The link stores that
        // chapter as "2" and lastBook as 2.
        comment.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals(open, openConnections());
        comment.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        Intent linked = shadowOf(verses.getApplication()).getNextStartedActivity();
        assertVerses(linked, 2, 2, 2, BOOKS.get(1));
        assertEquals(1, linked.getIntExtra("Ver", 0));
        assertEquals("2", prefs(verses).getString("last" + BOOKS.get(1), null));
        assertEquals(2, prefs(verses).getInt("lastBook", 0));
        assertEquals(open, openConnections());
    }
}
