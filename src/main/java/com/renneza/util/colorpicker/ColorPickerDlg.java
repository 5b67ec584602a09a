/*
 * Offers an HSV colour chooser in an AlertDialog, built from three ColorPicker bars for hue,
 * saturation and value next to swatches of the starting and the chosen colour. The bars are
 * chained by listeners. A hue change sets the saturation bar's base colour, and that bar's
 * setBaseColor fires its own listener, which sets the value bar's base. The value bar's listener
 * then paints the new swatch. OK reports the colour built from the three metrics, while the Cancel
 * button or a cancelled dialog reports onCancel.
 */
package com.renneza.util.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.renneza.wallpaperlauncher.R;

public class ColorPickerDlg {

	public interface ColorPickerListener
	{
		void onOk(int color);
		void onCancel();
	}

	private AlertDialog dialog = null;
	
	private ColorPicker hue;
	private ColorPicker sat;
	private ColorPicker val;
	
	private View originalView;
	private View newView;
	
	private int currentColor;
	
	private ColorPickerListener listener;

	public ColorPickerDlg(Activity activity,int color, ColorPickerListener _listener)
	{
		listener = _listener;
		
		currentColor = color;
		
		LayoutInflater inflator = activity.getLayoutInflater();
		
		View rootView = inflator.inflate(R.layout.color_picker_dlg, null);
		
		// get the original and new colour preview views
		originalView = rootView.findViewById(R.id.color_picker_dlg_original);
		newView = rootView.findViewById(R.id.color_picker_dlg_new);
		
		originalView.setBackgroundColor(color);

		float[] hsv = new float[3];
		// Alpha is dropped here; for 0xff00ff00 this gives hue 120, saturation 1 and value 1.
		Color.RGBToHSV((color & 0x00ff0000) >> 16,(color & 0x0000ff00) >> 8,(color & 0x000000ff),hsv);
		
		// get the controls and initialise them
		hue = (ColorPicker) rootView.findViewById(R.id.colorPicker1);
		hue.setMetric(hsv[0]);
		// Each listener is attached only after its bar's first values are set, so this setup fires
		// nothing; this one reads sat, which is looked up below.
		hue.setOnColorSelectListener(new ColorPicker.OnColorSelectListener() {
			
			@Override
			public void onSelect(float metric) {
				float[] hsv = new float[3];
				hsv[0] = metric;
				hsv[1] = 1.0f;
				hsv[2] = 1.0f;
				sat.setBaseColor( Color.HSVToColor(hsv));
			}
		});
		
		float[] tmp = new float[3];
		// This is the starting hue at full saturation and value, used as the saturation bar's
		// base.
		tmp[0] = hsv[0];tmp[2] = 1.0f;tmp[1]=1.0f;
		
		sat = (ColorPicker) rootView.findViewById(R.id.colorPicker3);
		sat.setMetric(hsv[1]);
		sat.setBaseColor( Color.HSVToColor(tmp) );
		sat.setOnColorSelectListener(new ColorPicker.OnColorSelectListener() {
			@Override
			public void onSelect(float metric) {
				float hsv[] = new float[3];
				hsv[0] = hue.getMetric();
				hsv[1] = metric;
				hsv[2] = 1.0f;
				val.setBaseColor( Color.HSVToColor(hsv));
			}
		});
		
		// Now it is the starting hue and saturation at full value, used as the value bar's base.
		tmp[1] = hsv[1];
		
		val = (ColorPicker) rootView.findViewById(R.id.colorPicker2);
		val.setMetric(hsv[2]);
		val.setBaseColor( Color.HSVToColor(tmp) );
		val.setOnColorSelectListener(new ColorPicker.OnColorSelectListener() {
			
			@Override
			public void onSelect(float metric) {
				
				float hsv[] = new float[3];
				hsv[0] = hue.getMetric();
				hsv[1] = sat.getMetric();
				hsv[2] = metric;
				
				newView.setBackgroundColor( Color.HSVToColor(hsv) );
			}
		});
		
		// setup the alert builder
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setView(rootView)
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int id) {
		    		
		    		// The colour is built from the bars' metrics, not from currentColor, and
		    		// HSVToColor gives it full alpha.
		    		if (listener != null)
		    		{
		    			float hsv[] = new float[3];
		    			hsv[0] = hue.getMetric();
		    			hsv[1] = sat.getMetric();
		    			hsv[2] = val.getMetric();
		    	        listener.onOk(Color.HSVToColor(hsv));
		    		}
		    	}
		    })
		    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int id) {
		    		if (listener != null)
		    			listener.onCancel();
		    	}
		    })
		    .setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) {
					if (listener != null)
		    			listener.onCancel();
				}
			});

		dialog = builder.create();
	}
	
	private void getHSV(float[] hsv)
	{
		// Reads currentColor, not the bars.
		Color.RGBToHSV((currentColor & 0x00ff0000) >> 16,(currentColor & 0x0000ff00) >> 8,(currentColor & 0x000000ff),hsv);
	}
	
	public void setColor(int color)
	{
		// An unchanged colour leaves the bars and their listeners untouched.
		if (currentColor != color)
		{
			currentColor = color;
			
			float[] hsv = new float[3];
			getHSV(hsv);
			
			// Each bar's metric is set before its base colour, whose change fires the listeners
			// that read it.
			hue.setMetric(hsv[0]);
			
			float[] tmp = new float[3];
			tmp[0] = hsv[0];tmp[2] = 1.0f;tmp[1]=1.0f;
			sat.setMetric(hsv[1]);
			sat.setBaseColor( Color.HSVToColor(tmp) );
			
			tmp[1] = hsv[1];

			val.setMetric(hsv[2]);
			val.setBaseColor( Color.HSVToColor(tmp) );
		}
	}
	
	public void show()
	{
		dialog.show();
	}
}
