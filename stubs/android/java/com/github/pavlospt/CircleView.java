/*
 * Stand-in for the library com.github.pavlospt:circleview (no registry serves it): a view that
 * draws a circle with its title text in the middle; setTitleText changes and redraws the text,
 * getTitleText reads it.
 */
package com.github.pavlospt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CircleView extends View
{
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String titleText = "";

	public CircleView(Context context)
	{
		this(context, null);
	}

	public CircleView(Context context, AttributeSet attrs)
	{
		// attrs only reaches View here, and no XML attributes are read, unlike the library's
		// CircleView, which takes its title, colours and sizes from them.
		super(context, attrs);
		fillPaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.DKGRAY);
		strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
				getResources().getDisplayMetrics()));
		titlePaint.setColor(Color.BLACK);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
				getResources().getDisplayMetrics()));
	}

	public void setTitleText(String title)
	{
		titleText = title;
		invalidate();
	}

	public String getTitleText()
	{
		return titleText;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy) - strokePaint.getStrokeWidth();
		canvas.drawCircle(cx, cy, radius, fillPaint);
		canvas.drawCircle(cx, cy, radius, strokePaint);
		canvas.drawText(titleText, cx, cy - (titlePaint.descent() + titlePaint.ascent()) / 2, titlePaint);
	}
}
