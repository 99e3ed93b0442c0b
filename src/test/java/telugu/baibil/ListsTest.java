/*
 * Fills the favourites and notes lists, through BibleDatabase or through the Verses screen, then
 * opens each list and checks the views bound in its first row. It then drives the row click that
 * opens the verse, the item click that marks it, and the context menu's copy, share and bookmark
 * actions. Loaders fill the lists on their own threads, so each test waits for the adapter count
 * and idles before it reads laid-out rows. Row clicks start Verses from the application context,
 * so their intents are read from the application's shadow.
 */
package telugu.baibil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telugu.baibil.ChaptersTest.assertVerses;
import static telugu.baibil.HomeTest.BOOKS;
import static telugu.baibil.VersesTest.CHAPTER_1;
import static telugu.baibil.VersesTest.row;
import static telugu.baibil.VersesTest.text;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lists of favourite verses and of notes. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends AppTest {

    /**
     * The list holds one child ahead of its first data row. Child index = position + 1 - first
     * visible, so with nothing scrolled, data row 0 is child 1.
     */
    static View listRow(ListView list, int position) {
        return list.getChildAt(position + 1 - list.getFirstVisiblePosition());
    }

    static String snackbar(android.app.Activity activity) {
        // Null when no snackbar is on screen.
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void favoritesListTheBookmarkedVersesAndOpenThem() throws Exception {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.favorites);
        Favorites empty = next(main, Favorites.class);
        // An empty favourites list is shown as the favorites_empty snackbar. The test waits for
        // it, because the empty cursor arrives from the loader's thread.
        waitFor(() -> empty.getString(R.string.favorites_empty).equals(snackbar(empty)));

        // Verse id 2 is bookmarked, then the app is launched again, so the new Favorites queries
        // after the write.
        empty.dbHelper.toggleBookmark("2");
        MainActivity again = startApp();
        shadowOf(again).clickMenuItem(R.id.favorites);
        Favorites favorites = next(again, Favorites.class);
        waitFor(() -> favorites.adapter.getCount() == 1);
        idle(100);
        View row = listRow(favorites.versesList, 0);
        assertEquals(BOOKS.get(0), text(row, R.id.ver_book));
        // The chapter is shown as "1:" and the verse number as "2" in separate views.
        assertEquals("1:", text(row, R.id.ver_chap));
        assertEquals("2", text(row, R.id.ver_num));
        assertEquals(CHAPTER_1[1], text(row, R.id.ver_texto));

        row.performClick();
        // The Ver extra of 2 makes Verses open at that verse.
        Intent verse = shadowOf(favorites.getApplication()).getNextStartedActivity();
        assertVerses(verse, 1, 1, 3, BOOKS.get(0));
        assertEquals(2, verse.getIntExtra("Ver", 0));

        int markColor = favorites.getResources().getColor(R.color.colorMark);
        // List position 1 is data row 0, after the leading child. The row turns colorMark only
        // once the mark has been written, hence the wait.
        shadowOf(favorites.versesList).performItemClick(1);
        waitFor(() -> ((ColorDrawable) listRow(favorites.versesList, 0).getBackground()).getColor() == markColor);

        contextAction(listRow(favorites.versesList, 0), R.id.copy);
        String copied = ((ClipboardManager) favorites.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
        // The copy is the book name, a space, chapter:verse, then the verse text, with no
        // separator before the text.
        assertEquals(BOOKS.get(0) + " 1:2" + CHAPTER_1[1], copied);
        contextAction(listRow(favorites.versesList, 0), R.id.share);
        Intent share = shadowOf(favorites).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(favorites.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // fav clears the bookmark, and the list empties once the loader delivers the new cursor.
        contextAction(listRow(favorites.versesList, 0), R.id.fav);
        waitFor(() -> favorites.adapter.getCount() == 0);
    }

    @Test
    public void notesListEachNoteWithItsVerseAndDate() throws Exception {
        Verses verses = VersesTest.openChapter(0, 0);
        VersesTest.writeNote(verses, "Sunrise");
        // Drops the activity start left by writing the note, so that next(verses, Notes.class)
        // reads the Notes intent.
        shadowOf(verses).getNextStartedActivity();
        shadowOf(verses).clickMenuItem(R.id.notes);
        Notes notes = next(verses, Notes.class);
        waitFor(() -> notes.adapter.getCount() == 1);
        idle(100);
        View row = listRow(notes.versesList, 0);
        assertEquals("Sunrise", text(row, R.id.ver_nota));
        // The date shows in parentheses, as the notes cursor provides it.
        assertTrue(text(row, R.id.note_date).startsWith("("));
        assertEquals(CHAPTER_1[0], text(row, R.id.ver_texto));
        assertEquals(BOOKS.get(0), text(row, R.id.ver_book));

        contextAction(row, R.id.share);
        Intent share = shadowOf(notes).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing a note uses the same text format as copying a favourite.
        assertEquals(BOOKS.get(0) + " 1:1" + CHAPTER_1[0], share.getStringExtra(Intent.EXTRA_TEXT));
        row.performClick();
        assertVerses(shadowOf(notes.getApplication()).getNextStartedActivity(), 1, 1, 3, BOOKS.get(0));
    }
}
