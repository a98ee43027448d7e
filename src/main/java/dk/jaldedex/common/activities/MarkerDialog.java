/*
 * Shows a single-choice list of marker rows built from the "items" and "icons" arguments. iconRows
 * supplies the row adapter and onCreateDialog wraps it in an AlertDialog, while
 * onSaveInstanceState carries checkedItem across recreation so the same row stays ticked. A tap
 * records the index, reports it to the hosting activity when that activity implements
 * MarkerSelectListener, and then dismisses the dialog.
 */
package dk.jaldedex.common.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Lets the user pick one marker type, each shown with its icon. Arguments: "title", "items"
 * (names), "icons" (drawable ids). checkedItem is the preselected row (-1 for none). A tap hands
 * the index to the screen (a MarkerSelectListener) and closes the dialog.
 */
public class MarkerDialog extends DialogFragment {

    /**
     * The dialog reaches its listener through getActivity at tap time and keeps no reference to
     * it.
     */
    public interface MarkerSelectListener {
        void onAnnotationSelected(int index);
    }

    /**
     * Handed straight to setSingleChoiceItems, so it must be -1 or a valid index into items.
     */
    public int checkedItem = -1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String[] items = args.getStringArray("items");
        final int[] icons = args.getIntArray("icons");
        // A recreated dialog restores the last tapped row; the preset value is used only when the
        // saved state lacks the key.
        if (savedInstanceState != null) checkedItem = savedInstanceState.getInt("checkedItem", checkedItem);

        ArrayAdapter<String> adapter = iconRows(requireContext(), items, icons);

        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setSingleChoiceItems(adapter, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkedItem = which;
                        // A host that does not implement the listener still sees the dialog close,
                        // but the choice is never delivered.
                        if (getActivity() instanceof MarkerSelectListener) {
                            ((MarkerSelectListener) getActivity()).onAnnotationSelected(which);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /** Checkable rows of marker names, each with its icon (icons may be null or shorter). */
    static ArrayAdapter<String> iconRows(Context context, String[] items, final int[] icons) {
        return new ArrayAdapter<String>(context, R.layout.view_marker_choice_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
                // Rows past the end of icons, or every row when icons is null, get resource 0,
                // which sets no start drawable, so a recycled row never keeps an earlier icon.
                int icon = (icons != null && position < icons.length) ? icons[position] : 0;
                view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                return view;
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("checkedItem", checkedItem);
    }
}
