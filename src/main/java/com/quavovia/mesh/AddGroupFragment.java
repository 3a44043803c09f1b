/*
 * Shows a dialog with one text field and a Create button. On Create, the trimmed name goes to the
 * hosting activity's addGroupClick, but only if it is not empty; Cancel just closes the dialog.
 */
package com.quavovia.mesh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

/**
 * Asks for a group name and hands it to the activity.
 */
public class AddGroupFragment extends DialogFragment {

	/**
	 * The hosting activity must implement this, since the click handler casts getActivity() to it
	 * without checking.
	 */
	public interface AddGroupDialogListener {
		void addGroupClick(String name);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText name = new EditText(getActivity());
		name.setHint("Group name");
		return new AlertDialog.Builder(getActivity())
			.setTitle("New group")
			.setView(name)
			.setPositiveButton("Create", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String s = name.getText().toString().trim();
					// A name of only spaces trims to empty and is dropped silently.
					if (s.length() > 0) {
						((AddGroupDialogListener)getActivity()).addGroupClick(s);
					}
				}
			})
			.setNegativeButton("Cancel", null)
			.create();
	}
}
