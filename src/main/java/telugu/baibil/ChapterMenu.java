/*
 * Shows a dialog with a grid of one book's chapters, highlights the chapter last read, and opens
 * Verses for the chapter tapped. The last chapter is read from the preference key "last" plus the
 * book name, the same key BibleLinkMovementMethod writes. A tap rewrites that key and then starts
 * Verses with the book, chapter, chapter count and name. The cursor goes to the adapter, the
 * database is released, and the cursor is closed when the dialog is dismissed.
 */
package telugu.baibil;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.SQLException;

public class ChapterMenu {
    private BibleDatabase dbHelper;
    private Cursor chapterCursor;
    private GridView chapterGrid;
    private CursorListAdapter chapterAdapter;
    private TextView selectedChapterView;
    private String lastChapter;
    private SharedPreferences preferences;

    /**
     * quant is only forwarded as "ChapQuant". bookName serves both as part of the preference key
     * and as an extra, so it must match the name other code uses for the same key.
     */
    public void showChapterMenu(final Context context, final int book, final int quant, final String bookName) {
        try {
            dbHelper = new BibleDatabase(context);
            dbHelper.open();

            chapterCursor = dbHelper.getChapters(book);
            preferences = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
            // Null when no chapter has been recorded for this book; then no cell is highlighted
            // and the grid is not scrolled.
            lastChapter = preferences.getString("last" + bookName, null);

            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);

            RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.chap_menu, null);
            // Same sizing as the book menu: a scaledDensity of 2.5 gives a minimum height of 1600
            // pixels.
            float heightDp = 4000 / context.getResources().getDisplayMetrics().scaledDensity;
            layout.setMinimumHeight((int) heightDp);
            dialog.setContentView(layout);

            // The single column "capitulo" is bound to capitulo_name.
            String[] chapters = new String[]{"capitulo"};
            int[] name = new int[]{R.id.capitulo_name};

            TextView title = layout.findViewById(R.id.gridHeader);
            title.setText(context.getResources().getString(R.string.chap_list));
            title.setTextSize(32);
            title.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            title.setGravity(Gravity.START);
            title.setBackgroundResource(R.drawable.border_bottom);
            title.setPadding(BibleUtils.dpToPx(context, 15), BibleUtils.dpToPx(context, 15), 0, BibleUtils.dpToPx(context, 15));

            chapterGrid = layout.findViewById(R.id.capitulosListing);

            chapterGrid.setAdapter(chapterAdapter = new CursorListAdapter(context, R.layout.list_chapters, null, chapters, name) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    TextView chap = view.findViewById(R.id.capitulo_name);
                    // Compares as text with lastChapter, so a cell showing "3" matches a stored
                    // "3".
                    String chapName = (String) chap.getText();

                    // Both branches set the background and the text colour because grid cells are
                    // recycled; without the else branch, a reused cell would keep the dark
                    // highlight.
                    if ((lastChapter != null) && (chapName.equals(lastChapter))) {
                        chap.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_text_dark));
                        chap.setTextColor(context.getResources().getColor(android.R.color.white));
                    } else {
                        chap.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_text));
                        chap.setTextColor(context.getResources().getColor(R.color.colorBlack));
                    }

                    return view;
                }
            });

            chapterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    selectedChapterView = view.findViewById(R.id.capitulo_name);
                    // The number is stored back as a string through String.valueOf, so it keeps
                    // matching the text comparison in getView.
                    Integer chapter = Integer.valueOf(selectedChapterView.getText().toString());
                    view.setSelected(true);

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("last" + bookName, String.valueOf(chapter));
                    editor.apply();

                    // Dismissing runs the listener that closes the cursor; everything the intent
                    // needs has already been read from the view or the parameters.
                    dialog.dismiss();

                    Intent intent = new Intent(context, Verses.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("Book", book);
                    intent.putExtra("Chap", chapter);
                    intent.putExtra("ChapQuant", quant);
                    intent.putExtra("BookName", bookName);
                    context.startActivity(intent);
                }
            });

            chapterAdapter.swapCursor(chapterCursor);
            dbHelper.release();

            // The rows are read from the cursor while the dialog shows; it is closed once the
            // dialog goes.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) {
                    chapterCursor.close();
                }
            });

            if (lastChapter != null) {
                chapterGrid.post(new Runnable() {
                    public void run() {
                        // Chapters start at 1 and grid positions at 0.
                        chapterGrid.setSelection(Integer.parseInt(lastChapter) - 1);
                    }
                });
            }

            dialog.show();
        } catch (SQLException ex) {
            // A failure to open the database is printed and no dialog appears.
            ex.printStackTrace();
        }
    }
}
