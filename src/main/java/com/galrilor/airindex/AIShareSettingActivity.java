/*
 * Shows the bind state of four sharing accounts and lets the user change it. onCreate calls
 * updateOrientation, which inflates the layout, sets the title bar and assigns the button fields.
 * initBindState then labels each bound account with unbind and attaches one shared click listener,
 * so it must run after updateOrientation. Later changes arrive through the handler and platform
 * listener held in fields, which are given this activity; updateBindState relabels the matching
 * button.
 */
package com.galrilor.airindex;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.PlatformActionListener;

import com.galrilor.airindex.base.BaseActivity;
import com.galrilor.airindex.util.ShareManager;
import com.galrilor.airindex.views.AITextView;

public class AIShareSettingActivity extends BaseActivity {

	private TextView backView, titleView;
	private AITextView sinaButton;
	private AITextView tencentButton;
	private AITextView twitterButton;
	private AITextView facebookButton;
	
	ShareManager shareManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateOrientation();
		initBindState();
		registerOrientationReceiver();
	}
	
	private void updateOrientation() {
		setContentView(R.layout.share_setting_layout);
		sinaButton = (AITextView) findViewById(R.id.shareSetting_sina_id);
		tencentButton = (AITextView) findViewById(R.id.shareSetting_tencent_id);
		twitterButton = (AITextView) findViewById(R.id.shareSetting_twitter_id);
		facebookButton = (AITextView) findViewById(R.id.shareSetting_facebook_id);
		backView = (TextView) findViewById(R.id.titleLayout_left_id);
		// Clears left, top and bottom padding while keeping the right padding.
		backView.setPadding(0, 0, backView.getPaddingRight(), 0);
		backView.setTextSize(16);
		backView.setText(R.string.setting_text);
		backView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_back_blue_selector, 0, 0, 0);
		titleView = (TextView) findViewById(R.id.titleLayout_title_id);
		titleView.setText(R.string.share_setting_text);
	}
	
	private void initBindState() {
		shareManager = ShareManager.getInstance();
		if (shareManager.isBound(getApplicationContext(), ShareManager.SINA)) {
			sinaButton.setRightText(R.string.unbind);
		} 
		if (shareManager.isBound(
				getApplicationContext(), ShareManager.TENCENT)) {
			tencentButton.setRightText(R.string.unbind);
		}
		// The Twitter and Facebook buttons are made visible only here, when bound. Otherwise they
		// keep the visibility set by the layout.
		if (shareManager.isBound(
				getApplicationContext(), ShareManager.TWITTER)) {
			twitterButton.setVisibility(View.VISIBLE);
			twitterButton.setRightText(R.string.unbind);
		}
		if (shareManager.isBound(
				getApplicationContext(), ShareManager.FACEBOOK)) {
			facebookButton.setVisibility(View.VISIBLE);
			facebookButton.setRightText(R.string.unbind);
		}
		
		sinaButton.setOnClickListener(clickListener);
		tencentButton.setOnClickListener(clickListener);
		twitterButton.setOnClickListener(clickListener);
		facebookButton.setOnClickListener(clickListener);
		backView.setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener = new ShareSettingClickListener(this);
	
	Handler handler = new BindStateHandler(this);
	
	/**
	 * State 1 switches the named account's label to unbind, and any other state switches it to the
	 * bind label. A name matching none of the four constants changes nothing, and a null name
	 * throws a NullPointerException.
	 */
	final void updateBindState(int state, String name) {
		if (state == 1) {
			if (name.equals(ShareManager.SINA)) {
				sinaButton.setRightText(R.string.unbind);
			} else if (name.equals(ShareManager.TENCENT)) {
				tencentButton.setRightText(R.string.unbind);
			} else if (name.equals(ShareManager.TWITTER)) {
				twitterButton.setRightText(R.string.unbind);
			} else if (name.equals(
					ShareManager.FACEBOOK)) {
				facebookButton.setRightText(R.string.unbind);
			}
		} else {
			if (name.equals(ShareManager.SINA)) {
				sinaButton.setRightText(R.string.binding_account);
			} else if (name.equals(ShareManager.TENCENT)) {
				tencentButton.setRightText(R.string.binding_account);
			} else if (name.equals(ShareManager.TWITTER)) {
				twitterButton.setRightText(R.string.binding_account);
			} else if (name.equals(
					ShareManager.FACEBOOK)) {
				facebookButton.setRightText(R.string.binding_account);
			}
		}
	}
	

	PlatformActionListener platformListener = new BindPlatformListener(this);
}
