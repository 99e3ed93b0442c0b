/*
 * Turns taps on links inside a TextView into navigation to a verse screen. getInstance hands out
 * one shared instance and records the context used for preferences, the database and starting
 * activities, so it must be called before any touch arrives. On each touch the stored key and a
 * fresh database handle are loaded. Only a lifted finger over a URLSpan whose URL starts with "B"
 * is handled here: the book is resolved, saved as the last read position, and Verses is started.
 * Every other event is passed on to LinkMovementMethod.
 */
package telugu.baibil;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import java.sql.SQLException;

public class BibleLinkMovementMethod extends LinkMovementMethod
{
    /**
     * The instance and appContext are both static, so every widget using this method shares the
     * context passed to the most recent getInstance call.
     */
    private static BibleLinkMovementMethod instance = new BibleLinkMovementMethod();
    private static Context appContext;
    BibleDatabase dbHelper;
    SharedPreferences preferences;

    /**
     * Key read from preferences under "pazMundial" and passed to BibleUtils.decryptRc4 to turn
     * stored book names into readable text.
     */
    String textKey;
    
    public static MovementMethod getInstance( Context context  )
    {
        appContext = context;
        
        return instance;
    }
    
    @Override
    public boolean onTouchEvent(final TextView widget,
	                                final Spannable buffer,
	                                MotionEvent event)
    {
        // The preferences and database are reopened on every touch event, including moves and
        // downs that have no link, and the database is released again before returning.
        preferences = appContext.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        textKey = preferences.getString("pazMundial", "DEFAULT");

        dbHelper = new BibleDatabase(appContext);

        try {
            dbHelper.open();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Moves the touch point from view coordinates into layout coordinates: padding is
            // removed and the scroll offset added, so scrolled text maps to the right character.
            // Example: a touch at y=120 with top padding 20 and scrollY 300 gives layout y 400.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Finds the spans that cover the single character offset; if several overlap, only the
            // first is used.
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            if (link.length != 0) {
                String stringUrl = link[0].getURL();

                // Internal links have the form "B:<book> <chapter>:<verse>[-<verse>]"
                if (stringUrl.startsWith("B")) {
                    // Trace for "B:5 3:16-18": splitLink is ["B:5", "3:16-18"], books[1] is "5",
                    // chapter is 3 and verse is 16, so the end of a range is dropped. A URL
                    // without the space or the colon throws here.
                    String[] splitLink = stringUrl.split(" ");
                    String[] books = splitLink[0].split(":");
                    String[] verses =  splitLink[1].split(":");

                    int chapter = Integer.parseInt(verses[0]);
                    int verse = Integer.parseInt(verses[1].split("-")[0]);

                    // The book number from the link is looked up to get both the name and the id;
                    // the id, not the number from the link, is what gets stored and sent.
                    String bookName = BibleUtils.decryptRc4(dbHelper.getBookNameByNumber(Integer.parseInt(books[1])), textKey);
                    int bookId = dbHelper.getBookId(Integer.parseInt(books[1]));
                    int totalChapters = dbHelper.getChapterCount(bookId);

                    SharedPreferences.Editor editor = preferences.edit();
                    // Uses the same preference keys that BookMenu and ChapterMenu use, so the
                    // chapter menu later highlights this chapter.
                    editor.putString("last" + bookName, String.valueOf(chapter));
                    editor.putInt("lastBook", bookId);
                    editor.apply();

                    Intent intent = new Intent(appContext, Verses.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapter);
                    intent.putExtra("Ver", verse);
                    intent.putExtra("ChapQuant", totalChapters);
                    intent.putExtra("BookName", bookName);

                    appContext.startActivity(intent);
                    // The handle is released before returning true. Returning true consumes the
                    // event, so LinkMovementMethod does not also act on the URL.
                    dbHelper.release();

                    return true;
                }
            }
        }
        dbHelper.release();

        // Other actions, taps off a link, and URLs not starting with "B" go to LinkMovementMethod,
        // which handles ordinary URL spans.
        return super.onTouchEvent(widget, buffer, event);
    }
}
