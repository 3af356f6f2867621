/*
 * Draws one red, anti-aliased straight line between two fixed points given in the view's own
 * coordinates, with a stroke width fixed at construction.
 */
package com.valvovel.ascar.smartdriver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class LineView extends View
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float startX;
	private final float startY;
	private final float stopX;
	private final float stopY;
	private final int strokeWidth;
	
	public LineView(Context context, float startX, float startY,
			float stopX, float stopY, int strokeWidth)
	{
		super(context);
		paint.setColor(Color.RED);
		
		this.startX = startX;
		this.startY = startY;
		this.stopX = stopX;
		this.stopY = stopY;
		this.strokeWidth = strokeWidth;
	}
	
	/**
	 * Both endpoints are set to the start point, so onDraw is given a zero-length line at that
	 * spot.
	 */
	public LineView(Context context, float startX, float startY, int strokeWidth)
	{
		super(context);
		paint.setColor(Color.RED);
		
		this.startX = startX;
		this.startY = startY;
		this.stopX = startX;
		this.stopY = startY;
		this.strokeWidth = strokeWidth;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The width is applied to the paint on each draw, just before drawLine uses it, rather
		// than in the constructors.
		paint.setStrokeWidth(strokeWidth);
		canvas.drawLine(startX, startY, stopX, stopY, paint);
	}
}
