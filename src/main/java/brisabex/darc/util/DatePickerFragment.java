/*
 * A dialog that opens on the date already in its text field, or on today when that text doesn't
 * parse. It limits the choice to an optional range and writes the picked day back as dd/MM/yyyy.
 * setDateField must be called before the dialog is shown, because both dialog creation and
 * onDateSet use the field.
 */
package brisabex.darc.util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Picks a date within a range and writes it as dd/MM/yyyy into its field. */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    private TextView dateField;
    private Calendar minDate;
    private Calendar maxDate;

    public void setDateField(TextView field) {
        dateField = field;
    }

    public void setDateRange(Calendar min, Calendar max) {
        minDate = min;
        maxDate = max;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar shown = Calendar.getInstance();
        try {
            // A parse failure leaves shown at the current date instead of failing the dialog; e.g.
            // an empty field opens on today.
            shown.setTime(format.parse(dateField.getText().toString()));
        } catch (Exception e) {
        }
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
        if (minDate != null)
            dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        if (maxDate != null)
            dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar picked = Calendar.getInstance();
        // month is zero-based, as the picker reports it and as Calendar expects. The time of day
        // stays at now, and the dd/MM/yyyy format drops it.
        picked.set(year, month, day);
        dateField.setText(format.format(picked.getTime()));
    }
}
