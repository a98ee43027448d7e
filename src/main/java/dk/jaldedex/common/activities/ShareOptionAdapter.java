/*
 * Supplies the rows of the share dialog list: the base ArrayAdapter builds each row from the
 * platform select-dialog layout, and getView puts the icon of the matching ShareOption in options
 * left of the text, spaced by Units.toPixels(8).
 */
package dk.jaldedex.common.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dialogs.ShareOption;

import formats.Units;

public final class ShareOptionAdapter extends ArrayAdapter<ShareOption> {
    public final ShareOption[] options;

    public ShareOptionAdapter(Context context, ShareOption[] items, ShareOption[] options) {
        super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
        this.options = options;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(android.R.id.text1);
        // options is indexed by the same position as items, so both arrays need the same length
        // and order.
        textView.setCompoundDrawablesWithIntrinsicBounds(options[position].iconRes, 0, 0, 0);
        int drawablePadding = Units.toPixels(8);
        textView.setCompoundDrawablePadding(drawablePadding);
        return view;
    }
}
