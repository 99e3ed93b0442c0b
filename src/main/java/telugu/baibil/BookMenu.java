/*
 * Builds and shows a dialog that lists books from the database, marks the current book, and opens
 * Chapters for the one tapped. showBookMenu fetches a book cursor and adds a header row. It then
 * sets up a CursorListAdapter whose getView decrypts each name with the stored key, and a click
 * handler that stores "lastBook" and starts Chapters. The adapter gets the cursor only after these
 * are set up, and the cursor is closed when the dialog is dismissed. The fields carry state from
 * showBookMenu to the listeners, so an instance only reflects its latest call.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.SQLException;

public class BookMenu {
    private BibleDatabase dbHelper;
    private Cursor bookCursor;
    private ListView bookListView;
    private CursorListAdapter bookAdapter;
    private TextView selectedBookNameView;
    private TextView selectedBookIdView;
    private String textKey;
    private SharedPreferences preferences;

    /**
     * Opens the database for each call and releases it once the cursor is handed to the adapter;
     * the dialog then reads book rows from that cursor until it is dismissed.
     */
    public void showBookMenu(final Context context, final int actualBook) {
        try {
            dbHelper = new BibleDatabase(context);
            dbHelper.open();

            bookCursor = dbHelper.getBooks();
            preferences = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
            textKey = preferences.getString("pazMundial", "DEFAULT");

            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);

            RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.book_menu, null);
            // 4000 divided by scaledDensity; for example, a density of 2.0 gives 2000, which
            // setMinimumHeight takes as pixels.
            float heightDp = 4000 / context.getResources().getDisplayMetrics().scaledDensity;
            layout.setMinimumHeight((int) heightDp);
            dialog.setContentView(layout);

            // Cursor columns map to views by position: "_id" goes into libro_id and "nombre" into
            // libro_name.
            String[] books = new String[]{"_id", "nombre"};
            int[] name = new int[]{R.id.libro_id, R.id.libro_name};

            TextView title = new TextView(context);
            title.setText(context.getResources().getString(R.string.book_list));
            title.setTextSize(32);
            title.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            title.setGravity(Gravity.START);
            title.setBackgroundResource(R.drawable.border_bottom);
            title.setPadding(BibleUtils.dpToPx(context, 15), BibleUtils.dpToPx(context, 15), 0, BibleUtils.dpToPx(context, 15));

            // A TextView made in code has no layout params yet, so lp is normally null and the
            // else branch creates them. A ListView header needs AbsListView.LayoutParams.
            AbsListView.LayoutParams lp = (AbsListView.LayoutParams) title.getLayoutParams();
            if (lp != null) {
                lp.width = AbsListView.LayoutParams.MATCH_PARENT;
                lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
            } else {
                lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            }

            title.setLayoutParams(lp);

            bookListView = layout.findViewById(R.id.librosListing);
            // The header cannot be selected (false) and takes list position 0, which shifts every
            // book row down by one.
            bookListView.addHeaderView(title, null, false);
            bookListView.setDivider(null);

            // The adapter starts with a null cursor; rows only appear after swapCursor below.
            bookListView.setAdapter(bookAdapter = new CursorListAdapter(context, R.layout.list_books, null, books, name) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    TextView book = view.findViewById(R.id.libro_id);
                    TextView bookName = view.findViewById(R.id.libro_name);
                    ImageView image = view.findViewById(R.id.book);

                    // The libro_id text must be numeric, or parseInt throws while the row is
                    // drawn.
                    int id = Integer.parseInt(book.getText().toString());
                    // Names are stored encrypted and decrypted with the key each time a row is
                    // drawn; the click listener later reads this decrypted text.
                    bookName.setText(BibleUtils.decryptRc4(bookName.getText().toString(), textKey));

                    if (id == actualBook) {
                        // Adds one because the header is at list position 0: adapter position 4
                        // checks list item 5.
                        bookListView.setItemChecked(position + 1, true);
                        image.setColorFilter(context.getResources().getColor(R.color.colorDarkGray));
                    } else {
                        image.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
                    }

                    return view;
                }
            });

            bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    selectedBookIdView = view.findViewById(R.id.libro_id);
                    // Reads the id and name from the row's views instead of the cursor; the name
                    // is already decrypted by getView.
                    Integer book = Integer.valueOf(selectedBookIdView.getText().toString());

                    selectedBookNameView = view.findViewById(R.id.libro_name);
                    String bookName = selectedBookNameView.getText().toString();

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("lastBook", book);
                    editor.apply();

                    view.setSelected(true);
                    dialog.dismiss();

                    Intent intent = new Intent(context, Chapters.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("Book", book);
                    intent.putExtra("BookName", bookName);
                    context.startActivity(intent);
                }
            });

            bookAdapter.swapCursor(bookCursor);
            dbHelper.release();

            // The rows are read from the cursor while the dialog shows; it is closed once the
            // dialog goes.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) {
                    bookCursor.close();
                }
            });

            bookListView.post(new Runnable() {
                public void run() {
                    // Posted so it runs after the list has laid out; actualBook is passed directly
                    // as a list position, where the header counts as position 0.
                    bookListView.setSelection(actualBook);
                }
            });

            dialog.show();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }
}
