/*
 * One printer choice; toString gives the two-line name-and-address text that list adapters
 * display.
 */
package brisabex.darc.util;

/** A paired device offered as ticket printer. */
public class PrinterItem {
    public int icon;
    public int index;
    public String name;
    public String address;

    public PrinterItem(int icon, int index, String name, String address) {
        this.icon = icon;
        this.index = index;
        this.name = name;
        this.address = address;
    }

    @Override
    public String toString() {
        return name + "\n" + address;
    }
}
