/*
 * A horizontal colour bar with a draggable cursor that turns the cursor's position into a number:
 * a hue in degrees for HSV, or a fraction from 0 to 1 for SHADE and TINT. A FrameLayout holds a
 * vertical LinearLayout, whose child 0 is the gradient view and child 1 a view that catches
 * touches, with a cursor image laid over both and placed by its left margin. getMetric reads the
 * cursor margin back into a metric, and setCursorPosition does the reverse from the stored metric
 * field. Each draw re-places the cursor from that field.
 */
package com.renneza.util.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renneza.wallpaperlauncher.R;

public class ColorPicker extends FrameLayout {
	
	public interface OnColorSelectListener
	{
		void onSelect(float metric);
	}

	private OnColorSelectListener listener = null;
	
	private int baseColor = 0xffffffff;
	/**
	 * Holds the last selected value, in degrees for HSV or 0 to 1 otherwise; it stays -1 until
	 * setMetric runs or a touch arrives while a listener is attached.
	 */
	private float metric = -1;
	
	public enum eGradientType
	{
		  HSV 
		, SHADE 
		, TINT
	}

	private eGradientType type = eGradientType.HSV;
	private LinearLayout barLayout = null;
	private ImageView hsvView = null;
	private TintShadeView tintShadeView = null;
	private View swipeView = null;
	private ImageView cursor = null;
	
	public ColorPicker(Context context) {
		super(context);
		
		init(context);
	}
	
	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// retrieve the XML defined gradient type
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ColorPicker, 0,0);
		
		try {
			// Values 0, 1 and 2 map to HSV, SHADE and TINT; any other value, or a failed read,
			// leaves the HSV default.
			int _type = a.getInt(R.styleable.ColorPicker_type, 0);
			
			switch (_type)
			{
			case 0: type = eGradientType.HSV;
			break;
			case 1: type = eGradientType.SHADE;
			break;
			case 2: type = eGradientType.TINT;
			break;
			}
			
		} catch (Exception e){
			// failure - it's ok we will default to HSV
		} finally {
			// Recycling sits in finally so the TypedArray is released whether or not the read
			// throws.
			a.recycle();
		}
		
		// init runs after type is read because it builds the gradient view for that type.
		init(context);
	}
	
	public void setOnColorSelectListener(OnColorSelectListener source)
	{
		listener = source;
	}
	
	public OnColorSelectListener getOnColorSelectListener()
	{
		return listener;
	}

	public eGradientType getGradientType()
	{
		return type;
	}
	
	public void setGradientType(eGradientType _type)
	{
		type = _type;
		setGradientView(getContext());
	}

	private void init(Context context)
	{
		// setup the main layout
		barLayout = new LinearLayout(context);
		barLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		addView(barLayout,lp);
		
		// add the gradient view
		setGradientView(context);
		
		// add the swipe view
		swipeView = new View(context);
		swipeView.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cursor.getLayoutParams();
				// Centres the cursor on the touch x, then clamps it inside the picker. With a
				// picker width of 300 and a cursor width of 20, x=5 gives -5, clamped to 0, and
				// x=298 gives 288, clamped to 280.
				params.leftMargin = (int)event.getX() - (cursor.getWidth() / 2); 
				if (params.leftMargin < 0)
					params.leftMargin = 0;
				if (params.leftMargin+cursor.getWidth() > getWidth())
					params.leftMargin = getWidth() - cursor.getWidth();

				// The metric field is refreshed only when a listener is attached.
				if (listener != null)
				{
					metric = getMetric();
					listener.onSelect(metric);
				}
				
				return true;
			}
		});
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,1);
		barLayout.addView(swipeView,llp);
		
		// add the cursor
		cursor = new ImageView(context);
		cursor.setImageResource(R.drawable.selector);
		
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// The cursor is added to the FrameLayout after barLayout, so it is drawn on top of the
		// bar.
		addView(cursor,lp1);
		
		setBackgroundColor(0xff3f3f3f);
	}
	
	/**
	 * Takes the cursor centre, subtracts the gradient view's left margin, and expresses the result
	 * as a share of the gradient's width. In HSV, with a cursor width of 20, a margin of 90, a
	 * gradient margin of 10 and a gradient width of 200, this gives (90+10-10)/200*360 = 162
	 * degrees.
	 */
	public float getMetric()
	{
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) cursor.getLayoutParams();
		float cursorPos = flp.leftMargin+(cursor.getWidth() / 2.0f);
		
		float ret = 0;
		
		if (type == eGradientType.HSV) // we're in HSV
		{
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) hsvView.getLayoutParams();
			cursorPos -= llp.leftMargin;
			cursorPos = (cursorPos / (float)(hsvView.getWidth())) * 360.0f;

			ret = cursorPos; // metric
		}
		else if (type == eGradientType.SHADE)
		{
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) tintShadeView.getLayoutParams();
			cursorPos -= llp.leftMargin;
			cursorPos = (cursorPos / (float)(tintShadeView.getWidth()));
			
			float[] hsv = new float[3];
			int color = tintShadeView.getColor();
			Color.RGBToHSV((color & 0x00ff0000) >> 16,(color & 0x0000ff00) >> 8,(color & 0x000000ff),hsv);
			
			ret = cursorPos;
		}
		else if (type == eGradientType.TINT)
		{
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) tintShadeView.getLayoutParams();
			cursorPos -= llp.leftMargin;
			cursorPos = (cursorPos / (float)(tintShadeView.getWidth()));
			
			float[] hsv = new float[3];
			int color = tintShadeView.getColor();
			Color.RGBToHSV((color & 0x00ff0000) >> 16,(color & 0x0000ff00) >> 8,(color & 0x000000ff),hsv);
			
			// TINT runs the other way: the cursor at the left end gives 1 and at the right end
			// gives 0.
			ret = 1.0f - cursorPos;
		}
		
		return ret;
	}

	public int getBaseColor()
	{
		return baseColor;
	}
	
	public void getHSV(float[] hsv){
		// Alpha is masked off, so only red, green and blue reach the conversion.
		Color.RGBToHSV((baseColor & 0x00ff0000) >> 16,(baseColor & 0x0000ff00) >> 8,(baseColor & 0x000000ff),hsv);
	}
	
	private void setGradientView(Context context)
	{
		// Child 0 is the gradient view; on the first call, from init, the layout is still empty
		// and nothing is removed.
		if (barLayout.getChildCount() > 1) { // remove previous gradient view
			barLayout.removeViewAt(0);
		}
		
		// Only the view for the current type stays non-null, and getMetric, setCursorPosition and
		// onDraw choose their view by type or by which field is null.
		hsvView = null; // reset
		tintShadeView = null;
		
		switch (type)
		{
		case HSV:
		{
			hsvView = new ImageView(context);
			hsvView.setImageResource(R.drawable.hsv);
			hsvView.setScaleType(ImageView.ScaleType.FIT_XY);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,1);
			barLayout.addView(hsvView,0,llp);
		}
		break;
		case SHADE:
		{
			tintShadeView = new TintShadeView(context);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,1);
			barLayout.addView(tintShadeView,0,llp);
		}
		break;
		case TINT:
		{
			tintShadeView = new TintShadeView(context);
			tintShadeView.setMode(TintShadeView.eMode.TINTS);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,1);
			barLayout.addView(tintShadeView,0,llp);
		}
		break;
		}
		
		requestLayout();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// The HSV image is stretched to the picker's full height.
		if (hsvView != null)
		{
			int height = getHeight();
			hsvView.getLayoutParams().height = height; 
			requestLayout();
		}
		
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) 
				((hsvView!=null)?hsvView.getLayoutParams():tintShadeView.getLayoutParams());
		// A margin of half a cursor width on each side lets the cursor's centre reach both ends of
		// the gradient while the cursor stays inside the picker.
		p.leftMargin = (int)(cursor.getWidth() / 2.0f);
		p.rightMargin = (int)(cursor.getWidth() / 2.0f);

		setCursorPosition();
		
		requestLayout();
	}

	public void setBaseColor(int _color)
	{
		baseColor = _color;
		
		// The HSV image does not depend on the base colour, but the shade and tint bars are
		// redrawn from it.
		switch (type)
		{
		case HSV: break;
		case SHADE: tintShadeView.setColor(baseColor); break;
		case TINT: tintShadeView.setColor(baseColor); break;
		}
		
		// Firing here passes a change of base colour on to whatever listens, even when the cursor
		// has not moved.
		if (listener != null)
			listener.onSelect(getMetric());
		
		invalidate();
	}
	
	public void setMetric(float _metric)
	{
		metric = _metric;
		// Placed now, not only on the next draw, so getMetric and the listeners see the new value.
		setCursorPosition();
		invalidate();
	}
	
	private void setCursorPosition()
	{
		float cursorPos = 0;
		
		switch (type)
		{
		case HSV: 
		{
			// This is the inverse of getMetric: 162 degrees on a 200-wide gradient, with a margin
			// of 10 and a cursor width of 20, gives 90, the margin it came from.
			cursorPos = metric / 360.0f;
			cursorPos *= hsvView.getWidth();
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) hsvView.getLayoutParams();
			cursorPos += llp.leftMargin - (cursor.getWidth() / 2.0f);
		}
		break;
		case SHADE: {
			cursorPos = metric;
			cursorPos *= tintShadeView.getWidth();
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) tintShadeView.getLayoutParams();
			cursorPos += llp.leftMargin - (cursor.getWidth() / 2.0f);
		}
		break;
		case TINT: {
			cursorPos = 1.0f - metric;
			cursorPos *= tintShadeView.getWidth();
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) tintShadeView.getLayoutParams();
			cursorPos += llp.leftMargin - (cursor.getWidth() / 2.0f);
		}
		break;
		}
		
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) cursor.getLayoutParams();
		if (flp.leftMargin != (int)cursorPos)
			flp.leftMargin = (int)cursorPos;
	}

}
