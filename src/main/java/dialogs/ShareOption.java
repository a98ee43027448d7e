/*
 * Pairs a label with an icon resource id for one row of the share dialog; the label is what the
 * list shows.
 */
package dialogs;

/**
 * One choice of the share dialog: the text the list shows and the icon drawn beside it.
 */
public final class ShareOption {
    public final String label;
    public final int iconRes;

    public ShareOption(String label, int iconRes) {
        this.label = label;
        this.iconRes = iconRes;
    }

    /**
     * ArrayAdapter shows an item by its toString, so this is the row text.
     */
    @Override
    public String toString() {
        return label;
    }
}
