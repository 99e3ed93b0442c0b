/*
 * Shows a dialog for one verse, given by its versiculos _id, with its book name, chapter, number
 * and decoded text, and an editor prefilled with any saved note and its date. On OK a non-blank
 * note is saved against the verse's book number, chapter and verse, and the Verses screen is
 * started at that verse; a blank note saves nothing. Unlike FontSizeDialog, the connection and
 * verse cursor stay open while the dialog is shown, because the OK listener still uses them.
 */
package telugu.baibil;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.sql.SQLException;

public class NoteDialog {
    SharedPreferences preferences;
    private BibleDatabase database;
    private Button ok;
    private Button cancel;
    private TextView text;
    private TextView number;
    private TextView chap;
    private TextView book;
    private TextView date;
    private EditText note;
    private String textKey;

    /**
     * The cursor from getVerseById must have a row for verId, since its columns are read without a
     * check.
     */
    public void showNoteDialog(final Context context, int verId) {
        try {
            database = new BibleDatabase(context);
            database.open();
            final Cursor verseCursor = database.getVerseById(verId);

            preferences = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
            textKey = preferences.getString("pazMundial", "DEFAULT");


            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);

            LayoutInflater inflater = LayoutInflater.from(context);
            ScrollView layout = (ScrollView) inflater.inflate(R.layout.notes_popup, null);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            layout.setMinimumHeight((int) (4000 / metrics.scaledDensity));

            final String verse = verseCursor.getString(verseCursor.getColumnIndex("numero"));
            // libro holds the libros _id that getBookName and getBookNumber take, while notes are
            // stored under the book number.
            final int bookId = Integer.parseInt(verseCursor.getString(verseCursor.getColumnIndex("libro")));
            final String chapter = verseCursor.getString(verseCursor.getColumnIndex("capitulo"));
            // Book names are stored encoded, so they are decoded with the same key as the verse
            // text.
            final String bookName = BibleUtils.decryptRc4(database.getBookName(bookId), textKey);
            final int bookNumber = database.getBookNumber(bookId);
            String verseText = verseCursor.getString(verseCursor.getColumnIndex("texto"));

            String dec = BibleUtils.decryptRc4(verseText, textKey);
            // A null result means the verse has no note and selects the else branch below.
            final String noteText = database.getNoteText(bookNumber, Integer.parseInt(chapter), Integer.parseInt(verse));

            text = layout.findViewById(R.id.ver_texto);
            number = layout.findViewById(R.id.ver_num);
            chap = layout.findViewById(R.id.ver_chap);
            book = layout.findViewById(R.id.ver_book);
            note = layout.findViewById(R.id.ver_nota);
            date = layout.findViewById(R.id.note_date);

            ok = layout.findViewById(R.id.ok);
            cancel = layout.findViewById(R.id.cancel);

            book.setText(bookName);
            chap.setText(chapter + ":");
            number.setText(verse);
            text.setText(dec);

            if (noteText != null) {
                // parts[1] is the date saved with the note.
                String[] parts = BibleUtils.splitNote(noteText);
                note.setText(parts[0]);
                date.setText("(" + BibleUtils.formatDate(parts[1]) + ")");
            } else {
                date.setVisibility(View.GONE);
            }

            dialog.setContentView(layout);
            dialog.show();

            ok.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Trimming makes a note of only spaces count as blank, so nothing is saved for
                    // it.
                    String noteText = note.getText().toString().trim();

                    if (!noteText.equals("")) {
                        // saveNote replaces an existing note for the verse or inserts a new one.
                        database.saveNote(bookNumber, Integer.parseInt(chapter), Integer.parseInt(verse), noteText);

                        Intent i;
                        i = new Intent(context, Verses.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("Book", bookId);
                        i.putExtra("Chap", Integer.parseInt(chapter));
                        // The chapter count is looked up by libros _id, matching the Book extra.
                        i.putExtra("ChapQuant", database.getChapterCount(bookId));
                        i.putExtra("BookName", bookName);
                        i.putExtra("Ver", Integer.parseInt(verse));
                        context.startActivity(i);
                    }
                    dialog.dismiss();
                    // Cursor and connection are released here on OK, and by the cancel listener
                    // below on Cancel, back or a touch outside.
                    verseCursor.close();
                    database.release();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // cancel, unlike dismiss, fires the cancel listener below, which releases the
                    // cursor and connection.
                    dialog.cancel();
                }
            });

            // The OK path calls dismiss, which does not fire this listener, so each path releases
            // only once.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface d) {
                    verseCursor.close();
                    database.release();
                }
            });

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
