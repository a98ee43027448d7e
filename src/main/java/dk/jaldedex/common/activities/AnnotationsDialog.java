/*
 * A multi-choice dialog over marker types. showDialog packs the title, names, icons and starting
 * selection into the fragment arguments, onCreateDialog rebuilds a checked list from them, and
 * each tap updates selection. The selection is saved across recreation, and OK delivers a copy of
 * it to the hosting activity.
 */
package dk.jaldedex.common.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Lets the user pick any number of marker types, each shown with its icon. OK hands the choice to
 * the screen (an AnnotationsListener); Cancel keeps the old one.
 */
public class AnnotationsDialog extends DialogFragment {

    public interface AnnotationsListener {
        void onMarkersSelected(boolean[] values);
    }

    /**
     * One flag per item, with indexes matching the names array; it is replaced in onCreateDialog.
     */
    public boolean[] selection;

    public static void showDialog(FragmentManager fragmentManager, String title, String[] names, int[] icons, boolean[] selection) {
        AnnotationsDialog dialog = new AnnotationsDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("items", names);
        args.putIntArray("icons", icons);
        args.putBooleanArray("selection", selection);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "annotations");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String[] items = args.getStringArray("items");
        final int[] icons = args.getIntArray("icons");
        // A saved selection takes priority over the arguments, so the ticks made before a rotation
        // survive it.
        selection = savedInstanceState != null ? savedInstanceState.getBooleanArray("selection") : args.getBooleanArray("selection");
        // A missing or mismatched selection resets every item to unchecked; e.g. 3 names with a
        // 2-flag array give three false flags.
        if (selection == null || selection.length != items.length) selection = new boolean[items.length];

        final ListView list = new ListView(requireContext());
        list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(MarkerDialog.iconRows(requireContext(), items, icons));
        // Checks are applied after the adapter is set, so the list starts out matching the
        // selection.
        for (int i = 0; i < selection.length; i++) list.setItemChecked(i, selection[i]);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the list's own checked state, which multiple choice mode has already
                // toggled for this tap.
                selection[position] = list.isItemChecked(position);
            }
        });

        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setView(list)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the activity is not an AnnotationsListener, OK only closes the
                        // dialog; the listener gets a clone, so later taps here do not change its
                        // array.
                        if (getActivity() instanceof AnnotationsListener) {
                            ((AnnotationsListener) getActivity()).onMarkersSelected(selection.clone());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current ticks so that onCreateDialog can restore them after recreation.
        outState.putBooleanArray("selection", selection);
    }
}
