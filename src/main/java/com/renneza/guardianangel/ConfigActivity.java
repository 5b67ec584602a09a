/*
 * Holds a private helper that opens a ColorPickerDlg seeded with Color.BLUE.
 */
package com.renneza.guardianangel;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.renneza.util.colorpicker.ColorPickerDlg;

public class ConfigActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	private void pickColor() {
		// The third constructor argument is passed as null.
		ColorPickerDlg colorPickerDlg = new ColorPickerDlg(this, Color.BLUE, null);
		colorPickerDlg.show();
	}

}
