/*
 * Runs a SQL query and fills this table with a bold header row of column names, then one clickable
 * row per result row. Tapping a row passes that row's cell strings to the SelectCallback. Each
 * load starts from an empty table and opens and closes its own DatabaseHelper.
 */
package app.db.orm;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/** Shows the column names and rows of a query; a tapped row is handed to the callback. */
public class OptionSelector extends TableLayout {

    public OptionSelector(Context context) {
        super(context);
    }

    public void load(String sql, final SelectCallback callback) {
        // Clears the previous load so that repeated calls don't stack rows.
        removeAllViews();
        DatabaseHelper db = new DatabaseHelper();
        Cursor cursor = db.query(sql);
        try {
            String[] columns = cursor.getColumnNames();
            addView(row(columns, true));
            while (cursor.moveToNext()) {
                // A fresh final array for each row, so each click listener captures its own row's
                // values rather than the last row's.
                final String[] values = new String[columns.length];
                for (int i = 0; i < columns.length; i++)
                    values[i] = cursor.getString(i);
                TableRow row = row(values, false);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onSelected(values);
                    }
                });
                addView(row);
            }
        } finally {
            // Closing inside finally releases the cursor and the database even when reading a row
            // or building a view throws.
            cursor.close();
            db.close();
        }
    }

    private TableRow row(String[] cells, boolean header) {
        TableRow row = new TableRow(getContext());
        for (String cell : cells) {
            TextView text = new TextView(getContext());
            text.setText(cell);
            if (header)
                text.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(text);
        }
        return row;
    }
}
