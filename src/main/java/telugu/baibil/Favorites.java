/*
 * Lists bookmarked verses from the favorites URI and lets the user act on each one. onCreate
 * builds the toolbar, a loading overlay, a list header and a CursorListAdapter, opens its own
 * BibleDatabase helper for per-row lookups and toggles, and starts the loader; onLoadFinished
 * hides the overlay and swaps in the cursor. Each getView call decodes the book name and verse
 * text with the stored key, colors marked rows and wires a click that opens the verse. The context
 * menu toggles bookmarks and marks, opens a note dialog or sends the verse text, and each toggle
 * restarts the loader so the rows are rebound. The helper is released in onDestroy.
 */
package telugu.baibil;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.SQLException;

/**
 * Lists bookmarked verses; book names and verse text come from the database encoded and are
 * decoded per row with the text key.
 */
public class Favorites extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    public Context appContext;
    CursorListAdapter adapter;
    BibleDatabase dbHelper;
    SharedPreferences prefs;
    /**
     * These row view fields are overwritten on every getView call, so they point at the views of
     * the most recently bound row, not at any particular one.
     */
    TextView verseIdView;
    TextView verseNumView;
    TextView verseTextView;
    TextView chapterView;
    TextView titleView;
    TextView bookView;
    TextView bookIdView;
    TextView markView;
    ListView versesList;
    RelativeLayout loadingLayout;
    String textKey;
    NoteDialog notesDialog = new NoteDialog();

    float bookTextSize;
    float verseTextSize;
    int fontSize;
    int normalColor;
    int markColor;

    /**
     * Cursor columns bound to the row views in the same order; libro holds a numeric book id,
     * which getView parses and then replaces on screen with the book name, keeping the id in
     * book_id.
     */
    String[] columns  = { "_id", "texto", "numero", "capitulo", "libro", "mark" };
    int[] columnViews = { R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book, R.id.ver_mark };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = BibleData.favoritesUri;
        // No projection, selection or ordering is passed; the provider's favorites branch does not
        // read them.
        return new CursorLoader(this, uri, null, null,null,null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The overlay is made invisible, not removed, so it stays in the layout after the first
        // load.
        loadingLayout.setVisibility(View.INVISIBLE);
        adapter.swapCursor(data);
        // An empty result adds a long snackbar notice; the adapter is still swapped to the empty
        // cursor.
        if (data.getCount() == 0) {
            BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.favorites_empty)), "LONG");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Read the verse content from the selected list item
        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The context menu target must be a RelativeLayout row; the cast throws otherwise.
        RelativeLayout row = (RelativeLayout) cmi.targetView;
        TextView id    = row.findViewById(R.id.ver_id);
        TextView num   = row.findViewById(R.id.ver_num);
        TextView verse = row.findViewById(R.id.ver_texto);
        TextView chap  = row.findViewById(R.id.ver_chap);
        TextView book  = row.findViewById(R.id.ver_book);

        String verseId = String.valueOf(id.getText());
        String chapter = String.valueOf(chap.getText());
        String number  = String.valueOf(num.getText());
        String content = String.valueOf(verse.getText());
        // Built from the on-screen texts that getView has already decoded, with no separator after
        // the chapter: book B, chapter "3:", number "16" and text T give "B 3:16T". The verse text
        // is the rendered result of Html.fromHtml, so markup tags are not included.
        String fullVerse = book.getText() + " " + chapter + number + content;

        switch (item.getItemId()) {
            case R.id.fav:
                // Add or delete from favorites and requery the result
                boolean favorite = dbHelper.toggleBookmark(verseId);
                if (favorite) {
                    BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                // Restarting loader 0 reruns the favorites query, so the list is rebuilt from the
                // database after the toggle.
                getSupportLoaderManager().restartLoader(0, null, this);
                return true;

            case R.id.mark:
                // Add or delete from marks and requery the result
                boolean marked = dbHelper.toggleMark(verseId);
                if (marked) {
                    BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                    // The start and end colors are passed in the order that matches the new state;
                    // the restarted loader's getView then sets the final color from the mark
                    // column.
                    BibleUtils.animateBackground(getApplicationContext(), row, normalColor, markColor, 500);
                } else {
                    BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                    BibleUtils.animateBackground(getApplicationContext(), row, markColor, normalColor, 500);
                }
                getSupportLoaderManager().restartLoader(0, null, this);
                return true;

            case R.id.note:
                // verseId comes from the hidden _id view, so it must be numeric for parseInt.
                notesDialog.showNoteDialog(this, Integer.parseInt(verseId));
                return true;

            case R.id.whats:  // Send the verse directly to WhatsApp
                Intent whats = new Intent();
                whats.setAction(Intent.ACTION_SEND);
                // setPackage sends the text to one app only; onCreateContextMenu hides this item
                // when that package is not installed.
                whats.setPackage("com.whatsapp");
                whats.putExtra(Intent.EXTRA_TEXT, fullVerse);
                whats.setType("text/plain");
                startActivity(whats);
                return true;

            case R.id.copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // getSystemService may return null, in which case nothing is copied and no
                // snackbar is shown.
                if (clipboard != null) {
                    clipboard.setText(fullVerse);
                    BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;

            case R.id.share:
                Intent send = new Intent();
                send.setAction(Intent.ACTION_SEND);
                send.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                send.putExtra(Intent.EXTRA_TEXT, fullVerse);
                send.setType("text/plain");
                // The chooser lets the user pick any app that handles text/plain.
                startActivity(Intent.createChooser(send, getResources().getString(R.string.share)));
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites);

        appContext = getApplicationContext();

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
            InterstitialAdManager.getInstance(this).tracker.setScreenName("Favorites");
        }

        titleView.setText(getResources().getString(R.string.favorites));
        prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
        // The "pazMundial" preference is the key for decryptRc4; it falls back to "DEFAULT" when
        // unset.
        textKey = prefs.getString("pazMundial", "DEFAULT");
        // The default 0 leaves the row layout's own text sizes in place; see the fontSize check in
        // getView.
        fontSize = prefs.getInt("fontSize", 0);

        getSupportLoaderManager().initLoader(0, null, this);
        normalColor = getResources().getColor(R.color.colorWhite);
        markColor = getResources().getColor(R.color.colorMark);

        // A separate helper from the provider's, used directly for book names, chapter counts and
        // the toggles; a failed open is only printed and the activity continues.
        dbHelper = new BibleDatabase(this);
        try {
            dbHelper.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Setup loading overlay and empty view
        versesList = findViewById(R.id.versiculosList);

        // A white overlay added on top of the content view hides the list until onLoadFinished
        // makes it invisible.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));

        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        bar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bar.setIndeterminate(true);
        // The same progress bar serves as the list's empty view and is then placed inside the
        // overlay.
        versesList.setEmptyView(bar);

        // 100 by 100 pixels, centered in the overlay.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(bar, layoutParams);
        ViewGroup layout = findViewById(android.R.id.content);
        layout.addView(loadingLayout);

        // Setup list header
        TextView header = new TextView(this);
        header.setText(getResources().getString(R.string.favorites));
        // The one-argument setTextSize takes sp, so the header text is 34 sp.
        header.setTextSize(34);
        header.setTextColor(getResources().getColor(R.color.colorPrimary));
        header.setPadding(
                BibleUtils.dpToPx(this, 15), BibleUtils.dpToPx(this, 15),
                0, BibleUtils.dpToPx(this, 15)
        );
        header.setGravity(Gravity.START);
        // A TextView not yet attached has no layout params, so getLayoutParams returns null here
        // and the else branch creates new AbsListView params.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) header.getLayoutParams();
        if (params != null){
            params.width = AbsListView.LayoutParams.MATCH_PARENT;
            params.height = AbsListView.LayoutParams.WRAP_CONTENT;
        }
        else{
            params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        }
        header.setLayoutParams(params);
        // Added as not selectable so it reacts to no item click; as a header it takes list
        // position 0 and shifts the verse rows down by one.
        versesList.addHeaderView(header, null, false);

        // Populate the list with a custom listener to navigate to an specific verse on click
        adapter = new CursorListAdapter(this, R.layout.list_verses_fav, null, columns, columnViews) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                verseIdView = view.findViewById(R.id.ver_id);
                verseTextView = view.findViewById(R.id.ver_texto);
                verseNumView = view.findViewById(R.id.ver_num);
                markView = view.findViewById(R.id.ver_mark);
                chapterView = view.findViewById(R.id.ver_chap);
                bookView = view.findViewById(R.id.ver_book);
                bookIdView = view.findViewById(R.id.book_id);
                ImageView contextMenu = view.findViewById(R.id.ver_menu);

                // The book id is parsed from ver_book before setText below replaces that text with
                // the name.
                int bookId = Integer.parseInt(bookView.getText().toString());
                // getBookName returns the stored encoded name, which is then decoded with textKey
                // like the verse text.
                String storedBookName = dbHelper.getBookName(bookId);
                String plainChapter = chapterView.getText().toString();
                String bookName = BibleUtils.decryptRc4(storedBookName, textKey);
                String verseText = BibleUtils.decryptRc4(verseTextView.getText().toString(), textKey);

                // The numeric id is copied to the hidden book_id view before ver_book is
                // overwritten, so the click listener below can still read it.
                bookIdView.setText(bookView.getText().toString());
                // The decoded verse text is rendered as HTML.
                verseTextView.setText(Html.fromHtml(verseText));
                bookView.setText(bookName);
                // The colon is for display only and removeLastChar strips it in the click
                // listener: chapter 3 shows as "3:" and parses back to 3.
                chapterView.setText(plainChapter + ":");

                // Set colored background if set as marked by the user
                if (String.valueOf(markView.getText()).equals("1")) {
                    view.setBackgroundColor(markColor);
                } else {
                    view.setBackgroundColor(normalColor);
                }

                // Update font sizes
                verseTextSize = verseTextView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                bookTextSize = bookView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;

                // With fontSize 16, for example, book, chapter and verse number use 18 sp and the
                // verse text 16 sp.
                if (fontSize > 0) {
                    bookView.setTextSize(fontSize + 2);
                    chapterView.setTextSize(fontSize + 2);
                    verseNumView.setTextSize(fontSize + 2);
                    verseTextView.setTextSize(fontSize);
                }

                // Navigate to the verse on regular click
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView num   = v.findViewById(R.id.ver_num);
                        TextView book  = v.findViewById(R.id.ver_book);
                        TextView chap  = v.findViewById(R.id.ver_chap);
                        TextView id    = v.findViewById(R.id.book_id);

                        String bookName = book.getText().toString();
                        String chapText = BibleUtils.removeLastChar(chap.getText().toString());
                        int chapter = Integer.parseInt(chapText);
                        int bookId = Integer.parseInt(id.getText().toString());
                        int verseId = Integer.parseInt(num.getText().toString());
                        // The chapter count is looked up for the parsed book id; note that the
                        // value passed as verseId is the verse number read from ver_num, not the
                        // _id column.
                        int maxChapters = dbHelper.getChapterCount(bookId);
                        BibleUtils.openVerses(appContext, bookName, chapter, bookId, verseId, maxChapters);
                    }
                });

                // Open the context menu when the menu icon is clicked
                contextMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContextMenu(v);
                    }
                });

                return view;
            }
        };

        versesList.setAdapter(adapter);
        // A long press on a row opens the menu built in onCreateContextMenu, with that row as
        // targetView.
        registerForContextMenu(versesList);
        versesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // An item click toggles the mark of the row found through its ver_holder child and
                // animates with a duration of 300, where the context menu uses 500.
                RelativeLayout holder = view.findViewById(R.id.ver_holder);
                TextView idView = holder.findViewById(R.id.ver_id);
                String verseId = String.valueOf(idView.getText());

                boolean marked = dbHelper.toggleMark(verseId);
                if (marked) {
                    BibleUtils.animateBackground(getApplicationContext(), holder, normalColor, markColor, 300);
                } else {
                    BibleUtils.animateBackground(getApplicationContext(), holder, markColor, normalColor, 300);
                }

                view.setSelected(true);
                // Favorites.this is needed because this refers to the listener here.
                getSupportLoaderManager().restartLoader(0, null, Favorites.this);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.verses_menu, menu);

        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem listen = menu.findItem(R.id.listen);

        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RelativeLayout row = (RelativeLayout) cmi.targetView;
        TextView idView = row.findViewById(R.id.ver_id);
        String id = String.valueOf(idView.getText());

        // Listen is always hidden here
        listen.setVisible(false);

        // WhatsApp not installed? Then make it invisible
        if (BibleUtils.isPackageInstalled(this, "com.whatsapp")) {
            whats.setVisible(true);
        } else {
            whats.setVisible(false);
        }

        // Show the "remove" favorite title if the verse is already bookmarked
        if (dbHelper.isBookmarked(id)) {
            fav.setTitle(getResources().getText(R.string.fav_del));
        }

        // Add the "unmark" option depending of the color
        ColorDrawable drawable = (ColorDrawable) row.getBackground();
        if (drawable.getColor() == getResources().getColor(R.color.colorMark)) {
            mark.setTitle(getResources().getText(R.string.mark_del));
        } else {
            mark.setTitle(getResources().getText(R.string.mark));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Invoked when the Up button is pressed
                finish();
        }
        // With no break or return, the home case falls through to the superclass call after
        // finish.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Releases the helper opened in onCreate before the superclass teardown runs.
        dbHelper.release();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
