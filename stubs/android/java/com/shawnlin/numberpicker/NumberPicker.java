/*
 * Stand-in for the library com.shawnlin:number-picker (its served build needs AndroidX): Android's
 * own NumberPicker with that library's default range, 1 to 100, starting at 1.
 */
package com.shawnlin.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker
{
	public NumberPicker(Context context)
	{
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setMaxValue(100);
		setMinValue(1);
	}
}
