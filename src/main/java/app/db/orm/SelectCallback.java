/*
 * Receives the cell strings of the row tapped in an OptionSelector.
 */
package app.db.orm;

public interface SelectCallback {
    void onSelected(String[] row);
}
