/*
 * Shows one chapter as a list of verses, loaded in the background by a CursorLoader into a
 * CursorListAdapter whose getView adds subheadings, commentaries, notes, highlighting and italics
 * to each row through BibleDatabase. onCreate reads the book, chapter, target verse, chapter count
 * and book name from the intent extras and reads the settings from "BiblePreferences". It then
 * builds the list header, the toolbar buttons, swipe gestures and, when online, a native banner
 * ad. Chapter changes, comment and note toggles and font changes all start a new instance of this
 * activity or recreate it, and the last chapter opened is stored under "last" plus the book name.
 * Marking and bookmarking write to the database and then restart loader 0 so the rows rebind, and
 * onResume rebuilds the text-to-speech engine from the default preferences.
 */
package telugu.baibil;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Verses extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {

    // Initialize
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * searching is true while the search view is expanded or text is typed, and both speak methods
     * do nothing while it is set; ttsReady becomes true only in the engine's successful onInit;
     * noBanner removes the footer and its padding.
     */
    boolean searching, ttsReady, showComments, showNotes, noBanner;
    public Context appContext;
    RelativeLayout loadingLayout;
    ListView verseList;
    CursorListAdapter verseAdapter;
    TextView verseIdView, verseNumberView, verseTextView, toolbarTitle;
    /**
     * The three dialogs are created once per activity instance, and their show methods are given
     * this activity together with the current book and chapter values.
     */
    FontSizeDialog fontSizeDialog = new FontSizeDialog();
    ChapterMenu chapterDialog = new ChapterMenu();
    NoteDialog noteDialog = new NoteDialog();
    BibleDatabase database;
    /**
     * These are boxed Integers, so chapter and chapterCount are compared with equals;
     * verseToScrollTo is 0 when the intent carried no "Ver" extra, and that 0 means "no target
     * verse" in onCreate and onBackPressed.
     */
    Integer bookNumber, book, chapter, verseToScrollTo, chapterCount;
    /**
     * fontSize 0 means no size was chosen and the row layout's own sizes stay in place;
     * normalColor and markColor are the two backgrounds a row switches between when it is marked
     * or unmarked.
     */
    int normalColor, markColor, blackColor, softColor, fontSize, bookTotal;
    ImageView prevButton, nextButton, soundButton, textSizeButton, commentsButton, notesButton;
    SharedPreferences prefs, defaultPrefs;
    TextToSpeech tts;
    /**
     * textKey is the key passed to BibleUtils.decryptRc4 whenever a book name read from the
     * database has to be turned into text.
     */
    String lastSavedChapter, bookName, textKey, ttsLanguage;
    float baseTextSize, numberTextSize;
    /**
     * Derived in onResume from whole-number preferences divided by ten, and passed to the engine
     * as floats in onInit.
     */
    double speechRate, speechPitch;
    private NativeExpressAdView adView;
    private NativeAd fbNativeAd;
    LinearLayout menuTop, adLayout, footer, contentLayout, fbAdView;

    /**
     * columnNames and viewIds are paired by position, so "_id" goes to ver_id, "numero" to
     * ver_numero, "texto" to ver_texto, "mark" to ver_mark and "bis" to ver_bis; the two arrays
     * must keep the same order and length.
     */
    String[] columnNames = new String[] {"_id", "numero", "texto", "mark", "bis"};
    int[] viewIds = new int[] {R.id.ver_id, R.id.ver_numero, R.id.ver_texto, R.id.ver_mark, R.id.ver_bis};



    /**
     * Receives progress callbacks for utterances queued with an utterance ID; only onDone acts,
     * returning the sound button to its idle colour once speech of such an utterance ends.
     */
    public class SpeechProgressListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {

        }

        @Override
        public void onDone(String utteranceId) {
            // Progress callbacks arrive on a thread other than the UI thread, so the view change
            // is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    soundButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
            });
        }

        @Override
        public void onError(String utteranceId) {

        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader is created for id 0 only; restartLoader(0, ...) after a mark, a bookmark or a
        // closed search comes back here and reads the same book and chapter again.
        Uri allVersesUri = BibleData.versesUri;
        // The chapter goes in the selection argument and the book in the sort-order argument. The
        // provider behind BibleData.versesUri must read them in those positions.
        return new CursorLoader(this, allVersesUri, null, String.valueOf(chapter), null, String.valueOf(book));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The white overlay with the spinner covers the whole content until the first result
        // arrives; swapCursor leaves the old cursor open, because the loader owns and closes the
        // cursors it delivers.
        loadingLayout.setVisibility(View.INVISIBLE);
        verseAdapter.swapCursor(data);
    }



    /**
     * Reads one verse aloud, first announcing "book chapter number", then a one-second pause, then
     * the verse text. A second tap while the engine is speaking stops it instead. Nothing is
     * queued until the engine has finished initialising or while a search is active. The muted
     * check only shows a snackbar and does not stop the speech.
     */
    public void speakVerse(String verse, String number) {
        if (BibleUtils.isMuted(appContext)) {BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");}
        if (ttsReady && !searching) {
            HashMap<String, String> params = new HashMap<>();
            // A fixed utterance ID is attached so the progress listener's onDone fires for the
            // verse utterance.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
            if (tts.isSpeaking()) {
                tts.stop();
                soundButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else {
                // QUEUE_ADD appends to whatever is already queued, so the reference, the pause and
                // the verse play in this order.
                tts.speak(bookName + " " + chapter + " " + number, TextToSpeech.QUEUE_ADD, null);
                tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
                tts.speak(verse, TextToSpeech.QUEUE_ADD, params);
                soundButton.setColorFilter(getResources().getColor(R.color.colorBlack));
                tts.speak(null, TextToSpeech.QUEUE_FLUSH, params);
            }
        }


    }

    /**
     * Reads a whole chapter aloud from the given cursor: the "book chapter" announcement, a
     * one-second pause, then each row's "texto" value followed by 800 ms of silence. It logs the
     * event first, even when the engine is not ready. Like speakVerse, a call while speaking only
     * stops the engine and resets the button colour.
     */
    public void speakVerses(Cursor cursor) {
        InterstitialAdManager.getInstance(this).trackEvent("Chapter", "TTS", bookName + " " + chapter);
        if (BibleUtils.isMuted(appContext)) {BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");}
        if (ttsReady && !searching) {
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
            if (tts.isSpeaking()) {
                tts.stop();
                soundButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else {
                soundButton.setColorFilter(getResources().getColor(R.color.colorBlack));
                tts.speak(bookName + " " + chapter, TextToSpeech.QUEUE_ADD, null);
                tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
                // With a null or closed cursor only the book and chapter announcement is queued.
                if (cursor != null && !cursor.isClosed()) {
                    // moveToFirst also resets the position, so the adapter's cursor is read from
                    // its first row whatever position the list left it at.
                    if (cursor.moveToFirst()) {
                        do {
                            String verse = cursor.getString(cursor.getColumnIndex("texto"));
                            tts.speak(verse, TextToSpeech.QUEUE_ADD, params);
                            tts.playSilence(800, TextToSpeech.QUEUE_ADD, null);
                        } while(cursor.moveToNext());
                    }
                    tts.speak(null, TextToSpeech.QUEUE_FLUSH, params);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so it no longer reads a cursor the loader is about to
        // close.
        verseAdapter.swapCursor(null);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to SearchView's default handling, which sends a search
        // intent using the searchable info set in onCreateOptionsMenu.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering runs through the FilterQueryProvider set in onCreate, and the flag blocks
        // speech until the search view collapses.
        searching = true;
        verseAdapter.getFilter().filter(newText);
        return true;
    }

    /**
     * Opens the neighbouring chapter by starting a new Verses activity; only "prev" and "next" are
     * handled, and any other string does nothing. Each branch stops speech, stores the chapter it
     * is about to open under "last" plus that book's name, and passes Book, Chap, ChapQuant and
     * BookName as extras. For example, chapter 3 of book 5 with "prev" opens chapter 2 of book 5,
     * and chapter 1 of book 5 opens the last chapter of book 4.
     */
    public void navigateChapter(String direction) {
        /* Navigate between chapters */
        switch (direction) {
            case ("prev"):
                if (tts.isSpeaking()) {tts.stop();}
                // chapter is unboxed for this comparison with the int literal, so the values are
                // compared.
                if (chapter != 1) {
                    // Change just chapter (same book)
                    SharedPreferences.Editor lastEditPrev = prefs.edit();
                    lastEditPrev.putString("last" + bookName, String.valueOf(chapter - 1));
                    lastEditPrev.apply();
                    Intent i = new Intent(Verses.this, Verses.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("Book", book);
                    i.putExtra("Chap", chapter - 1);
                    // Inside the same book the chapter count does not change, so it is passed on
                    // unchanged.
                    i.putExtra("ChapQuant", chapterCount);
                    i.putExtra("BookName", bookName);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } else {
                    // Change book && chapter
                    int newBook = book - 1; if (newBook == 0) {break;}
                    // Stored book names pass through BibleUtils.decryptRc4 with the text key
                    // before they are used as a preference key or a title.
                    String newBookName = BibleUtils.decryptRc4(database.getBookName(newBook), textKey);
                    // The previous book's chapter count is also its last chapter number, so it is
                    // sent as both Chap and ChapQuant and the new screen opens at the end of that
                    // book.
                    int newChapter = database.getChapterCount(newBook);
                    SharedPreferences.Editor lastEditPrev = prefs.edit();
                    lastEditPrev.putString("last" + newBookName, String.valueOf(newChapter));
                    lastEditPrev.apply();
                    Intent i = new Intent(Verses.this, Verses.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("Book", newBook);
                    i.putExtra("Chap", newChapter);
                    i.putExtra("ChapQuant", newChapter);
                    i.putExtra("BookName", newBookName);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
                break;

            case ("next"):
                if (tts.isSpeaking()) {tts.stop();}
                // equals compares the values; == between two Integer objects would compare
                // references.
                if (!chapter.equals(chapterCount)) {
                    // Change just chapter (same book)
                    SharedPreferences.Editor lastEditNext = prefs.edit();
                    lastEditNext.putString("last" + bookName, String.valueOf(chapter + 1));
                    lastEditNext.apply();
                    Intent i = new Intent(Verses.this, Verses.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("Book", book);
                    i.putExtra("Chap", chapter + 1);
                    i.putExtra("ChapQuant", chapterCount);
                    i.putExtra("BookName", bookName);
                    startActivity(i);
                } else {
                    // Change book && chapter
                    int newBook = book + 1;
                    // bookTotal comes from preferences with a default of 0, so if it was never
                    // stored no forward book change happens from a book's last chapter.
                    if (newBook <= bookTotal) {
                        String newBookName = BibleUtils.decryptRc4(database.getBookName(newBook), textKey);
                        int newChapter = database.getChapterCount(newBook);
                        SharedPreferences.Editor lastEditPrev = prefs.edit();
                        // Moving forward into a new book always starts at chapter 1, and that
                        // chapter is the one recorded for it.
                        lastEditPrev.putString("last" + newBookName, String.valueOf(1));
                        lastEditPrev.apply();
                        Intent i = new Intent(Verses.this, Verses.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("Book", newBook);
                        i.putExtra("Chap", 1);
                        i.putExtra("ChapQuant", newChapter);
                        i.putExtra("BookName", newBookName);
                        startActivity(i);
                    }
                }
                break;
        }

    }

    /**
     * Flips the stored "showComments" flag and recreates the activity, so onCreate reads the new
     * value and getView shows or hides the commentaries for every row.
     */
    public void toggleComments() {
        boolean setComments = true;
        if (showComments) {
            setComments = false;
            commentsButton.setColorFilter(getResources().getColor(R.color.colorBlack));
        }
        prefs.edit().putBoolean("showComments", setComments).apply();
        this.recreate();
    }

    /**
     * Flips the stored "showNotes" flag and recreates the activity, so the row notes and the
     * button tint are rebuilt from the new value.
     */
    public void toggleNotes() {
        boolean setNotes = true;
        if (showNotes) {
            setNotes = false;
            notesButton.setColorFilter(getResources().getColor(R.color.colorBlack));
        }
        prefs.edit().putBoolean("showNotes", setNotes).apply();
        this.recreate();
    }

    /**
     * A screen opened without a target verse goes to the Chapters list for this book; a screen
     * opened with a target verse just finishes and returns to the previous screen in the back
     * stack.
     */
    @Override
    public void onBackPressed() {
        // Back intent when hitting back button
        if (verseToScrollTo == 0) {
            Intent i = new Intent(Verses.this, Chapters.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("Book", book);
            i.putExtra("BookName", bookName);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            finish();
        }
    }

    /**
     * Handles the long-press menu for one verse row by reading the values that the adapter bound
     * into the row's text fields. Two share strings are built: shareFB, a quote with the
     * reference, and bookSharing, which holds the reference, the quoted verse, the app name and a
     * store link on separate lines. Each action logs an event, and mark and bookmark restart the
     * loader so the rows rebind.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        /* Menu actions */
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The cast relies on the row layout's root being a RelativeLayout.
        RelativeLayout targetView =  (RelativeLayout) info.targetView;
        TextView txtId = targetView.findViewById(R.id.ver_id);
        TextView txtNum = targetView.findViewById(R.id.ver_numero);
        TextView txtVer = targetView.findViewById(R.id.ver_texto);
        TextView txtMark = targetView.findViewById(R.id.ver_mark);
        TextView txtBis = targetView.findViewById(R.id.ver_bis);
        final String id = String.valueOf(txtId.getText());
        final String number = String.valueOf(txtNum.getText());
        final String verse = String.valueOf(txtVer.getText());
        // For example, book name B, chapter 3 and verse number 16 give "✝️ B 3:16 “text” 🙏".
        final String shareFB = "✝️ " + bookName + " " + chapter + ":" + number + " “" + verse + "” 🙏";
        final String bookSharing = bookName + " " + chapter + ":" + number + "\n" + "\"" + verse + "\"" + "\n" + getResources().getString(R.string.app_name) + "\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();
        switch (item.getItemId()) {
            case (R.id.copy):
                InterstitialAdManager.getInstance(this).trackEvent("Chapter", "Menu", "Copy");
                ClipboardManager clipboard;
                // This is the older android.text clipboard API, which stores plain text through
                // setText.
                clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(bookSharing);
                    BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;
            case (R.id.share):
                InterstitialAdManager.getInstance(this).trackEvent("Chapter", "Menu", "Share");
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                share.putExtra(Intent.EXTRA_TEXT, bookSharing);
                share.setType("text/plain");
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
                return true;
            case (R.id.face):
                InterstitialAdManager.getInstance(this).trackEvent("Chapter", "Menu", "Facebook");
                ShareLinkContent content = new ShareLinkContent.Builder().setQuote(shareFB).setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())).build();
                new ShareDialog(this).show(content);
                return true;
            case (R.id.whats):
                // The entry is offered only when the messaging app's package is installed, and a
                // missing activity is swallowed, so the tap then does nothing.
                if (BibleUtils.isPackageInstalled(Verses.this, "com.whatsapp")) {
                    try {
                        InterstitialAdManager.getInstance(this).trackEvent("Chapter", "Menu", "Whatspapp");
                        Intent whats = new Intent();
                        whats.setAction(Intent.ACTION_SEND);
                        whats.setPackage("com.whatsapp");
                        whats.putExtra(Intent.EXTRA_TEXT, bookSharing);
                        whats.setType("text/plain");
                        startActivity (whats);
                    } catch (ActivityNotFoundException ignored) {}
                }
                return true;
            case (R.id.note):
                InterstitialAdManager.getInstance(this).trackEvent("Chapter", "Menu", "Notes");
                // id is the row's "_id" column, parsed so the note dialog can attach the note to
                // that verse record.
                noteDialog.showNoteDialog(Verses.this, Integer.parseInt(id));
                return true;
            case R.id.mark:
                InterstitialAdManager.getInstance(this).trackEvent("Chapter", "Menu", "Mark");
                // toggleMark returns true when the verse ends up marked, which selects the
                // snackbar text and animates the background from normal to mark colour over 500
                // ms, or back again.
                if (database.toggleMark(id)) {
                    BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                    BibleUtils.animateBackground(getApplicationContext(), targetView, normalColor, markColor, 500);
                } else {
                    BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                    BibleUtils.animateBackground(getApplicationContext(), targetView, markColor, normalColor, 500);
                }
                // Restarting the loader re-queries the chapter so the "mark" column and the row
                // backgrounds agree with the database.
                getSupportLoaderManager().restartLoader(0, null, this);
                return true;
            case (R.id.listen):
                InterstitialAdManager.getInstance(this).trackEvent("Chapter", "Menu", "Listen");
                speakVerse(verse, number);
                return true;
            case (R.id.fav):
                InterstitialAdManager.getInstance(this).trackEvent("Chapter", "Menu", "Favorites");
                // toggleBookmark returns true when the bookmark was added, and false when it was
                // removed.
                if (database.toggleBookmark(id)) {
                    BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    BibleUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");

                }
                getSupportLoaderManager().restartLoader(0, null, this);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen in this order: layout, interstitial ad, toolbar, settings, optional banner
     * ad, intent extras, loading overlay and loader, database, list header, adapter, buttons and
     * listeners. The loader is started before the database is opened; the adapter's getView and
     * the navigation need the open database.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verses);
        appContext = getApplicationContext();
        ActionBar actionBar = getSupportActionBar();
        menuTop = findViewById(R.id.menuTop);
        adLayout = findViewById(R.id.adLayout);

        // Runs on every creation, including each chapter change and each recreate caused by the
        // comment and note toggles.
        BibleUtils.showInterstitialAd(this);
        
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // toolbarTitle is assigned only here, and later code in onCreate calls it, so this
            // layout needs a support action bar.
            final View v = LayoutInflater.from(this).inflate(R.layout.toolbar, null);
            toolbarTitle = v.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(v);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // Read saved preferences
        prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
        // The key used for decryptRc4 on book names, with "DEFAULT" when nothing was stored.
        textKey = prefs.getString("pazMundial", "DEFAULT");
        fontSize = prefs.getInt("fontSize", 0);
        // bookTotal is the highest book number; it greys out the next button and bounds forward
        // navigation.
        bookTotal = prefs.getInt("bookTotal", 0);
        // Comments and notes are shown unless the user turned them off.
        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        noBanner = prefs.getBoolean("noBanner", false);

        // Ads are requested only when online and not disabled. A Facebook native ad is tried
        // first, and the AdMob view is added and loaded only from that ad's onError callback.
        if (BibleUtils.isNetworkConnected(this)) {
            if (!noBanner) {
                adView = new NativeExpressAdView(this);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(getString(R.string.admob_native));
                final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                if (BibleUtils.isFacebookInstalled(appContext)) {
                    fbNativeAd = new NativeAd(this, getString(R.string.fb_native));
                    fbNativeAd.loadAd();
                    fbNativeAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded(Ad ad) {
                            if (fbNativeAd != null) {
                                // Releases any views registered for an earlier ad before the
                                // layout is inflated and registered again.
                                fbNativeAd.unregisterView();
                            }
                            // Setup the Native Ad View
                            LayoutInflater inflater = LayoutInflater.from(Verses.this);
                            // attachToRoot is false so the inflated view is returned as is and
                            // then added to adLayout explicitly.
                            fbAdView = (LinearLayout) inflater.inflate(R.layout.fb_native, adLayout, false);
                            adLayout.addView(fbAdView);
                            ImageView nativeAdIcon = fbAdView.findViewById(R.id.native_ad_icon);
                            TextView nativeAdTitle = fbAdView.findViewById(R.id.native_ad_title);
                            TextView nativeAdBody = fbAdView.findViewById(R.id.native_ad_body);
                            Button nativeAdCallToAction = fbAdView.findViewById(R.id.native_ad_call_to_action);
                            // Set the Text.
                            nativeAdTitle.setText(fbNativeAd.getAdTitle());
                            nativeAdBody.setText(fbNativeAd.getAdBody());
                            nativeAdCallToAction.setText(fbNativeAd.getAdCallToAction());
                            NativeAd.downloadAndDisplayImage(fbNativeAd.getAdIcon(), nativeAdIcon);
                            // Add adChoices icon
                            LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                            AdChoicesView adChoicesView = new AdChoicesView(Verses.this, fbNativeAd, true);
                            adChoicesContainer.addView(adChoicesView);
                            List<View> clickableViews = new ArrayList<>();
                            clickableViews.add(nativeAdIcon);
                            clickableViews.add(nativeAdTitle);
                            clickableViews.add(nativeAdBody);
                            clickableViews.add(nativeAdCallToAction);
                            // Only these four views start the ad's click action; the rest of the
                            // ad layout does not respond.
                            fbNativeAd.registerViewForInteraction(fbAdView, clickableViews);
                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {
                            InterstitialAdManager.getInstance(Verses.this).trackEvent("Facebook Ads", "Native", "Error: " + adError.getErrorMessage());
                            // The Facebook view is taken out and replaced by the AdMob native
                            // view, and the request built above is loaded.
                            adLayout.removeView(fbAdView);
                            adLayout.addView(adView);
                            adView.loadAd(adRequestBuilder.build());
                            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                                @Override
                                public void onAdClosed() {
                                    InterstitialAdManager.getInstance(Verses.this).trackEvent("Google Admob", "Native", "Closed");
                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    InterstitialAdManager.getInstance(Verses.this).trackEvent("Google Admob", "Native", "Error: " + errorCode);
                                }

                                @Override
                                public void onAdLeftApplication() {

                                }

                                @Override
                                public void onAdOpened() {

                                }

                                @Override
                                public void onAdLoaded() {
                                }

                            });
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            InterstitialAdManager.getInstance(Verses.this).trackEvent("Facebook Ads", "Native", "Click");
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }
                    });
                }
            }
        }

        // With banners disabled the footer is removed and the content drops the padding kept for
        // it.
        if (noBanner) {
            footer = findViewById(R.id.footer);
            footer.setVisibility(View.GONE);
            contentLayout = findViewById(R.id.contenido);
            contentLayout.setPadding(0, 0, 0, 0);
        }

        // The analytics tracker may not exist, so the screen name is set only when it does.
        if (InterstitialAdManager.getInstance(this).tracker != null) {
            InterstitialAdManager.getInstance(this).tracker.setScreenName("Verses");
        }

        // Set text views
        verseIdView = findViewById(R.id.ver_id);
        verseNumberView = findViewById(R.id.ver_numero);
        verseTextView = findViewById(R.id.ver_texto);
        // Resolved once so the context menu can compare a row's background with markColor and the
        // animations have fixed start and end colours.
        normalColor = getResources().getColor(R.color.colorWhite);
        blackColor = getResources().getColor(R.color.colorBlack);
        markColor = getResources().getColor(R.color.colorMark);
        softColor = getResources().getColor(R.color.colorSoft);

        // Retrieve passed parameters
        Bundle extras = getIntent().getExtras();
        // Everything that needs a book and chapter is built only when the launching intent carried
        // extras.
        if (extras != null) {
            book = extras.getInt("Book");
            chapter = extras.getInt("Chap");
            // A missing "Ver" extra reads as 0, which means the list is not scrolled and back goes
            // to the Chapters screen.
            verseToScrollTo = extras.getInt("Ver");
            chapterCount = extras.getInt("ChapQuant");
            bookName = extras.getString("BookName");
            lastSavedChapter = prefs.getString("last" + bookName, null);

            // Initialize the list
            verseList = findViewById(android.R.id.list);
            verseList.setTextFilterEnabled(true);

            // Show progress spinner
            loadingLayout = new RelativeLayout(this);
            loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            ProgressBar spinner = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            spinner.setIndeterminate(true);  // set progressbar indeterminate status
            // The list only toggles this spinner's visibility by the adapter's row count; the
            // spinner itself sits inside the overlay.
            verseList.setEmptyView(spinner);

            // The spinner box is 100 by 100 pixels, not dp, centred in the overlay.
            RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(100, 100);
            ll.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingLayout.addView(spinner, ll);
            ((ViewGroup) findViewById(android.R.id.content)).addView(loadingLayout);
            // Loader id 0 with this activity as callbacks; onCreateLoader reads book and chapter,
            // which are set above.
            getSupportLoaderManager().initLoader(0, null, this);

            // Initialize the database connection
            database = new BibleDatabase(this);
            try {
                database.open();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Set the Chapter name and number as Action Bar title
            toolbarTitle.setText(bookName + " " + chapter);
            // Subheadings, comments and notes are looked up by bookNumber, while the loader, the
            // search and the navigation use book.
            bookNumber = database.getBookNumber(book);

            // Show Chapter name on top and set its listener
            LinearLayout headerLayout = new LinearLayout(this);
            headerLayout.setOrientation(LinearLayout.VERTICAL);

            TextView titleHeader = new TextView(this);
            titleHeader.setText(bookName + " " + chapter);
            titleHeader.setTextSize(34);
            titleHeader.setTextColor(getResources().getColor(R.color.colorPrimary));
            titleHeader.setPadding(BibleUtils.dpToPx(this, 15), BibleUtils.dpToPx(this, 15), 0, BibleUtils.dpToPx(this, 15));
            titleHeader.setGravity(Gravity.START);

            // A fresh LinearLayout has no layout params, so the else branch builds them; a
            // ListView header needs AbsListView.LayoutParams, and other types are rejected when
            // the list lays out its children.
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) headerLayout.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = AbsListView.LayoutParams.MATCH_PARENT;
                layoutParams.height = AbsListView.LayoutParams.WRAP_CONTENT;
            } else {
                layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            }

            headerLayout.setPadding(0, BibleUtils.dpToPx(this, 10), 0, 0);
            headerLayout.setLayoutParams(layoutParams);
            headerLayout.addView(titleHeader);
            // The header is not selectable and takes list position 0, so verse rows start at
            // position 1.
            verseList.addHeaderView(headerLayout, null, false);
            // Tapping the big title opens the chapter picker for this book, as the toolbar title
            // does.
            titleHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chapterDialog.showChapterMenu(Verses.this, book, chapterCount, bookName);
                }
            });

            // Adapter pulling verses from the database
            verseAdapter = new CursorListAdapter(this, R.layout.list_verses, null, columnNames, viewIds) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final View v = super.getView(position, convertView, parent);
                    final TextView verId = v.findViewById(R.id.ver_id);
                    final TextView verse = v.findViewById(R.id.ver_texto);
                    final TextView verseNumber = v.findViewById(R.id.ver_numero);
                    TextView markField = v.findViewById(R.id.ver_mark);
                    TextView bisField = v.findViewById(R.id.ver_bis);
                    final TextView comment = v.findViewById(R.id.ver_com);
                    final TextView note = v.findViewById(R.id.ver_nota);
                    TextView headers = v.findViewById(R.id.ver_head);
                    ImageView menu = v.findViewById(R.id.ver_menu);
                    ImageView shareButton = v.findViewById(R.id.share_fb);
                    String text = String.valueOf(verse.getText());
                    // The bound text holds HTML and is rendered here, while text keeps the raw
                    // string that goes into shareFB.
                    verse.setText(Html.fromHtml(text));
                    menu.setColorFilter(getResources().getColor(R.color.colorPrimary));
                    shareButton.setColorFilter(getResources().getColor(R.color.colorFB));
                    // A value of "1" in the "mark" or "bis" column means the flag is set; anything
                    // else counts as unset.
                    final String isMarked = String.valueOf(markField.getText());
                    final String isBis = String.valueOf(bisField.getText());
                    // Both the verse number and the row id must be numeric, as they are used as
                    // integers for the lookups and the note dialog.
                    final int verseNumberInt = Integer.valueOf(verseNumber.getText().toString());
                    final int verIdInt = Integer.valueOf(verId.getText().toString());
                    final String shareFB = "✝️ " + bookName + " " + chapter + ":" + verseNumberInt + " “" + text + "” 🙏";
                    // Get subheadings
                    if (getResources().getString(R.string.headers).equals("1")) {
                        String subHeading = database.getSubheading(bookNumber, chapter, verseNumberInt);
                        if (subHeading != null) {
                            headers.setVisibility(View.VISIBLE);
                            headers.setText(subHeading);
                        } else {headers.setVisibility(View.GONE);}
                    } else {headers.setVisibility(View.GONE);}
                    // Get commentaries
                    if (getResources().getString(R.string.commentaries).equals("1")) {
                        // The movement method makes the links inside the rendered commentary
                        // respond to taps.
                        comment.setMovementMethod(BibleLinkMovementMethod.getInstance(appContext));
                        String verseComment = database.getComment(bookNumber, chapter, verseNumberInt);
                        // A commentary that exists is still hidden when the user turned
                        // commentaries off.
                        if (verseComment != null && showComments) {
                            comment.setVisibility(View.VISIBLE);
                            comment.setText(Html.fromHtml(verseComment));
                        } else {
                            comment.setVisibility(View.GONE);
                        }
                    } else {comment.setVisibility(View.GONE);}
                    // Set note
                    if (getResources().getString(R.string.notary).equals("1")) {
                        String noteText = database.getNoteText(bookNumber, chapter, verseNumberInt);
                        if (noteText != null && showNotes) {
                            note.setVisibility(View.VISIBLE);
                            // Only the note is shown, without the date saved with it.
                            String noteFirst = BibleUtils.splitNote(noteText)[0];
                            note.setText(noteFirst);
                        } else {
                            note.setVisibility(View.GONE);
                        }
                    } else {note.setVisibility(View.GONE);}
                    // Set highlighted background if needed
                    if (isMarked.equals("1")) {
                        v.setBackgroundColor(markColor);
                    } else {
                        v.setBackgroundColor(normalColor);
                    }
                    // Set italic if needed
                    if (isBis.equals("1")) {
                        verse.setTypeface(null, Typeface.ITALIC);
                    } else {
                        verse.setTypeface(null, Typeface.NORMAL);
                    }
                    // Save default text sizes
                    baseTextSize = verse.getTextSize() / (Verses.this.getResources().getDisplayMetrics().scaledDensity);
                    numberTextSize = verseNumber.getTextSize() / (Verses.this.getResources().getDisplayMetrics().scaledDensity);
                    if (fontSize > 0) {
                        // The number stays 2 sp larger than the verse, so fontSize 18 gives a
                        // number of 20 and a verse of 18.
                        verseNumber.setTextSize(fontSize + 2);
                        verse.setTextSize(fontSize);
                    }
                    // Listeners are set again on every bind so a recycled row acts on the verse it
                    // now shows.
                    note.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            noteDialog.showNoteDialog(Verses.this, verIdInt);
                        }
                    });
                    menu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the same menu as a long press, through onCreateContextMenu and
                            // onContextItemSelected.
                            openContextMenu(view);
                        }
                    });
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            InterstitialAdManager.getInstance(Verses.this).trackEvent("Verse", "Menu", "Facebook");
                            ShareLinkContent content = new ShareLinkContent.Builder().setQuote(shareFB).setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())).build();
                            new ShareDialog(Verses.this).show(content);
                        }
                    });
                    return v;
                }
            };


            verseList.setAdapter(verseAdapter);
            if (verseToScrollTo != 0) {
                // Posted so the selection runs after the current layout pass instead of during
                // onCreate; with the header at position 0, Ver 5 selects position 5, the fifth
                // verse row when rows start at verse 1 in order.
                verseList.post(new Runnable() {
                    @Override
                    public void run() {
                        verseList.setSelection(verseToScrollTo);
                    }
                });
            }

            // Show navigation previous & next chapter buttons
            prevButton = findViewById(R.id.prev);
            nextButton = findViewById(R.id.next);
            // The buttons are greyed only at the first chapter of book 1 and at the last chapter
            // of book bookTotal; navigateChapter keeps its own bounds checks, and the grey is only
            // visual.
            if (book == 1 && chapter.equals(1)) {prevButton.setColorFilter(getResources().getColor(R.color.colorGray));} else {prevButton.setColorFilter(getResources().getColor(R.color.colorPrimary));}
            if (book == bookTotal && chapter.equals(chapterCount)) {nextButton.setColorFilter(getResources().getColor(R.color.colorGray));} else {nextButton.setColorFilter(getResources().getColor(R.color.colorPrimary));}

            // Prev/Next button listeners
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateChapter("prev");
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateChapter("next");
                }
            });

            // Set sound button
            soundButton = findViewById(R.id.sound);
            soundButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
            soundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the adapter's current cursor, so this is the same result set the list
                    // is showing.
                    speakVerses(verseAdapter.getCursor());
                }
            });

            // Set comments button
            commentsButton = findViewById(R.id.comments);
            // A "0" resource hides the button completely, and the toggle is then unreachable from
            // here.
            if (getResources().getString(R.string.commentaries).equals("0")) {
                commentsButton.setVisibility(View.GONE);
            } else {
                if (showComments) {commentsButton.setColorFilter(getResources().getColor(R.color.colorPrimary));} else {commentsButton.setColorFilter(getResources().getColor(R.color.colorBlack));}
                commentsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleComments();
                    }
                });
            }

            // Set notes button
            notesButton = findViewById(R.id.notes);
            if (getResources().getString(R.string.notary).equals("0")) {
                notesButton.setVisibility(View.GONE);
            } else {
                if (showNotes) {notesButton.setColorFilter(getResources().getColor(R.color.colorPrimary));} else {notesButton.setColorFilter(getResources().getColor(R.color.colorBlack));}
                notesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleNotes();
                    }
                });
            }

            // Set text size button
            textSizeButton = findViewById(R.id.text);
            textSizeButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
            textSizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InterstitialAdManager.getInstance(Verses.this).trackEvent("Chapter", "Click", "Font");
                    fontSizeDialog.showFontDialog(Verses.this, book, chapter, chapterCount, bookName);
                }
            });

            // Register long click for context menu
            registerForContextMenu(verseList);

            // Listeners
            verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View v, final int position, long id) {
                    // The animation runs on the inner ver_holder layout, not on the whole row
                    // view.
                    RelativeLayout thisVerse = v.findViewById(R.id.ver_holder);
                    TextView verId = thisVerse.findViewById(R.id.ver_id);
                    String id_ver = String.valueOf(verId.getText());
                    boolean mark = database.toggleMark(id_ver);
                    if (mark) {
                        BibleUtils.animateBackground(getApplicationContext(), thisVerse, normalColor, markColor, 300);
                    } else {
                        BibleUtils.animateBackground(getApplicationContext(), thisVerse, markColor, normalColor, 300);
                    }
                    v.setSelected(true);
                    getSupportLoaderManager().restartLoader(0, null, Verses.this);
                }
            });
        }

        // Search view
        verseAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if (constraint == null || constraint.length() == 0) {

                    return verseAdapter.getCursor();
                } else if (constraint.length() > 1){
                    return database.searchVerses(book, chapter, constraint.toString());
                } else {
                    return database.getVerses(book, chapter);
                }
            }
        });
        // Tapping the toolbar title opens the same chapter picker as the list header.
        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chapterDialog.showChapterMenu(Verses.this, book, chapterCount, bookName);
            }
        });

        // Swiping right opens the previous chapter and left the next; swiping up hides the top
        // menu bar and swiping down shows it again.
        verseList.setOnTouchListener(new SwipeTouchListener(Verses.this) {
             @Override
             public void onSwipeRight() {
                 navigateChapter("prev");
             }
             @Override
             public void onSwipeLeft() {
                 navigateChapter("next");
             }
            @Override
            public void onSwipeUp() {
                // Hide top menu
                menuTop.setVisibility(View.GONE);
            }
            @Override
            public void onSwipeDown() {
                // Show top menu
                menuTop.setVisibility(View.VISIBLE);
            }
         });

    }

    // Longtap menu actions
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu from the row under the press: the note entry is hidden when
        // notes are disabled, the messaging entry follows whether that app is installed, and the
        // bookmark and mark titles switch to their remove wording when the verse already has them.
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.verses_menu, menu);
        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem note = menu.findItem(R.id.note);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        RelativeLayout targetView =  (RelativeLayout) info.targetView;
        TextView txtId = targetView.findViewById(R.id.ver_id);
        String id = String.valueOf(txtId.getText());
        // Hide note if notes are disabled
        if (getResources().getString(R.string.notary).equals("0")) {
            note.setVisible(false);
        }
        // Show Whatsapp only if installed
        if (BibleUtils.isPackageInstalled(Verses.this, "com.whatsapp")) {
            whats.setVisible(true);
        } else {
            whats.setVisible(false);
        }
        // The bookmark state comes from the database by the row's "_id".
        if (database.isBookmarked(id)) {
            //Remove
            fav.setTitle(getResources().getText(R.string.fav_del));
        }
        // The mark state is read from the row's background, not from the database, which relies on
        // getView having set a plain colour background equal to markColor for marked rows.
        ColorDrawable verseColor = (ColorDrawable) targetView.getBackground();
        if (verseColor.getColor() == getResources().getColor(R.color.colorMark)) {
            mark.setTitle(getResources().getText(R.string.mark_del));
        } else {
            mark.setTitle(getResources().getText(R.string.mark));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu resources are inflated into the same menu, so ids from either can be looked up
        // below.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);
        inflater.inflate(R.menu.verse_menu, menu);

        // Search action button
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchMenuItem.getActionView();
        // The hint names the current book and chapter, matching the filter's range.
        String search_hint = getResources().getString(R.string.search_verse) + " " + bookName + " " + chapter + "...";
        searchView.setQueryHint(search_hint);
        // Without a SearchManager the view gets no searchable info and no text listener, so typing
        // does not filter.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }

        MenuItem notesItem = menu.findItem(R.id.notes);
        MenuItem commentsItem = menu.findItem(R.id.comen);
        MenuItem noteItem = menu.findItem(R.id.note);
        // The titles switch to their "hide" wording while the matching content is shown.
        if (showComments) {
            commentsItem.setTitle(getResources().getString(R.string.menu_hide_com));
        }
        if (showNotes) {
            noteItem.setTitle(getResources().getString(R.string.menu_hide_note));
        }

        if (getResources().getString(R.string.notary).equals("0")) {notesItem.setVisible(false);}
        // The R.id.note entry is always hidden in the top menu; notes stay reachable through the
        // notes item unless the notes resource is "0".
        noteItem.setVisible(false);

        // Expanding the search blocks speech and greys the sound button; collapsing clears the
        // flag and restarts the loader so the full chapter replaces any filtered cursor.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Search view expanded
                InterstitialAdManager.getInstance(Verses.this).trackEvent("Chapter", "Click", "Search");
                searching = true;
                soundButton.setColorFilter(getResources().getColor(R.color.colorGray));
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Search view collapsed
                searching = false;
                soundButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
                getSupportLoaderManager().restartLoader(0, null, Verses.this);
                return true;
            }
        });

        return true;
    }

    /**
     * Releases what this instance holds: the speech engine, the AdMob view and the database
     * connection, before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        // Stop text speech
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (adView != null) {
            adView.destroy();
        }
        if (database != null) {
            database.release();
        }
        super.onDestroy();
    }

    /**
     * Handled ids return true after acting, and unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case (R.id.init):
                InterstitialAdManager.getInstance(this).trackEvent("Chapter", "Top Menu", "Home");
                Intent i = new Intent(Verses.this, MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity forward and finishes the activities
                // above it.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
            case (R.id.chapters):
                InterstitialAdManager.getInstance(this).trackEvent("Chapter", "Top Menu", "Chap modal");
                chapterDialog.showChapterMenu(Verses.this, book, chapterCount, bookName);
                break;
            case (R.id.comen):
                InterstitialAdManager.getInstance(this).trackEvent("Chapter", "Top Menu", "Show comments");
                toggleComments();
                break;
            case (R.id.note):
                InterstitialAdManager.getInstance(this).trackEvent("Chapter", "Top Menu", "Show notes");
                toggleNotes();
                break;
            case (R.id.listen):
                InterstitialAdManager.getInstance(this).trackEvent("Chapter", "Top Menu", "Listen");
                speakVerses(verseAdapter.getCursor());
                break;
            case (R.id.favorites):
                InterstitialAdManager.getInstance(this).trackEvent("Chapter", "Top Menu", "Favorites");
                Intent favorites = new Intent(Verses.this, Favorites.class);
                favorites.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(favorites);
                break;
            case (R.id.notes):
                InterstitialAdManager.getInstance(this).trackEvent("Chapter", "Top Menu", "Notes");
                Intent notes = new Intent(Verses.this, Notes.class);
                notes.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(notes);
                break;
            case (R.id.menu_settings):
                InterstitialAdManager.getInstance(this).trackEvent("Chapter", "Top Menu", "Settings");
                Intent settings = new Intent(Verses.this, Settings.class);
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settings);
                break;
            case (R.id.text_size):
                InterstitialAdManager.getInstance(this).trackEvent("Chapter", "Top Menu", "Text size");
                fontSizeDialog.showFontDialog(Verses.this, book, chapter, chapterCount, bookName);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The ad view is paused while the activity is in the background and resumed in onResume.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Speech settings are read again on every resume, so changes made in Settings take effect when
     * the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(Verses.this);
        ttsLanguage = defaultPrefs.getString("pref_audio_lang", getString(R.string.tts_lang));
        speechRate = defaultPrefs.getInt("pref_audio_speed", 0);
        speechPitch = defaultPrefs.getInt("pref_audio_voice", 0);
        // Stored values are tenths: 15 gives a rate of 1.5 and 8 gives a pitch of 0.8; 0 means
        // unset and falls back to a rate of 1.1 and a pitch of 0.8.
        if (speechRate == 0.0) { speechRate = 1.1; } else { speechRate = (float) speechRate / 10;}
        if (speechPitch == 0.0) { speechPitch = 0.8; } else { speechPitch = (float) speechPitch / 10;}

        // TTS: the engine made on the previous resume is shut down before a new one is bound.
        if (tts != null) {
            tts.shutdown();
        }
        // Binds to the engine with the package name given, and initialisation finishes
        // asynchronously in onInit, which applies language, pitch and rate only on success.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    ttsReady = true;
                    tts.setLanguage(new Locale(ttsLanguage));
                    tts.setPitch((float) speechPitch);
                    tts.setSpeechRate((float) speechRate);
                }
            }
        }, "com.google.android.tts");
        // The progress listener is attached at once so utterances queued after initialisation
        // report their end to it.
        tts.setOnUtteranceProgressListener(new SpeechProgressListener());
    }
}
