/*
 * Text view that always draws with the lcdd.ttf font from the app assets, whatever typeface the
 * layout or a caller asks for.
 */
package com.ixreno.forerider.ViewUtil;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class LcdDTextView extends TextView {

	public LcdDTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public LcdDTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LcdDTextView(Context context) {
		super(context);
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		// The passed typeface and style are dropped, and the font file is loaded again on every
		// call.
		tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/lcdd.ttf");
		super.setTypeface(tf);
	}
}
