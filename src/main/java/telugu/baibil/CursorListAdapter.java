package telugu.baibil;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * The adapter of every list and grid: binds the columns in "from" to the views in "to". The
 * loaders own the cursors, so the adapter never requeries on its own.
 */
public class CursorListAdapter extends SimpleCursorAdapter {

    public CursorListAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
        super(context, layout, cursor, from, to, 0);
    }
}
