/*
 * Serves read-only queries over content URIs under the telugu.baibil authority. The static matcher
 * maps each of five paths to a code, and query opens the BibleDatabase helper and calls the read
 * method for that code. Chapter and verse queries take their numeric inputs from the selection and
 * sortOrder strings, so callers must pass them there as decimal text. Insert, delete, update and
 * getType return null or zero without touching data.
 */
package telugu.baibil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.sql.SQLException;

public class BibleData extends ContentProvider
{
    /**
     * Codes 1 to 5 must match the case labels in query; an unregistered path matches NO_MATCH, no
     * case runs, and query returns a null cursor.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("telugu.baibil", "books", 1);
        uriMatcher.addURI("telugu.baibil", "chaps", 2);
        uriMatcher.addURI("telugu.baibil", "vers", 3);
        uriMatcher.addURI("telugu.baibil", "favs", 4);
        uriMatcher.addURI("telugu.baibil", "nots", 5);
    }

    public static final Uri booksUri = Uri.parse("content://telugu.baibil/books");
    public static final Uri chaptersUri = Uri.parse("content://telugu.baibil/chaps");
    public static final Uri versesUri = Uri.parse("content://telugu.baibil/vers");
    public static final Uri favoritesUri = Uri.parse("content://telugu.baibil/favs");
    public static final Uri notesUri = Uri.parse("content://telugu.baibil/nots");

    BibleDatabase dbHelper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        dbHelper = new BibleDatabase(context);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        int code = uriMatcher.match(uri);
        // open runs on every query; a SQLException is only printed and the query goes ahead.
        try {
            dbHelper.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        switch (code) {
            case 1 :
                cursor = dbHelper.getBooks();
                break;
            case 2 :
                // The book id arrives as sortOrder. For example, Chapters passes
                // String.valueOf(bookId), so "1" gives getChapters(1); a null or non-numeric
                // string makes Integer.valueOf throw NumberFormatException.
                cursor = dbHelper.getChapters(Integer.valueOf(sortOrder));
                break;
            case 3 :
                // sortOrder is parsed as the first argument and selection as the second, so both
                // must be numeric text.
                cursor = dbHelper.getVerses(Integer.valueOf(sortOrder), Integer.valueOf(selection));
                break;
            case 4 :
                cursor = dbHelper.getBookmarkedVerses();
                break;
            case 5 :
                cursor = dbHelper.getNotes();
                break;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
