/*
 * Restricts an Android text field to edits that leave text which fully matches the regex or could
 * still grow into a match. Each edit is applied to a copy and tested, then kept or undone.
 */
package app.bluetooth;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Accepts an edit while the resulting text can still become a match of the pattern. */
public class RegexInputFilter implements InputFilter {
    private final Pattern pattern;

    public RegexInputFilter(String regex) {
        pattern = Pattern.compile(regex);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Builds the text as it would read after the edit: the kept prefix, then the inserted
        // slice, then the kept suffix.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        Matcher matcher = pattern.matcher(result);
        // hitEnd is true when the matcher ran out of input, so longer text might still match; e.g.
        // for \d{3}-\d{4} the text "55" is accepted.
        if (matcher.matches() || matcher.hitEnd())
            return null;
        // Returning the replaced span puts back what was there, which undoes the edit; returning
        // null above keeps it.
        return dest.subSequence(dstart, dend);
    }
}
