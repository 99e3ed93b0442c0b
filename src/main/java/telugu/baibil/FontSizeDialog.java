/*
 * Shows a dialog that previews the first verse of the Bible at a font size chosen with a seek bar,
 * and on OK saves that size and starts the Verses screen again at the given book and chapter. The
 * database is opened only to read and decode the preview verse and is released before the method
 * returns, while the dialog stays on screen. Seek bar changes are only staged in a
 * SharedPreferences editor and are written by apply in the OK listener, so Cancel or dismissing
 * keeps the stored size.
 */
package telugu.baibil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.sql.SQLException;

public class FontSizeDialog {

    SeekBar fontSeekBar;
    private String textKey;
    private BibleDatabase database;
    private Cursor verseCursor;
    private TextView numberView;
    private TextView textView;
    private TextView okButton;
    private TextView cancelButton;
    private SharedPreferences preferences;

    /**
     * context must be an Activity, since the OK listener casts it; book, chapter, chapterQuant and
     * bookName are passed on to Verses unchanged.
     */
    public void showFontDialog(final Context context, final int book, final int chapter, final int chapterQuant, final String bookName) {
        try {
            database = new BibleDatabase(context);
            database.open();
            verseCursor = database.getFirstVerse();
            preferences = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
            textKey = preferences.getString("pazMundial", "DEFAULT");

            final SharedPreferences.Editor editor = preferences.edit();

            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);

            LayoutInflater inflater = LayoutInflater.from(context);
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.font_menu, null);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // The division uses the float density, so a scaledDensity of 2.0 gives a minimum
            // height of 2000 px.
            layout.setMinimumHeight((int) (4000 / metrics.scaledDensity));

            numberView = layout.findViewById(R.id.ver_numero_font);
            textView = layout.findViewById(R.id.ver_texto_font);

            okButton = layout.findViewById(R.id.ok);
            cancelButton = layout.findViewById(R.id.cancel);

            // getFirstVerse has already moved to its first row, so this read needs that verse to
            // exist.
            String text = verseCursor.getString(verseCursor.getColumnIndex("texto"));
            String decText = BibleUtils.decryptRc4(text, textKey);

            textView.setText(decText);
            numberView.setText(verseCursor.getString(verseCursor.getColumnIndex("numero")));

            dialog.setContentView(layout);
            dialog.show();

            fontSeekBar = layout.findViewById(R.id.fontSeekBar);
            fontSeekBar.setOnSeekBarChangeListener(

                    new SeekBar.OnSeekBarChangeListener() {

                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            // Each seek bar step adds 4 sp to a 16 sp base: progress 0 gives 16
                            // and progress 3 gives 28, with the verse number 2 sp larger, 30.
                            editor.putInt("fontSize", progress * 4 + 16);
                            textView.setTextSize(progress * 4 + 16);
                            numberView.setTextSize(16 + (progress * 4) + 2);
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Writes the last staged size; if the seek bar was never moved there is
                    // nothing to write.
                    editor.apply();
                    dialog.dismiss();

                    Intent i;
                    i = new Intent(context, Verses.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("Book", book);
                    i.putExtra("Chap", chapter);
                    i.putExtra("ChapQuant", chapterQuant);
                    i.putExtra("BookName", bookName);
                    context.startActivity(i);
                    ((Activity) context).overridePendingTransition(0, 0);
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Safe to release here because none of the listeners touch the database.
            verseCursor.close();
            database.release();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
