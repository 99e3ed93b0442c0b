/*
 * Opens BibleDatabase on the database file that Splash puts in place, then checks it both directly
 * and through the ContentResolver against the test data: three books, two chapters in book 2 and
 * three verses in book 1, chapter 1. Marks, bookmarks and notes written through BibleDatabase are
 * read back through provider URIs or through its query methods. That way a write is only accepted
 * if it lands where the screens read. column reads every value as a string, so numeric columns are
 * compared as text.
 */
package telugu.baibil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static telugu.baibil.VersesTest.CHAPTER_1;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The content provider and the database rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest extends AppTest {

    /**
     * startApp runs first so Splash has copied the database file. open() must come before any
     * query.
     */
    static BibleDatabase open() throws Exception {
        BibleDatabase database = new BibleDatabase(startApp());
        database.open();
        return database;
    }

    /**
     * Reads the column by name after moving to the row, so numbers come back as their text; a mark
     * of 1 reads as "1".
     */
    static String column(Cursor cursor, int row, String name) {
        cursor.moveToPosition(row);
        return cursor.getString(cursor.getColumnIndex(name));
    }

    @Test
    public void providerServesBooksChaptersVersesFavouritesAndNotes() throws Exception {
        BibleDatabase database = open();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals(3, resolver.query(BibleData.booksUri, null, null, null, null).getCount());
        // The provider takes its arguments in the selection and sort-order slots, not in the URI.
        // Here "2" in the sort-order slot lists the 2 chapters of book 2, and the verses query
        // passes "1" in both slots.
        assertEquals(2, resolver.query(BibleData.chaptersUri, null, null, null, "2").getCount());
        Cursor verses = resolver.query(BibleData.versesUri, null, "1", null, "1");
        assertEquals(3, verses.getCount());
        assertEquals(CHAPTER_1[2], column(verses, 2, "texto"));
        assertEquals(0, resolver.query(BibleData.favoritesUri, null, null, null, null).getCount());
        // toggleBookmark takes a verse _id as a string, and that same id comes back as the
        // favourite's _id.
        database.toggleBookmark("3");
        assertEquals("3", column(resolver.query(BibleData.favoritesUri, null, null, null, null), 0, "_id"));
        // The note's second and third arguments end up as the libro and numero columns.
        database.saveNote(10, 1, 2, "Noted");
        assertEquals("Noted", column(resolver.query(BibleData.notesUri, null, null, null, null), 0, "notas"));
        // A path the provider does not serve yields null rather than an exception.
        assertNull(resolver.query(Uri.parse("content://telugu.baibil/psalms"), null, null, null, null));
    }

    @Test
    public void marksAndBookmarksToggleOnAndOff() throws Exception {
        BibleDatabase database = open();
        // toggleMark returns the new state: true when it sets mark to 1 and false when it clears
        // it to 0. Verse id "2" is row 1 of book 1, chapter 1.
        assertTrue(database.toggleMark("2"));
        assertEquals("1", column(database.getVerses(1, 1), 1, "mark"));
        assertFalse(database.toggleMark("2"));
        assertEquals("0", column(database.getVerses(1, 1), 1, "mark"));
        assertTrue(database.toggleBookmark("2"));
        assertTrue(database.isBookmarked("2"));
        assertFalse(database.toggleBookmark("2"));
        assertFalse(database.isBookmarked("2"));
    }

    @Test
    public void oneNoteAVerseListedWithItsVerseAndDate() throws Exception {
        BibleDatabase database = open();
        database.saveNote(10, 1, 3, "First");
        database.saveNote(20, 2, 1, "Other book");
        // A second note with the same three numbers replaces the first, so only two notes remain.
        // The replacing note is listed first, ahead of the other book's note.
        database.saveNote(10, 1, 3, "Second");
        Cursor notes = database.getNotes();
        assertEquals(2, notes.getCount());
        assertEquals("Second", column(notes, 0, "notas"));
        assertEquals("3", column(notes, 0, "numero"));
        assertEquals("Other book", column(notes, 1, "notas"));
        assertEquals("2", column(notes, 1, "libro"));
        // The notes cursor's date column comes wrapped in parentheses.
        assertTrue(column(notes, 1, "date").matches("\\(.+\\)"));
        // getNoteText returns the note text followed by a '|' and more.
        assertTrue(database.getNoteText(20, 2, 1).startsWith("Other book|"));
    }

    @Test
    public void searchKeepsVersesWithTheLettersInAnyCase() throws Exception {
        BibleDatabase database = open();
        // Matching ignores case, but the hit keeps the verse's own letters and is wrapped in a
        // font tag of colour #1565c0.
        Cursor found = database.searchVerses(1, 1, "LiGhT");
        assertEquals(2, found.getCount());
        assertEquals("Every lamp in the house gave its <font color='#1565c0'>light</font>.", column(found, 1, "texto"));
        assertEquals(0, database.searchVerses(1, 1, "mountain").getCount());
        // "h" matches all three verses and "s." exactly one. "(" finds none and throws nothing.
        assertEquals(3, database.searchVerses(1, 1, "h").getCount());
        assertEquals(1, database.searchVerses(1, 1, "s.").getCount());
        assertEquals(0, database.searchVerses(1, 1, "(").getCount());
    }
}
