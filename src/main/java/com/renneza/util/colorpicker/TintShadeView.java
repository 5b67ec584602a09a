/*
 * Paints its whole area with a horizontal gradient, from black to the colour in SHADES mode, or
 * from the colour to white in TINTS mode. updateColor rebuilds the gradient for the current mode.
 * setColor calls it, and so does init on the first draw, which also creates the Paint.
 */
package com.renneza.util.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class TintShadeView extends View {

	public enum eMode {SHADES,TINTS};

	private eMode mode = eMode.SHADES;
	private Paint paint;
	private LinearGradient shades;
	private LinearGradient tints;
	private int color;

	public TintShadeView(Context context) {
		super(context);
	}
	
	public TintShadeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public eMode getMode()
	{
		return mode;
	}
	
	public void setMode(eMode _mode)
	{
		// Only setColor and the first draw rebuild the gradient, so set the colour after changing mode.
		mode = _mode;
	}
	
	public int getColor()
	{
		return color;
	}
	
	public void setColor(int source)
	{
		color = source;
		updateColor();
	}
	
	private void init()
	{
		paint = new Paint();
		updateColor();
	}
	
	private void updateColor()
	{ 
		shades = null;
		tints = null;
		
		// The gradient spans 0 to the current getWidth(), and only the current mode's gradient is
		// kept; the other is left null.
		if (mode == eMode.SHADES)
			shades = new LinearGradient(0,0,getWidth(),0, 0xff000000 ,color, Shader.TileMode.CLAMP); 
		else
			tints = new LinearGradient(0,0,getWidth(),0, color, 0xffffffff, Shader.TileMode.CLAMP);
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		// The Paint and a gradient at the laid-out width are created here on the first draw.
		if (paint == null)
			init();
		
		if (mode == eMode.SHADES)
			paint.setShader(shades);
		else
			paint.setShader(tints);
		
		canvas.drawRect(0,0,getMeasuredWidth(),getMeasuredHeight(),paint);
	}

}
