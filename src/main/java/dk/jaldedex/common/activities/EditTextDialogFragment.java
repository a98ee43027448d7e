/*
 * Shows a dialog with a title, one or two text fields and OK and Cancel buttons, and hands the
 * typed text back through a callback. Callers use the static show, which builds the arguments via
 * newInstance, attaches the callback, dismisses any dialog still tracked in activeDialog and
 * records the new one. onCreate reads the arguments back into fields. onCreateView picks the
 * one-field or two-field layout depending on whether text2 is null. Both buttons dismiss the
 * dialog and clear activeDialog.
 */
package dk.jaldedex.common.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.util.Analytics;
import dk.jaldedex.chm.R;
import util.StringUtils;

public class EditTextDialogFragment extends DialogFragment {
	/**
	 * Shared by all instances: it holds the most recently shown dialog, and either button clears
	 * it.
	 */
	public  static EditTextDialogFragment activeDialog = null;
	public String title;
	public String description;
	public String text1;
	public String text2;

	public String hint1;
	public String hint2;

	public EditText editText1;
	public EditText editText2;

	public EditTextDialogCallback callback;


	/**
	 * The description is always stored as null, so dialogs built here hide the description view.
	 * Passing a null text2 selects the single-field layout.
	 */
	public static EditTextDialogFragment newInstance(String title, String hint1, String text1, String hint2, String text2) {
		EditTextDialogFragment frag = new EditTextDialogFragment();
		Bundle args = new Bundle();

		args.putString("dialog_title", title);
		args.putString("dialog_description", null);
		args.putString("dialog_text1", text1);
		args.putString("dialog_text2", text2);

		args.putString("dialog_hint1", hint1);
		args.putString("dialog_hint2", hint2);

		frag.setArguments(args);
		return frag;
	}

	/**
	 * callback lives only in the field, not in the arguments. activeDialog changes only when show
	 * does not throw. On IllegalStateException it keeps its previous value and the error is only
	 * logged.
	 */
	public static void show(FragmentManager fm, String title, String hint1, String text1, String hint2, String text2, EditTextDialogCallback callback) {
		try {
			EditTextDialogFragment fragment = EditTextDialogFragment.newInstance(title, hint1, text1, hint2, text2);
			fragment.callback = callback;
			fragment.show(fm, "EditTextDialogFragment");
			// The previous dialog is dismissed only after the new one has been shown, and only if
			// it is still attached.
			if ((activeDialog != null) && activeDialog.isAdded()) {
				activeDialog.dismiss();
			}
			activeDialog = fragment;
		} catch (IllegalStateException e) {
			Log.d("DEBUG", "showDialog exception", e);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// A dialog restored with its screen gets the restored screen as its callback.
		if (callback == null && getActivity() instanceof EditTextDialogCallback) {
			callback = (EditTextDialogCallback) getActivity();
		}

		Bundle args = getArguments();

		args.getInt("dialog_id");
		// The fields are refilled from the arguments on every create, including when the fragment
		// is recreated.
		title = args.getString("dialog_title");
		description = args.getString("dialog_description");
		hint1 = args.getString("dialog_hint1");
		hint2 = args.getString("dialog_hint2");
		text1 = args.getString("dialog_text1");
		text2 = args.getString("dialog_text2");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v;
			// A non-null text2, even an empty one, selects the two-field layout. The OK handler
			// uses the same test to decide whether to read editText2.
			if (text2 != null) {
				v = inflater.inflate(R.layout.modal_dialog_edittext2, container);

				((TextView) v.findViewById(R.id.dialog_title)).setText(title);
				if (StringUtils.isEmpty(description)) {
					((TextView) v.findViewById(R.id.dialog_desc)).setVisibility(View.GONE);
				} else {
					((TextView) v.findViewById(R.id.dialog_desc)).setText(description);
				}

				editText1 = v.findViewById(R.id.edittext_field1);
				editText1.setHint(hint1);
				editText1.setText(text1);
				editText1.clearFocus();

				editText2 = v.findViewById(R.id.edittext_field2);
				editText2.setHint(hint2);
				editText2.setText(text2);
				editText2.clearFocus();
			} else {
				v = inflater.inflate(R.layout.modal_dialog_edittext, container);
				((TextView) v.findViewById(R.id.dialog_title)).setText(title);
				if (StringUtils.isEmpty(description)) {
					((TextView) v.findViewById(R.id.dialog_desc)).setVisibility(View.GONE);
				} else {
					((TextView) v.findViewById(R.id.dialog_desc)).setText(description);
				}

				editText1 = v.findViewById(R.id.edittext_field1);
				editText1.setHint(hint1);
				editText1.setText(text1);
				editText1.clearFocus();
			}

			Button ok = v.findViewById(R.id.btn_finish);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a callback, OK only dismisses the dialog. With one, the callback is
					// cast to ImageShareActivity and must be of that type. In single-field mode
					// the second value passed is an empty string.
					if (callback != null) {
						String txt1;
						String txt2;
						if (text2 != null) {
							txt1 = editText1.getText().toString();
							txt2 = editText2.getText().toString();
						} else {
							txt1 = editText1.getText().toString();
							txt2 = "";
						}

						((ImageShareActivity) callback).onEditTextDialogCallback(txt1, txt2);
					}

					getDialog().dismiss();
					activeDialog = null;
				}
			});

			Button cancel = v.findViewById(R.id.btn_cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null) {
						// Cancel returns no text; it only logs an analytics event, using the
						// callback screen to resolve the cancel label.
						Analytics.logEvent("photobooth_edit_message", "photobooth_edit_message_cancel", ((ImageShareActivity) callback).getString(R.string.cancel));
					}
					getDialog().dismiss();
					activeDialog = null;
				}
			});

		return v;
	}

	@Override
	public final void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		if (dialog != null) {
			// The dialog spans the full window width and wraps its height; this is skipped when getDialog()
			// is null.
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setLayout(width, height);
		}
	}

	/**
	 * The OK button passes the first field as heading and the second field as message; in
	 * single-field mode the message is an empty string.
	 */
	public interface EditTextDialogCallback {
		void onEditTextDialogCallback(String heading, String message);
	}
}
