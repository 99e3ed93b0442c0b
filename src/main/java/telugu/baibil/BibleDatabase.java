/*
 * Wraps a prebuilt SQLite Bible database that initialize copies from the app's assets into the
 * databases directory when no openable file is found there. Callers bracket their work with open
 * and release, which share one read-write connection through a counter; every query and toggle
 * method uses that connection field directly, so it needs a prior open. Verse, subheading and
 * comment texts are stored encoded and are passed through BibleUtils.decryptRc4 with a key read
 * from the "BiblePreferences" preferences on each call. getVerses builds an in-memory cursor of
 * decoded rows, which searchVerses then filters and highlights, and notes are looked up by book
 * number, chapter and verse.
 */
package telugu.baibil;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * SQLiteOpenHelper is used here only for getWritableDatabase and close in prepareDatabase; the
 * schema and content come from the asset file, so onCreate and onUpgrade do nothing.
 */
public class BibleDatabase extends SQLiteOpenHelper {

    private final Context context;
    private SharedPreferences preferences;
    /**
     * Overwritten from preferences on every call of getVerses, getSubheading and getComment, so a
     * changed key takes effect on the next read.
     */
    private String textKey;
    /**
     * The shared connection opened by open and closed by release or close; it stays null until the
     * first open.
     */
    private SQLiteDatabase database;
    /**
     * Number of opens not yet matched by a release.
     */
    private AtomicInteger openCount = new AtomicInteger();


    public BibleDatabase(Context context) {
        // The file name must match the one used by open, isDatabaseReady and the asset copy;
        // version 1 is the same version isDatabaseReady stamps on an existing file.
        super(context, "bible.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads the current value with isMarked and writes the opposite one, returning true when the
     * verse is now marked; for example a stored "0" becomes "1" and true is returned. An _id with
     * no row reads as unmarked, so the update changes no rows but still returns true.
     */
    public boolean toggleMark(String idver) {
        boolean isNewEntry;
        ContentValues values = new ContentValues();

        if (!isMarked(idver)) {
            values.put("mark", "1");
            isNewEntry = true;
        } else {
            values.put("mark", "0");
            isNewEntry = false;
        }

        database.update(
                "versiculos",
                values,
                "_id = ?",
                new String[]{idver});
        return isNewEntry;
    }

    // opens the shared connection for the first user only
    public void open() throws SQLException {
        // The counter is shared by every caller of this instance; each open must be matched by
        // exactly one release or the connection is never closed.
        if(this.openCount.incrementAndGet() == 1)
            database = SQLiteDatabase.openDatabase(context.getDatabasePath("bible.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    // closes the shared connection once the last user has released it
    public void release() {
        // A release without a prior open drives the count below zero, after which the next open
        // no longer reopens the connection.
        if(this.openCount.decrementAndGet() == 0) {
            if(database != null)
                database.close();
        }
    }
    /**
     * Only a stored "1" gives true; "0", any other value, or no matching row leaves the default
     * false.
     */
    private boolean isMarked(String idver) {
        boolean marked = false;
        String[] columns = new String[]{"mark"};
        String selection = "_id = ?";
        String[] selectionArgs = {idver};
        Cursor markCursor = database.query("versiculos", columns, selection, selectionArgs, null, null, null);
        if (markCursor != null) {
            if (markCursor.moveToFirst()) {
                if (markCursor.getString(0).equals("0"))
                    marked = false;
                else if (markCursor.getString(0).equals("1"))
                    marked = true;
                markCursor.close();
            }
        }
        return marked;
    }

    /**
     * Same toggle as toggleMark, applied to the bis column through isBookmarked.
     */
    public boolean toggleBookmark(String idver) {

        boolean isNewEntry;
        ContentValues values = new ContentValues();

        if (!isBookmarked(idver)) {
            values.put("bis", "1");
            isNewEntry = true;
        } else {
            values.put("bis", "0");
            isNewEntry = false;
        }

        database.update(
                "versiculos",
                values,
                "_id = ?",
                new String[]{idver});
        return isNewEntry;
    }

    /**
     * Only a stored "1" in bis gives true; "0", any other value, or no matching row returns false.
     */
    public boolean isBookmarked(String idver) {
        boolean bookmarked = false;
        String[] columns = new String[]{"bis"};
        String selection = "_id = ?";
        String[] selectionArgs = {idver};
        Cursor bookmarkCursor = database.query("versiculos", columns, selection, selectionArgs, null, null, null);
        if (bookmarkCursor != null) {
            if (bookmarkCursor.moveToFirst()) {
                if (bookmarkCursor.getString(0).equals("0"))
                    bookmarked = false;
                else if (bookmarkCursor.getString(0).equals("1"))
                    bookmarked = true;
                bookmarkCursor.close();
            }
        }
        return bookmarked;
    }

    /**
     * Only a missing or unopenable file triggers the copy, so an existing file keeps the marks,
     * bookmarks and notes written into it.
     */
    private void prepareDatabase() {

        if (!isDatabaseReady()) {
            // Creating the helper's database first makes sure the databases directory exists
            // before the asset copy writes into it; it is closed before the file is overwritten.
            this.getWritableDatabase();
            this.close();
            copyDatabaseFromAssets();
        }
    }

    /**
     * Returns true when a regular file at the database path opens read-write; a missing path, a
     * directory, or an open that throws SQLiteException leaves checkDb null and gives false. On
     * success it also sets the default locale and stamps version 1 on the file.
     */
    private boolean isDatabaseReady() {
        SQLiteDatabase checkDb = null;

        try {
            String filePath = context.getDatabasePath("bible.db").getPath();
            File dbFile = new File(filePath);

            if (dbFile.exists() && !dbFile.isDirectory()) {
                // The first handle is closed before the second open replaces it, and the later
                // one is closed below.
                checkDb = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READWRITE);
                checkDb.close();
                checkDb = SQLiteDatabase.openOrCreateDatabase(filePath, null, null);
                checkDb.setLocale(Locale.getDefault());
                checkDb.setLockingEnabled(true);
                checkDb.setVersion(1);
            }
        } catch (SQLiteException e) {
            Log.e("SqlHelper", "database not found");
        }

        // checkDb still refers to the closed handle after this, so it stays non-null and the
        // return below reports that an open succeeded.
        if (checkDb != null)
            checkDb.close();

        return checkDb != null;
    }

    /**
     * Streams the asset in 1024-byte chunks over whatever file is at the database path; an
     * IOException is rethrown as an Error, which a catch of Exception in callers does not
     * intercept.
     */
    private void copyDatabaseFromAssets() {

        try {
            InputStream myInput = context.getAssets().open("bible.db");
            String myOutput = context.getDatabasePath("bible.db").getPath();
            OutputStream myOutputStream = new FileOutputStream(myOutput);

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the asset, which ends the loop.
            while ((length = myInput.read(buffer)) > 0) {
                myOutputStream.write(buffer, 0, length);
            }

            myOutputStream.flush();
            myOutputStream.close();
            myInput.close();
        } catch (IOException e) {
            throw new Error("Problem copying database from resource file.");
        }
    }

    /**
     * Must run before the first open, since open expects the file to exist and never copies it.
     */
    public void initialize() {
        prepareDatabase(); // copies the database from assets if it is not ready
    }

    /**
     * Closes the shared connection regardless of openCount, then the helper's own handle;
     * prepareDatabase calls this while the shared connection is usually still null.
     */
    @Override
    public synchronized void close() {
        if (database != null)
            database.close();
        super.close();
    }

    /**
     * Returns every libros row with _id and nombre, positioned on the first row; nombre comes back
     * as stored, and NoteDialog passes such names through decryptRc4. The caller must close the
     * cursor.
     */
    public Cursor getBooks() {

        String[] columns = new String[]{"_id", "nombre"};
        String selection = null;

        Cursor cursor = database.query("libros", columns, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Maps a book_number to the libros _id that the libro column of versiculos holds; returns 0
     * when no book matches.
     */
    public int getBookId(int book) {

        String sql = "SELECT _id FROM libros WHERE book_number = " + book;
        int res = 0;

        Cursor cur = database.rawQuery(sql, null);

        if (cur != null)
            if (cur.moveToFirst()) {
                res = cur.getInt(0);
                cur.close();
            }

        return res;
    }

    /**
     * Looks up by libros _id and returns the stored name, or null when no row matches.
     */
    public String getBookName(int book) {

        String sql = "SELECT nombre FROM libros WHERE _id = " + book;
        String res = null;

        Cursor cur = database.rawQuery(sql, null);

        if (cur != null)
            if (cur.moveToFirst()) {
                res = cur.getString(0);
                cur.close();
            }

        return res;
    }

    /**
     * Inverse of getBookId: maps a libros _id to its book_number, or 0 when none matches.
     */
    public int getBookNumber(int book) {

        String sql = "SELECT book_number FROM libros WHERE _id = " + book;
        int res = 0;

        Cursor cur = database.rawQuery(sql, null);

        if (cur != null)
            if (cur.moveToFirst()) {
                res = cur.getInt(0);
                cur.close();
            }

        return res;
    }

    /**
     * Looks up by book_number rather than _id; returns null when no book matches.
     */
    public String getBookNameByNumber(int book) {

        String sql = "SELECT nombre FROM libros WHERE book_number = " + book;
        String res = null;

        Cursor cur = database.rawQuery(sql, null);

        if (cur != null)
            if (cur.moveToFirst()) {
                res = cur.getString(0);
                cur.close();
            }

        return res;
    }

    /**
     * Returns all verses whose bis equals 1, positioned on the first row; texto is returned as
     * stored, not decoded as in getVerses.
     */
    public Cursor getBookmarkedVerses() {

        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selection = "bis = 1";

        Cursor cursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * booknum is a book_number and is turned into a libros _id through getBookId before matching
     * libro. When no verse matches, the returned cursor is empty and moveToFirst leaves it past
     * the end, which getNotes does not check.
     */
    public Cursor getVerse(int booknum, int chap, int ver) {

        Cursor verCursor;
        int book = getBookId(booknum);

        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selection = "libro = " + book + " AND capitulo = " + chap + " AND numero = " + ver;

        verCursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (verCursor != null)
            verCursor.moveToFirst();

        return verCursor;
    }

    /**
     * booknum here is a libros _id, matched directly against libro. Grouping by capitulo gives one
     * row per chapter, with _id taken from one of that chapter's verses.
     */
    public Cursor getChapters(Integer booknum) {

        Cursor chaCursor;

        String[] columns = new String[]{"_id", "capitulo"};
        String selection = "libro = " + booknum;

        chaCursor = database.query("versiculos", columns, selection, null, "capitulo", null, null, null);
        if (chaCursor != null) {
            chaCursor.moveToFirst();
        }

        return chaCursor;
    }

    /**
     * Counts distinct chapters of a libros _id; for verse rows in chapters 1, 1, 2 and 3 the
     * result is 3, and an unknown book gives 0.
     */
    public int getChapterCount(int booknum) {

        String sql = "SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + booknum;
        int res = 0;

        Cursor cur = database.rawQuery(sql, null);

        if (cur != null)
            if (cur.moveToFirst()) {
                res = cur.getInt(0);
                cur.close();
            }

        return res;
    }

    /**
     * Copies every verse of one chapter into a MatrixCursor with texto decoded and the other
     * columns read as ints. The result is not moved to its first row, and is empty when the book
     * or chapter has no verses.
     */
    public Cursor getVerses(Integer booknum, Integer chap) {

        Cursor original;
        preferences = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        textKey = preferences.getString("pazMundial", "DEFAULT");
        MatrixCursor verses;
        verses = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});

        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selection = "libro = " + booknum + " AND capitulo = " + chap;

        // booknum is matched directly against libro, so it is a libros _id as in getChapters.
        original = database.query("versiculos", columns, selection, null, null, null, null);

        if (original != null) {
            original.moveToFirst();

            while (!original.isAfterLast()) {

                String text = original.getString(original.getColumnIndex("texto"));
                String dec = BibleUtils.decryptRc4(text, textKey);

                int idverse = original.getInt(original.getColumnIndex("_id"));
                int verseNumber = original.getInt(original.getColumnIndex("numero"));
                int chapterNumber = original.getInt(original.getColumnIndex("capitulo"));
                int bookNumber = original.getInt(original.getColumnIndex("libro"));
                int bookmark = original.getInt(original.getColumnIndex("bis"));
                int mark = original.getInt(original.getColumnIndex("mark"));

                // The row order must follow the column order given to the MatrixCursor above.
                verses.addRow(new Object[]{idverse, verseNumber, chapterNumber, bookNumber, dec, bookmark, mark});

                original.moveToNext();
            }
            original.close();
        }

        return verses;
    }

    /**
     * Searches the decoded text from getVerses and keeps only verses where highlighting changed
     * the text, meaning at least one case-insensitive match was found. An empty letters string
     * matches at every position, so every verse is then kept.
     */
    public Cursor searchVerses(Integer booknum, Integer chap, String letters) {

        Cursor allVerses;
        MatrixCursor verses;
        String originalText;
        String replacedText;
        int idverse;
        int verseNumber;
        int chapterNumber;
        int bookNumber;
        int bookmark;
        int verCount = 0;
        int mark;
        int colorAccent = ContextCompat.getColor(context, R.color.colorPrimary);
        // Masking keeps the RGB bits and drops alpha; for example 0xFF3F51B5 gives 0x3F51B5 and
        // the string "3f51b5".
        String hexColor = Integer.toHexString(colorAccent & 0xffffff);
        verses = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});

        allVerses = getVerses(booknum, chap);
        if (allVerses != null) {
            allVerses.moveToFirst();
            while (!allVerses.isAfterLast()) {

                originalText = allVerses.getString(allVerses.getColumnIndex("texto"));
                // letters is matched literally, so characters like "." or "(" match only
                // themselves; matches are wrapped in a font tag in the primary colour.
                replacedText = originalText.replaceAll("(?i)" + Pattern.quote(letters), "<font color='#" + hexColor + "'>$0</font>");

                idverse = allVerses.getInt(allVerses.getColumnIndex("_id"));
                verseNumber = allVerses.getInt(allVerses.getColumnIndex("numero"));
                chapterNumber = allVerses.getInt(allVerses.getColumnIndex("capitulo"));
                bookNumber = allVerses.getInt(allVerses.getColumnIndex("libro"));
                bookmark = allVerses.getInt(allVerses.getColumnIndex("bis"));
                mark = allVerses.getInt(allVerses.getColumnIndex("mark"));

                if (!replacedText.equals(originalText)) {
                    verses.addRow(new Object[]{idverse, verseNumber, chapterNumber, bookNumber, replacedText, bookmark, mark});
                    verCount++;
                }
                allVerses.moveToNext();
            }
            // With no matches the cursor is returned closed, and callers must allow for that.
            if (verCount == 0)
                verses.close();
        }

        return verses;
    }

    /**
     * Returns the first row for a versiculos _id; unlike getVerse, the columns omit mark.
     */
    public Cursor getVerseById(int id) {

        Cursor verCursor;

        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis"};
        String selection = "_id = " + id;

        verCursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (verCursor != null)
            verCursor.moveToFirst();

        return verCursor;
    }

    /**
     * Matches libro 1, a libros _id, chapter 1 and verse 1; like getVerseById it omits mark.
     */
    public Cursor getFirstVerse() {
        Cursor verCursor;

        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis"};
        String selection = "libro = 1 AND capitulo = 1 AND numero = 1";

        verCursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (verCursor != null)
            verCursor.moveToFirst();

        return verCursor;
    }

    /**
     * Stamps the current local time as "yyyy-MM-dd HH:mm:ss", then updates the note getNoteId
     * finds or inserts a new one when it returns 0. This relies on no note having _id 0. booknum
     * is a book_number, not a libros _id.
     */
    public void saveNote(int booknum, int chapter, int verse, String note) {

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        int noteID = getNoteId(booknum, chapter, verse);
        ContentValues values = new ContentValues();
        values.put("book_number", booknum);
        values.put("chapter", chapter);
        values.put("verse", verse);
        values.put("text", note);
        values.put("date", sdf.format(date));

        if (noteID == 0)
            database.insert("notas", null, values);
        else
            database.update("notas", values, "_id = " + noteID, null);
    }

    /**
     * Returns the _id of the first note for that verse, or 0 when there is none.
     */
    public int getNoteId(int booknum, int chapter, int verse) {

        String sql = "SELECT _id FROM notas WHERE book_number = " + booknum + " AND chapter = " + chapter + " AND verse = " + verse;
        int res = 0;

        Cursor cur = database.rawQuery(sql, null);

        if (cur != null) {
            if (cur.moveToFirst()) {
                res = cur.getInt(0);
            }
            cur.close();
        }

        return res;
    }

    /**
     * Returns null when the verse has no note.
     */
    public String getNoteText(int booknum, int chapter, int verse) {

        String sql = "SELECT text,date FROM notas WHERE book_number = " + booknum + " AND chapter = " + chapter + " AND verse = " + verse;
        String res = null;

        Cursor cur = database.rawQuery(sql, null);

        if (cur != null) {
            if (cur.moveToFirst()) {
                // Text and date are joined with "|"; readers split on the last bar, since the
                // date holds none.
                res = cur.getString(0) + "|" + cur.getString(1);
            }
            cur.close();
        }

        return res;
    }

    /**
     * cabezales rows are keyed by book_number; the subheading is decoded with the current key, and
     * null means none exists.
     */
    public String getSubheading(int booknum, int chapter, int verse) {

        String sql = "SELECT subheading FROM cabezales WHERE book_number = " + booknum + " AND chapter = " + chapter + " AND verse = " + verse;
        String res = null;

        preferences = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        textKey = preferences.getString("pazMundial", "DEFAULT");
        Cursor cur = database.rawQuery(sql, null);

        if (cur != null) {
            if (cur.moveToFirst()) {
                res = BibleUtils.decryptRc4(cur.getString(0), textKey);
            }
            cur.close();
        }

        return res;
    }

    /**
     * Only the starting chapter and verse of a comment are matched, so a comment is found only
     * from its first verse.
     */
    public String getComment(int booknum, int chapter, int verse) {

        String sql = "SELECT text FROM comentarios WHERE book_number = " + booknum + " AND chapter_number_from = " + chapter + " AND verse_number_from = " + verse;
        String res = null;

        preferences = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        textKey = preferences.getString("pazMundial", "DEFAULT");
        Cursor cur = database.rawQuery(sql, null);

        if (cur != null) {
            if (cur.moveToFirst()) {
                res = BibleUtils.decryptRc4(cur.getString(0), textKey);
            }
            cur.close();
        }

        return res;
    }

    /**
     * Lists every note in _id order as a cursor whose first seven columns match getVerses,
     * followed by the note text and its date in parentheses. Each note's verse is looked up with
     * getVerse, which turns the stored book_number into a libros _id. texto is copied as stored,
     * not decoded.
     */
    public Cursor getNotes() {

        MatrixCursor notas;
        notas = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});
        String[] columns = new String[]{"_id", "book_number", "chapter", "verse", "text", "date"};

        Cursor all = database.query("notas", columns, null, null, null, null, "_id");
        if (all != null) {
            all.moveToFirst();

            while (!all.isAfterLast()) {
                int book = all.getInt(all.getColumnIndex("book_number"));
                int chap = all.getInt(all.getColumnIndex("chapter"));
                int verse = all.getInt(all.getColumnIndex("verse"));

                // getVerse has already moved this cursor to its first row, so it is read here
                // without a move.
                Cursor content = getVerse(book, chap, verse);

                int verseid = content.getInt(content.getColumnIndex("_id"));
                int vernum = content.getInt(content.getColumnIndex("numero"));
                int chapnum = content.getInt(content.getColumnIndex("capitulo"));
                int bookId = content.getInt(content.getColumnIndex("libro"));
                String verseText = content.getString(content.getColumnIndex("texto"));
                int bookmark = content.getInt(content.getColumnIndex("bis"));
                int mark = content.getInt(content.getColumnIndex("mark"));
                content.close();
                String date = all.getString(all.getColumnIndex("date"));
                date = "(" + BibleUtils.formatDate(date) + ")";

                notas.addRow(new Object[]{verseid, vernum, chapnum, bookId, verseText, bookmark, mark, all.getString(all.getColumnIndex("text")), date});
                all.moveToNext();
            }
            all.close();
        }

        return notas;
    }


}
