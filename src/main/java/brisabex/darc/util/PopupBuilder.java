/*
 * Builds a dialog in code through chained calls. create makes the layout; addDetails appends bold
 * key lines, each followed by its value; then the title and the two buttons' labels and click
 * handlers are set. show and dismiss open and close it. The layout stacks the details above a row
 * that holds accept, then cancel.
 */
package brisabex.darc.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/** A popup that lists details as label and value, with an accept and a cancel button. */
public class PopupBuilder {
    private final Activity activity;
    private final Dialog dialog;
    private final LinearLayout details;
    private final Button acceptButton;
    private final Button cancelButton;

    /**
     * Private, so instances come only from create. The views are built once here, and later calls
     * only fill them in.
     */
    private PopupBuilder(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, so this spacing doesn't scale with screen density.
        content.setPadding(20, 20, 20, 20);
        details = new LinearLayout(activity);
        details.setOrientation(LinearLayout.VERTICAL);
        content.addView(details);
        LinearLayout buttons = new LinearLayout(activity);
        acceptButton = new Button(activity);
        cancelButton = new Button(activity);
        buttons.addView(acceptButton);
        buttons.addView(cancelButton);
        content.addView(buttons);
        dialog.setContentView(content);
    }

    public static PopupBuilder create(Activity activity) {
        return new PopupBuilder(activity);
    }

    public PopupBuilder addDetails(Map<String, String> values) {
        // Rows appear in the map's iteration order; a LinkedHashMap keeps insertion order. Each
        // call appends to the rows already added.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            TextView label = new TextView(activity);
            label.setText(entry.getKey());
            label.setTypeface(Typeface.DEFAULT_BOLD);
            TextView value = new TextView(activity);
            value.setText(entry.getValue());
            details.addView(label);
            details.addView(value);
        }
        return this;
    }

    public PopupBuilder setTitle(String title) {
        dialog.setTitle(title);
        return this;
    }

    public PopupBuilder setAcceptButton(String label, View.OnClickListener listener) {
        acceptButton.setText(label);
        // Clicking doesn't close the dialog by itself; the handler has to call dismiss if the
        // popup should go away.
        acceptButton.setOnClickListener(listener);
        return this;
    }

    public PopupBuilder setCancelButton(String label, View.OnClickListener listener) {
        cancelButton.setText(label);
        cancelButton.setOnClickListener(listener);
        return this;
    }

    /** Shows the popup over the window of parent. */
    public void show(View parent) {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
