/*
 * Shows saved note rows, loaded asynchronously through the support LoaderManager under loader id
 * 0. A white overlay with a spinner covers the screen until the first load finishes. A
 * CursorListAdapter pairs the projection columns with the views in viewIds, and its getView
 * override then rewrites the bound text: the numeric book id becomes a book name, the verse text
 * is rendered as HTML and the chapter gains a trailing ":". It also applies the mark colour,
 * italic style and font size. Mark and bookmark changes go to BibleDatabase and restart loader 0
 * so the list queries again. The database is opened in onCreate and released in onDestroy.
 */
package telugu.baibil;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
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
import android.util.DisplayMetrics;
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
 * Lists the notes from BibleData.notesUri through a cursor loader. Each row's stored verse text
 * and book name are decoded with the current text key before display. Long-press and the
 * row's menu icon open a context menu to copy, bookmark, mark, note or share the verse.
 */
public class Notes extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Per-row view references, reassigned on each getView call, so they point at the most recently
     * bound row and are only meaningful inside that call.
     */
    TextView idView;
    TextView verseView;
    TextView bookView;
    TextView bookIdView;
    TextView chapterView;
    TextView numView;
    TextView markView;
    TextView bisView;

    TextView titleView;

    /**
     * Paired position by position with viewIds: _id with ver_id, texto with ver_texto, numero with
     * ver_num, capitulo with ver_chap, libro with ver_book, and so on. Both arrays must keep the
     * same length and order.
     */
    String[] projection =
            new String[]{
                    "_id",
                    "texto",
                    "numero",
                    "capitulo",
                    "libro",
                    "mark",
                    "bis",
                    "notas",
                    "date"
            };

    int[] viewIds = new int[]{R.id.ver_id,
            R.id.ver_texto,
            R.id.ver_num,
            R.id.ver_chap,
            R.id.ver_book,
            R.id.ver_mark,
            R.id.ver_bis,
            R.id.ver_nota,
            R.id.note_date};
    /**
     * One dialog helper reused for every row's note action; it receives the row's _id as an int.
     */
    NoteDialog noteEditor = new NoteDialog();
    ListView versesList;
    CursorListAdapter adapter;
    /**
     * Read once in onCreate and passed to decryptRc4 for every row that getView binds.
     */
    String textKey;
    float verseTextSize;
    float bookTextSize;
    /**
     * 0 leaves the layout's sizes. A positive value sets the verse size in sp and adds 2 for book,
     * chapter and number; for example 16 gives a 16sp verse and 18sp labels.
     */
    int fontSize;
    /**
     * Row background colours. onCreateContextMenu compares a row's current background with
     * colorMark to decide which mark title to show, so rows must be painted with exactly these
     * values.
     */
    int normalColor;
    int markColor;
    BibleDatabase database;
    SharedPreferences prefs;
    /**
     * Added on top of the content view in onCreate and hidden in onLoadFinished.
     */
    RelativeLayout loadingOverlay;
    public Context appContext;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Passing null for projection, selection and sort order requests every column of notesUri
        // in the provider's default order; the adapter picks out the columns listed in projection.
        Uri notesUri = BibleData.notesUri;

        return new CursorLoader(this,
                notesUri, null, null, null, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Removes the adapter's reference to the cursor before the loader closes it.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Runs on every finished load, including the reloads started by restartLoader; the overlay
        // then stays hidden.
        loadingOverlay.setVisibility(View.INVISIBLE);

        adapter.swapCursor(cursor);

        // The empty cursor is still swapped in first, so old rows disappear before the message
        // shows.
        if (cursor.getCount() == 0) {
            BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content),
                    String.valueOf(getResources().getText(R.string.notes_empty)),
                    "LONG");
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // targetView is the row the menu was opened for. The cast assumes the row's root view is a
        // RelativeLayout.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        RelativeLayout layout = (RelativeLayout) info.targetView;
        TextView itemId = layout.findViewById(R.id.ver_id);
        TextView itemNum = layout.findViewById(R.id.ver_num);
        TextView text = layout.findViewById(R.id.ver_texto);
        TextView chap = layout.findViewById(R.id.ver_chap);
        TextView book = layout.findViewById(R.id.ver_book);
        // These values come from views that getView has already rewritten, so book holds the name
        // and chap already ends with ":".
        String verseID = String.valueOf(itemId.getText());
        String verseNum = String.valueOf(itemNum.getText());
        String chapString = String.valueOf(chap.getText());
        String verseText = String.valueOf(text.getText());
        // No separator is placed between the number and the text. For example, book "B", chapter
        // label "3:", number "16" and text "T" give "B 3:16T".
        String copyText = book.getText() + " " + chapString + verseNum + verseText;

        boolean result;

        switch (item.getItemId()) {
            case R.id.copy:
                // This is the text-only android.text clipboard API. When the service is null,
                // nothing is copied and no message appears, but the item still counts as handled.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(copyText);
                    BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.copy_ok)),
                            "SHORT");
                }
                result = true;
                break;

            case R.id.fav:
                // The returned flag only chooses which message appears: true shows fav_ok, false
                // shows fav_ok_del.
                if (database.toggleBookmark(verseID)) {
                    BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok)),
                            "SHORT");
                } else {
                    BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok_del)),
                            "SHORT");
                }
                // Restarting the loader makes the list query again, so the rows reflect the
                // changed state.
                getSupportLoaderManager().restartLoader(0, null, this);
                result = true;
                break;

            case R.id.mark:
                // true animates the row from the normal colour to the mark colour over 500 ms;
                // false animates the reverse.
                if (database.toggleMark(verseID)) {
                    BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)),
                            "SHORT");
                    BibleUtils.animateBackground(getApplicationContext(), layout,
                            normalColor, markColor, 500);
                } else {
                    BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok_del)),
                            "SHORT");
                    BibleUtils.animateBackground(getApplicationContext(), layout,
                            markColor, normalColor, 500);
                }
                getSupportLoaderManager().restartLoader(0, null, this);
                result = true;
                break;

            case R.id.note:
                // The _id text is parsed as an int; a non-numeric value throws
                // NumberFormatException.
                noteEditor.showNoteDialog(this, Integer.parseInt(verseID));
                result = true;
                break;

            case R.id.share:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                intent.putExtra(Intent.EXTRA_TEXT, copyText);
                intent.setType("text/plain");
                // The chooser lets the user pick any app that accepts plain text.
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
                result = true;
                break;

            case R.id.whats:
                Intent waIntent = new Intent();
                waIntent.setAction(Intent.ACTION_SEND);
                // setPackage sends the intent only to the app with this package name.
                // onCreateContextMenu shows this item only when isPackageInstalled reports that
                // package.
                waIntent.setPackage("com.whatsapp");
                waIntent.putExtra(Intent.EXTRA_TEXT, copyText);
                waIntent.setType("text/plain");
                startActivity(waIntent);
                result = true;
                break;

            default:
                // Any other id is passed to the superclass.
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notes);

        // The application context is used for snackbars and for opening verses from row clicks.
        appContext = getApplicationContext();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            View customNav = LayoutInflater.from(this).inflate(R.layout.toolbar, null);
            titleView = customNav.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(customNav);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // The screen name is set only when the ad manager has a tracker.
        if (InterstitialAdManager.getInstance(this).tracker != null) {
            InterstitialAdManager.getInstance(this).tracker.setScreenName("Notes");
        }

        titleView.setText(getResources().getString(R.string.notes));

        // "pazMundial" supplies the key passed to decryptRc4 for each row, and fontSize 0 keeps the
        // layout's text sizes.
        prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
        textKey = prefs.getString("pazMundial", "DEFAULT");
        fontSize = prefs.getInt("fontSize", 0);

        // The loader's callbacks use adapter and loadingOverlay, which are assigned later in this
        // method. The support LoaderManager starts its loaders with the activity, after onCreate
        // returns.
        getSupportLoaderManager().initLoader(0, null, this);

        normalColor = getResources().getColor(R.color.colorWhite);
        markColor = getResources().getColor(R.color.colorMark);

        database = new BibleDatabase(this);

        try {
            database.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        versesList = findViewById(R.id.versiculosList);
        // A plain white layer that hides the list until the first load completes.
        loadingOverlay = new RelativeLayout(this);
        loadingOverlay.setBackgroundColor(getResources().getColor(R.color.colorWhite));

        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        pb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        pb.setIndeterminate(true);
        // setEmptyView only switches pb's visibility on and off; pb itself lives in the overlay
        // that is added below.
        versesList.setEmptyView(pb);

        // The size is 100 by 100 pixels, not dp, and the bar is centred in the overlay.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(100, 100);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingOverlay.addView(pb, rl);

        ViewGroup vg = findViewById(android.R.id.content);
        // It is added last, so it is drawn above the list layout.
        vg.addView(loadingOverlay);

        TextView header = new TextView(this);
        header.setText(getResources().getString(R.string.notes));
        header.setTextSize(34);
        header.setTextColor(getResources().getColor(R.color.colorPrimary));
        header.setPadding(BibleUtils.dpToPx(this, 15.0F), BibleUtils.dpToPx(this, 15.0F),
                0, BibleUtils.dpToPx(this, 15.0F));
        header.setGravity(Gravity.START);
        // A newly created TextView has no layout params yet, so the else branch normally runs. A
        // ListView header needs AbsListView.LayoutParams.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) header.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.FILL_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else
            params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        header.setLayoutParams(params);
        // The header is not selectable and takes list position 0, so cursor rows start at position
        // 1.
        versesList.addHeaderView(header, null, false);
        // The adapter starts without a cursor; onLoadFinished swaps one in.
        adapter = new CursorListAdapter(this, R.layout.list_verses_not, null,
                projection, viewIds) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                idView = view.findViewById(R.id.ver_id);
                verseView = view.findViewById(R.id.ver_texto);
                numView = view.findViewById(R.id.ver_num);
                markView = view.findViewById(R.id.ver_mark);
                chapterView = view.findViewById(R.id.ver_chap);
                bookView = view.findViewById(R.id.ver_book);
                bookIdView = view.findViewById(R.id.book_id);
                final ImageView verseOptions = view.findViewById(R.id.ver_menu);
                bisView = view.findViewById(R.id.ver_bis);

                // Expects ver_book to hold the numeric libro value bound by super.getView;
                // anything else throws NumberFormatException. It must run before the text is
                // replaced below.
                int bookID = Integer.parseInt(String.valueOf(bookView.getText()));
                String book = database.getBookName(bookID);
                String chap = chapterView.getText().toString();
                String bookName = BibleUtils.decryptRc4(book, textKey);
                String verseText = BibleUtils.decryptRc4(verseView.getText().toString(), textKey);
                String isBis = String.valueOf(bisView.getText());

                // The numeric book id is copied into book_id before ver_book is overwritten with
                // the name, because the row click listener needs the number.
                bookIdView.setText(bookView.getText().toString());
                verseView.setText(Html.fromHtml(verseText));
                bookView.setText(bookName);
                // For example, a bound chapter "5" becomes "5:". The click listener strips this
                // character again before parsing.
                chapterView.setText(chap + ":");

                Resources resources = getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                verseTextSize = verseView.getTextSize() / metrics.scaledDensity;
                bookTextSize = bookView.getTextSize() / metrics.scaledDensity;

                // A bis value of "1" shows the verse in italics. The else branch matters because
                // recycled row views keep their previous typeface.
                if (isBis.equals("1")) {
                    verseView.setTypeface(null, Typeface.ITALIC);
                } else {
                    verseView.setTypeface(null, Typeface.NORMAL);
                }

                String mark = String.valueOf(markView.getText());

                // The background is set on every bind for the same reason: recycled views keep
                // their old colour.
                if (mark.equals("1")) {
                    view.setBackgroundColor(markColor);
                } else {
                    view.setBackgroundColor(normalColor);
                }

                // fontSize does not change during the activity, so there is no reset branch for
                // recycled views.
                if (fontSize > 0) {
                    bookView.setTextSize(fontSize + 2);
                    chapterView.setTextSize(fontSize + 2);
                    numView.setTextSize(fontSize + 2);
                    verseView.setTextSize(fontSize);
                }

                // A new listener is attached on each bind. It reads the row's views when the click
                // happens, so it always uses that row's current values.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView number = v.findViewById(R.id.ver_num);
                        TextView bookNameView = v.findViewById(R.id.ver_book);
                        TextView chapView = v.findViewById(R.id.ver_chap);
                        TextView bookId = v.findViewById(R.id.book_id);
                        String bookName = bookNameView.getText().toString();
                        // The chapter label ends with ":", which is stripped before parsing
                        int chapter = Integer.parseInt(BibleUtils.removeLastChar(chapView.getText().toString()));
                        int book_number = Integer.parseInt(bookId.getText().toString());
                        int current_vers = Integer.parseInt(number.getText().toString());
                        // The book's chapter count is passed to openVerses along with the book,
                        // chapter and verse.
                        int chapter_max = database.getChapterCount(book_number);
                        BibleUtils.openVerses(appContext, bookName, chapter, book_number,
                                current_vers, chapter_max);
                    }
                });
                // The menu icon opens the same context menu as a long press on the list.
                verseOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContextMenu(v);
                    }
                });
                return view;
            }
        };
        // Makes a long press on a row open the menu built in onCreateContextMenu.
        registerForContextMenu(versesList);
        versesList.setAdapter(adapter);
        // Toggles the mark with a 300 ms colour animation, then restarts the loader so the stored
        // mark state is shown again.
        versesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view,
                                    int position, long id) {
                // ver_holder is looked up inside the clicked row, and the toggle and animation act
                // on it.
                RelativeLayout layout = view.findViewById(R.id.ver_holder);

                TextView itemId = layout.findViewById(R.id.ver_id);

                if (database.toggleMark(String.valueOf(itemId.getText()))) {
                    BibleUtils.animateBackground(getApplicationContext(), layout,
                            normalColor, markColor, 300);
                } else {
                    BibleUtils.animateBackground(getApplicationContext(), layout,
                            markColor, normalColor, 300);
                }
                view.setSelected(true);
                getSupportLoaderManager().restartLoader(0, null, Notes.this);
            }
        });

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.verses_menu, menu);

        MenuItem menuFav = menu.findItem(R.id.fav);
        MenuItem menuMark = menu.findItem(R.id.mark);
        MenuItem menuWhats = menu.findItem(R.id.whats);
        // The listen action is always hidden on this screen.
        MenuItem menuListen = menu.findItem(R.id.listen);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RelativeLayout layout = (RelativeLayout) info.targetView;
        TextView itemId = layout.findViewById(R.id.ver_id);
        String verseID = String.valueOf(itemId.getText());

        menuListen.setVisible(false);

        if (BibleUtils.isPackageInstalled(this, "com.whatsapp")) {
            menuWhats.setVisible(true);
        } else {
            menuWhats.setVisible(false);
        }

        // A bookmarked verse gets the remove title. Otherwise the title from the menu resource
        // stays.
        if (database.isBookmarked(verseID)) {
            menuFav.setTitle(getResources().getText(R.string.fav_del));
        }
        // The mark state is read from the row's background colour, not from the database. getView
        // sets this background with setBackgroundColor, which produces a ColorDrawable.
        ColorDrawable cd = (ColorDrawable) layout.getBackground();
        int color = cd.getColor();
        if (color == getResources().getColor(R.color.colorMark)) {
            menuMark.setTitle(getResources().getText(R.string.mark_del));
        } else {
            menuMark.setTitle(getResources().getText(R.string.mark));
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with database.open() in onCreate.
        database.release();
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes this screen and returns to the previous activity.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
