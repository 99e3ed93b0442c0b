/*
 * Drives the chapters screen and its two pickers through the app's real start. openBook goes from
 * Splash to the book list and taps a book, and each test then taps grid cells, menu items or
 * dialog rows and checks the intent the activity asks for. A chapter tap must yield a Verses
 * intent carrying the book number, the chapter, the chapter count and the book name. The chapter
 * opened last is stored as a string under "last" plus the book name, and the next grid shown for
 * that book colours and selects that cell. Pickers are dialogs, read back through
 * ShadowDialog.getLatestDialog.
 */
package telugu.baibil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telugu.baibil.HomeTest.BOOKS;
import static telugu.baibil.HomeTest.prefs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The chapters of a book and the book and chapter pickers. */
@RunWith(RobolectricTestRunner.class)
public class ChaptersTest extends AppTest {

    /**
     * Position is the book's row on the home list, so 0 is the first book. The wait lets the
     * chapter loader fill the grid on its own thread before any test reads counts or taps cells.
     */
    static Chapters openBook(int position) throws Exception {
        MainActivity main = startApp();
        shadowOf(main.bookList).performItemClick(position);
        Chapters chapters = next(main, Chapters.class);
        waitFor(() -> chapters.adapter.getCount() > 0);
        return chapters;
    }

    /**
     * getIntExtra falls back to 0, so a missing extra fails any check that expects a nonzero
     * number. For example, (1, 2, 3, name) means chapter 2 of book 1, a book with 3 chapters.
     */
    static void assertVerses(Intent intent, int book, int chapter, int chapterCount, String bookName) {
        assertEquals(Verses.class.getName(), intent.getComponent().getClassName());
        assertEquals(book, intent.getIntExtra("Book", 0));
        assertEquals(chapter, intent.getIntExtra("Chap", 0));
        assertEquals(chapterCount, intent.getIntExtra("ChapQuant", 0));
        assertEquals(bookName, intent.getStringExtra("BookName"));
    }

    /**
     * Binds a fresh cell for the position straight from the adapter, so the colour comes from the
     * binding alone and not from the grid's layout. The tests expect white for the chapter opened
     * last and black for every other cell.
     */
    static int textColor(CursorListAdapter adapter, GridView grid, int position) {
        return ((TextView) adapter.getView(position, null, grid).findViewById(R.id.capitulo_name)).getCurrentTextColor();
    }

    @Test
    public void chaptersGridOpensATappedChapterAndMarksItNextTime() throws Exception {
        Chapters chapters = openBook(0);
        assertEquals(3, chapters.adapter.getCount());
        assertEquals(BOOKS.get(0), chapters.titleView.getText().toString());
        // Grid positions count from 0, but the extra and the stored value count from 1, so
        // position 1 opens chapter 2. Book position 0 likewise becomes Book 1.
        shadowOf(chapters.chaptersGrid).performItemClick(1);
        assertVerses(shadowOf(chapters).getNextStartedActivity(), 1, 2, 3, BOOKS.get(0));
        assertEquals("2", prefs(chapters).getString("last" + BOOKS.get(0), null));

        // A second Chapters built from the same intent stands for coming back to the book.
        // idle(100) runs the queued main-thread work before the cell colours are read.
        Chapters again = Robolectric.buildActivity(Chapters.class, chapters.getIntent()).setup().get();
        waitFor(() -> again.adapter.getCount() == 3);
        idle(100);
        assertEquals(Color.WHITE, textColor(again.adapter, again.chaptersGrid, 1));
        assertEquals(Color.BLACK, textColor(again.adapter, again.chaptersGrid, 0));
        // The chapter opened last is also the grid's selected position, not only the white one.
        assertEquals(1, again.chaptersGrid.getSelectedItemPosition());
    }

    @Test
    public void chaptersMenuUpAndBack() throws Exception {
        Chapters chapters = openBook(0);
        ShadowActivity screen = shadowOf(chapters);
        screen.clickMenuItem(R.id.favorites);
        assertEquals(Favorites.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        screen.clickMenuItem(R.id.notes);
        assertEquals(Notes.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        // Up and back both start MainActivity. Only back adds FLAG_ACTIVITY_CLEAR_TOP, so the book
        // list already in the task is reused instead of a second one being stacked on top.
        screen.clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        chapters.onBackPressed();
        Intent back = screen.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The Books item starts no activity; it shows a dialog holding the book list.
        screen.clickMenuItem(R.id.books);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.librosListing) != null);
    }

    @Test
    public void bookPickerChecksTheCurrentBookAndOpensAnother() throws Exception {
        Chapters chapters = openBook(0);
        // Tapping the toolbar title is what opens the book picker.
        chapters.titleView.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView books = picker.findViewById(R.id.librosListing);
        idle(100);
        // Four rows for three books: the book numbered n sits at row n. The current book 1 is
        // therefore checked at row 1, and the third book is child 3.
        assertEquals(4, books.getCount());
        assertEquals(1, books.getCheckedItemPosition());
        assertEquals(BOOKS.get(2), ((TextView) books.getChildAt(3).findViewById(R.id.libro_name)).getText().toString());

        // Row 3 opens Chapters for Book 3 and stores 3 as lastBook. The picker is dismissed, so
        // going back does not land on it again.
        shadowOf(books).performItemClick(3);
        assertFalse(picker.isShowing());
        Intent intent = shadowOf(chapters).getNextStartedActivity();
        assertEquals(Chapters.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("Book", 0));
        assertEquals(BOOKS.get(2), intent.getStringExtra("BookName"));
        assertEquals(3, prefs(chapters).getInt("lastBook", 0));
    }

    @Test
    public void chapterPickerMarksTheLastChapterAndOpensAnother() throws Exception {
        Verses verses = VersesTest.openChapter(0, 2);
        verses.toolbarTitle.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        GridView grid = picker.findViewById(R.id.capitulosListing);
        idle(100);
        // The picker's grid uses the same CursorListAdapter as the chapters screen, so textColor
        // works on it too.
        CursorListAdapter cells = (CursorListAdapter) grid.getAdapter();
        assertEquals(3, cells.getCount());
        // Cell 2 is white and selected because it is the chapter the test just opened; every other
        // cell stays black.
        assertEquals(Color.WHITE, textColor(cells, grid, 2));
        assertEquals(Color.BLACK, textColor(cells, grid, 1));
        assertEquals(2, grid.getSelectedItemPosition());

        // Picking cell 1 closes the picker, starts Verses for chapter 2 and overwrites the stored
        // last chapter with "2".
        shadowOf(grid).performItemClick(1);
        assertFalse(picker.isShowing());
        assertVerses(shadowOf(verses).getNextStartedActivity(), 1, 2, 3, BOOKS.get(0));
        assertEquals("2", prefs(verses).getString("last" + BOOKS.get(0), null));
    }
}
