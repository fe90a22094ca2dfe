package com.galrilor.airindex;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.PlatformActionListener;

import com.galrilor.airindex.base.BaseActivity;
import com.galrilor.airindex.base.ShareHelper;
import com.galrilor.airindex.views.AITextView;

public class AIShareSettingActivity extends BaseActivity {

	private TextView backView, titleView;
	private AITextView sinaButton;
	private AITextView tencentButton;
	private AITextView twitterButton;
	private AITextView facebookButton;
	
	ShareHelper shareManager;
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
		backView.setPadding(0, 0, backView.getPaddingRight(), 0);
		backView.setTextSize(16);
		backView.setText(R.string.setting_text);
		backView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_back_blue_selector, 0, 0, 0);
		titleView = (TextView) findViewById(R.id.titleLayout_title_id);
		titleView.setText(R.string.share_setting_text);
	}
	
	private void initBindState() {
		shareManager = ShareHelper.getInstance();
		if (shareManager.isBound(getApplicationContext(), ShareHelper.SINA)) {
			sinaButton.setRightText(R.string.unbind);
		} 
		if (shareManager.isBound(
				getApplicationContext(), ShareHelper.TENCENT)) {
			tencentButton.setRightText(R.string.unbind);
		}
		if (shareManager.isBound(
				getApplicationContext(), ShareHelper.TWITTER)) {
			twitterButton.setVisibility(View.VISIBLE);
			twitterButton.setRightText(R.string.unbind);
		}
		if (shareManager.isBound(
				getApplicationContext(), ShareHelper.FACEBOOK)) {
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
	
	final void updateBindState(int state, String name) {
		if (state == 1) {
			if (name.equals(ShareHelper.SINA)) {
				sinaButton.setRightText(R.string.unbind);
			} else if (name.equals(ShareHelper.TENCENT)) {
				tencentButton.setRightText(R.string.unbind);
			} else if (name.equals(ShareHelper.TWITTER)) {
				twitterButton.setRightText(R.string.unbind);
			} else if (name.equals(
					ShareHelper.FACEBOOK)) {
				facebookButton.setRightText(R.string.unbind);
			}
		} else {
			if (name.equals(ShareHelper.SINA)) {
				sinaButton.setRightText(R.string.binding_account);
			} else if (name.equals(ShareHelper.TENCENT)) {
				tencentButton.setRightText(R.string.binding_account);
			} else if (name.equals(ShareHelper.TWITTER)) {
				twitterButton.setRightText(R.string.binding_account);
			} else if (name.equals(
					ShareHelper.FACEBOOK)) {
				facebookButton.setRightText(R.string.binding_account);
			}
		}
	}
	

	PlatformActionListener platformListener = new BindPlatformListener(this);
}
