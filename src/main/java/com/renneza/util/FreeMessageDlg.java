package com.renneza.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renneza.guardianangel.R;

/**
 * Tells the user that this is the free edition; OK closes it.
 */
public class FreeMessageDlg extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.app_name)
			.setMessage(R.string.free_message)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
