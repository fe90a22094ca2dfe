/*
 * Text view whose typeface is set by FontLoader, at construction, from the fixed PUIIcon.ttf asset
 * rather than from any XML attribute.
 */
package com.philips.cdp.registration.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.philips.cdp.registration.ui.utils.FontLoader;

public class XIconTextView extends AppCompatTextView {
	private static final String uiText = "PUIIcon.ttf";

	public XIconTextView(Context context,AttributeSet attrs) {
		super(context,attrs);
		// Runs once, after super has applied the XML attributes.
		this.applyAttributes(this, uiText);
	}

	private void applyAttributes(TextView tv,String assestName) {
		FontLoader.getInstance().setTypeface(tv,assestName);
	}
}
