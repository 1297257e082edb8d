/*
 * A TextView subclass whose three constructors only pass their arguments on to TextView, so it
 * draws and behaves as a plain TextView.
 */
package com.calvarix.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's TextView. No font file is named by the code, so it keeps the default typeface.
 */
public class TypefacedTextView extends TextView {

	public TypefacedTextView(Context context) {
		super(context);
	}

	public TypefacedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TypefacedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
