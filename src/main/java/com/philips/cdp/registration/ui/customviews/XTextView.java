/*
 * Text view whose font asset name comes from the fontAssetName attribute in its own XML namespace
 * and is applied through FontLoader. setTypeface(String) can swap the font later.
 */
package com.philips.cdp.registration.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.philips.cdp.registration.ui.utils.FontLoader;

public class XTextView extends AppCompatTextView {
  private static final String XML_NAMESPACE = "http://reg.lib/schema";
	private static final String TYPEFACE_ATTR_NAME = "fontAssetName";
	
	public XTextView(Context context,AttributeSet attrs) {
		super(context,attrs);
		// Requires non-null attrs, so the view must be built from XML; an absent attribute passes
		// null on to FontLoader.
		applyFont(this,context,attrs.getAttributeValue(XML_NAMESPACE,TYPEFACE_ATTR_NAME));
	}

	private void applyFont(TextView tv, Context context, String fontAssetName) {
		FontLoader.getInstance().setTypeface(tv, fontAssetName);
	}
	
	
	  public void setTypeface(String fontName) {
	    FontLoader.getInstance().setTypeface(this, fontName);
	  }
}
