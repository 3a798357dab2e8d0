/*
 * Shows a titled list of PrinterItem entries and reports the tapped one, together with this
 * dialog, to the listener given at construction. setOptions must run before the dialog is created,
 * because onCreateDialog uses the adapter it builds.
 */
package brisabex.darc.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/** Lists printer options and hands the picked one to its listener. */
public class OptionsDialog extends DialogFragment {
    public interface OptionListener {
        void onOptionSelected(PrinterItem selectedOption, OptionsDialog optionsDialog);
    }

    /**
     * Read only when the dialog is created, so set it before showing.
     */
    public String title = "";
    private final OptionListener listener;
    private ArrayList<PrinterItem> options = new ArrayList<>();
    private ArrayAdapter<PrinterItem> adapter;

    public OptionsDialog(OptionListener listener) {
        this.listener = listener;
    }

    public void setOptions(ArrayList<PrinterItem> options, Context context) {
        this.options = options;
        // Each row shows PrinterItem.toString, which puts the name above the address, in the
        // platform's simple list item layout.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, options);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position. It is a valid index into options
                        // because the adapter wraps that same list.
                        listener.onOptionSelected(options.get(which), OptionsDialog.this);
                    }
                })
                .create();
    }
}
