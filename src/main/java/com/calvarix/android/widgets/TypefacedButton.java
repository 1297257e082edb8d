/*
 * A Button subclass whose three constructors only pass their arguments on to Button, so it draws
 * and behaves as a plain Button.
 */
package com.calvarix.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's Button. No font file is named by the code, so it keeps the default typeface.
 */
public class TypefacedButton extends Button {

	public TypefacedButton(Context context) {
		super(context);
	}

	public TypefacedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TypefacedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
