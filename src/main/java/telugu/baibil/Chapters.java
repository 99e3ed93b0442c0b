/*
 * Shows the chapters of one book as a grid of numbers and opens the verse screen for the tapped
 * chapter. onCreate reads the book id and name from the launching intent and starts a loader that
 * queries the chapters URI, passing the book id in the sortOrder slot. onLoadFinished hands the
 * cursor to the grid adapter and records the row count. The last chapter opened is kept per book
 * in shared preferences; the adapter highlights that cell and onCreate scrolls to it. Tapping a
 * cell stores it as the new last chapter and starts Verses with the book, chapter, count and name.
 */
package telugu.baibil;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

public class Chapters extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    GridView chaptersGrid;
    CursorListAdapter adapter;
    TextView chapterNameView;
    TextView selectedChapterView;
    TextView titleView;
    /**
     * Shown both from the toolbar title click and from the books menu item, each time with the
     * current book id.
     */
    BookMenu bookPicker = new BookMenu();
    SharedPreferences prefs;
    Context appContext;

    String bookName;
    /**
     * Chapter number as text, or null when no chapter of this book has been opened yet; compared
     * with each cell's text and parsed for the scroll.
     */
    String lastChapter;
    Integer bookId;
    /**
     * Filled from the loaded cursor's row count and forwarded to Verses as the ChapQuant extra.
     */
    Integer chapterCount;

    /**
     * Binds the capitulo column to the capitulo_name view of each cell; that cell text is later
     * read back as the chapter number.
     */
    String[] columns =  { "capitulo" };
    int[] columnViews = { R.id.capitulo_name };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = BibleData.chaptersUri;
        // The book id travels in the sortOrder argument, where BibleData.query parses it;
        // projection and selection are not read for this URI.
        return new CursorLoader(this, uri, null, null, null, String.valueOf(bookId));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the old cursor before the loader closes it.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // The row count is kept as the chapter count that the click listener forwards to Verses.
        chapterCount = data.getCount();
    }

    @Override
    public void onBackPressed() {
        // Back always leads to MainActivity; CLEAR_TOP removes activities above an existing
        // MainActivity in the task instead of stacking another one.
        Intent intent = new Intent(Chapters.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chapters);

        appContext = getApplicationContext();
        BibleUtils.showInterstitialAd(Chapters.this);

        ActionBar actionBar;
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflater = LayoutInflater.from(this);
            View customView = inflater.inflate(R.layout.toolbar, null);
            titleView = customView.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        if (InterstitialAdManager.getInstance(this).tracker != null) {
            InterstitialAdManager.getInstance(this).tracker.setScreenName("Chapters");
        }

        Bundle extras = getIntent().getExtras();
        // The loader, grid, adapter and click listener are set up only when extras exist; without
        // them lastChapter stays null and no scroll is posted.
        if (extras != null) {
            // getInt returns 0 when the Book key is absent.
            bookId = extras.getInt("Book");
            bookName = extras.getString("BookName");
            // onCreateLoader reads bookId from the field, so bookId must be assigned before this
            // call.
            getSupportLoaderManager().initLoader(0, null, this);
            titleView.setText(bookName);

            prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
            // The key is "last" followed by the book name; the stored value is the chapter number
            // as text.
            lastChapter = prefs.getString("last" + bookName, null);

            chaptersGrid = findViewById(R.id.capitulosList);
            chapterNameView = findViewById(R.id.capitulo_name);

            // Created with a null cursor; cells appear only after onLoadFinished swaps in the
            // loaded one.
            adapter = new CursorListAdapter(this, R.layout.list_chapters, null,
                                        columns, columnViews) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Cells are recycled, so both branches below reset the background and text
                    // color on every call rather than only for the highlighted one.
                    View view = super.getView(position, convertView, parent);
                    TextView num = view.findViewById(R.id.capitulo_name);

                    // Compared as strings with the stored value, so a stored "3" highlights only
                    // the cell whose text is exactly 3.
                    String selectedChapter = String.valueOf(num.getText());
                    if (lastChapter != null && selectedChapter.equals(lastChapter)) {
                        num.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_text_dark));
                        num.setTextColor(getResources().getColor(android.R.color.white));
                    } else {
                        num.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_text));
                        num.setTextColor(getResources().getColor(R.color.colorBlack));
                    }

                    return view;
                }
            };

            chaptersGrid.setAdapter(adapter);
            chaptersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    selectedChapterView = view.findViewById(R.id.capitulo_name);
                    // The chapter number is parsed from the cell text, so the capitulo column must
                    // hold plain digits or this throws NumberFormatException.
                    Integer selectedChapter = Integer.valueOf(selectedChapterView.getText().toString());

                    // Set selected background
                    view.setSelected(true);
                    // Gray marks the tapped cell at once; the dark last-read style appears when
                    // getView next binds this cell.
                    selectedChapterView.setBackgroundResource(R.drawable.circle_text_gray);
                    selectedChapterView.setTextColor(getResources().getColor(android.R.color.white));

                    // Update last read chapter
                    SharedPreferences.Editor editor = prefs.edit();
                    // Stored as text to match the string comparison in getView and the parseInt in
                    // the scroll.
                    editor.putString("last" + bookName, String.valueOf(selectedChapter));
                    editor.apply();

                    // Create intent with book & chapter IDs
                    Intent intent = new Intent(Chapters.this, Verses.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", selectedChapter);
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookName);
                    startActivity(intent);
                }
            });
        }

        // Show menu when the toolbar title was clicked
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the book picker for the current book; bookId is still null when the
                // activity started without extras.
                bookPicker.showBookMenu(Chapters.this, bookId);
            }
        });

        // Scroll to last read chapter
        if (lastChapter != null) {
            // Posting delays the scroll until the grid has been laid out. setSelection takes a
            // zero-based position, so a stored chapter 5 selects the fifth cell.
            chaptersGrid.post(new Runnable() {
                @Override
                public void run() {
                    chaptersGrid.setSelection(Integer.parseInt(lastChapter) - 1);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chap_menu, menu);

        MenuItem noteItem = menu.findItem(R.id.notes);
        String notary = getResources().getString(R.string.notary);
        // A notary string resource equal to "0" hides the notes entry; any other value leaves it
        // visible.
        if (notary.equals("0")) {
            noteItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; unhandled ids fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.favorites:
                Intent favoritesIntent = new Intent(this, Favorites.class);
                favoritesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(favoritesIntent);
                return true;

            case R.id.notes:
                Intent notesIntent = new Intent(this, Notes.class);
                notesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(notesIntent);
                return true;

            case android.R.id.home:
                // Unlike onBackPressed, the Up button starts MainActivity with NEW_TASK only and
                // does not clear activities above it.
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;

            case R.id.books:
                bookPicker.showBookMenu(this, bookId);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
