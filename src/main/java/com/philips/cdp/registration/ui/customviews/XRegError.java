/*
 * Inline error banner: the constructor inflates reg_error_mapping into this layout, and setError
 * then fills the message, sets the close glyph and shows the view. hide only sets it GONE, and
 * getErrorMsg returns the last non-null message passed to setError.
 */
package com.philips.cdp.registration.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.philips.cdp.registration.R;
import com.philips.cdp.registration.ui.utils.FontLoader;

public class XRegError extends RelativeLayout {

	private TextView messageView;
	private TextView closeView;
	private String errorMsg;
	private Context context;

	public XRegError(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		initViews(R.layout.reg_error_mapping);
	}

	private void initViews(int layoutId) {

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(layoutId,this,true);
		// The cast requires the layout to declare tv_reg_error_message as an XTextView; any other
		// view type throws ClassCastException while inflating.
		this.messageView = (XTextView) this.findViewById(R.id.tv_reg_error_message);
		this.closeView = (TextView) this.findViewById(R.id.iv_reg_close);
		FontLoader.getInstance().setTypeface(closeView,"PUIIcon.ttf");
	}

	public void hide() {
		setVisibility(GONE);
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}

	public void setError(String errorMessage) {
		// A null message is ignored, so the previous text, stored message and visibility are kept.
		if(errorMessage == null) return;
		this.errorMsg = errorMessage;
		messageView.setText(errorMessage);
		closeView.setText(R.string.ic_reg_close);
		setVisibility(VISIBLE);
	}
}
