/*
 * Settings screen showing the signed-in account's avatar and nickname, the current language, an
 * auto-refresh switch stored in Preferences, and an entry to the ad-removal screen. onCreate
 * builds the views and fills the account row, and onResume fills it again, so a change made in the
 * account screen shows on return. The account and language screens are started for a result, but
 * only the language result is handled. When that screen returns a non-zero result with "quitNow"
 * set, this screen hands the same result code to its own caller and finishes; otherwise it only
 * re-reads the language label.
 */
package com.galrilor.airindex;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrilor.airindex.activity.FILanguageActivity;
import com.galrilor.airindex.activity.FIRemoveADActivity;
import com.galrilor.airindex.activity.FIUserActivity;
import com.galrilor.airindex.bean.AccountBean;

import app.db.Preferences;
import app.image.ImageLoader;

public class AISettingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener{
	private Preferences settings;

	private FrameLayout accountLayout;
	private ImageView avatarView;
	private TextView nickNameView;
	private TextView languageView;
	private SwitchCompat autoRefreshSwitch;
	private Toolbar toolbar;
	/**
	 * onActivityResult compares against the literal 1, not this field, so changing this value
	 * needs that check changed too.
	 */
	private final int requestLanguage = 1;
	/**
	 * No branch of onActivityResult reads this code; the account row is refreshed by onResume
	 * instead.
	 */
	private final int requestAccount = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
		// onResume always follows onCreate, so on first start the account row is filled twice.
		refreshUserInfo();
	}

	/** 初始化 */
	private void initViews(){
		// Must be assigned before the switch reads isAutoRefresh below.
		this.settings = Preferences.getInstance();
		setContentView(R.layout.setting_layout);

		toolbar = (Toolbar)findViewById( R.id.setting_toolbar_id );
		// getSupportActionBar returns the toolbar set here, so this call has to come first.
		setSupportActionBar( toolbar );
		// 设置返回键
		ActionBar actionBar= getSupportActionBar();
		// The up arrow arrives in onOptionsItemSelected as android.R.id.home.
		actionBar.setDisplayHomeAsUpEnabled( true );
		actionBar.setDisplayShowHomeEnabled(false);

		setTitle( R.string.setting_text );
		accountLayout = (FrameLayout)findViewById( R.id.setting_accountLayout_id );
		avatarView = (ImageView)findViewById( R.id.setting_avatarView_id );
		nickNameView = (TextView)findViewById( R.id.setting_nickName_id );
		languageView = (TextView)findViewById(R.id.setting_language_id);
		languageView.setText( App.getInstance().getLanguage() );
		autoRefreshSwitch = (SwitchCompat)findViewById(R.id.setting_autoRefresh_id);
        // The saved state is applied before the listener is attached, so setting it does not write
        // the same value back to Preferences.
        autoRefreshSwitch.setChecked(settings.isAutoRefresh());
        autoRefreshSwitch.setOnCheckedChangeListener(this);
		
		// 设置监听
		accountLayout.setOnClickListener(this);
		findViewById(R.id.setting_languageLayout_id).setOnClickListener(this);
		findViewById(R.id.setting_ad_id).setOnClickListener( this );
	}

	/** 每次回到界面时刷新用户信息 */
	@Override
	protected void onResume() {
		super.onResume();

		refreshUserInfo();// 刷新
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:// 导航返回键
				// The up arrow acts like the back key; the method still returns whatever the
				// superclass returns.
				onBackPressed();
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Every toggle is saved at once; there is no separate save step.
		settings.setAutoRefresh( isChecked );
	}

	/** 点击处理 */
	@Override
	public void onClick(View v) {
		int viewId= v.getId();
		switch (viewId){
			case R.id.setting_accountLayout_id:// 头像，昵称
				startActivityForResult( new Intent( getApplicationContext(),FIUserActivity.class ),requestAccount );
				break;
			case R.id.setting_languageLayout_id:// 语言
				startActivityForResult( new Intent( getApplicationContext(), FILanguageActivity.class), requestLanguage );
				break;
			case  R.id.setting_ad_id:
				// Started without a request code, so nothing comes back from this screen.
				startActivity( new Intent(getApplicationContext(),FIRemoveADActivity.class) );
				break;
		}
	}

	/** 处理{@link FILanguageActivity}返回的结果 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result (code 0) is dropped here, before the superclass sees it.
		if(0 == resultCode){
			return;
		}

		// 约定：
		// 如果真正引起了语言的切换，就要结束AISettingActivity
		if(1 == requestCode){
			boolean isExit = data.getBooleanExtra("quitNow",false);
			if(isExit){
				// The language screen's result code is passed on unchanged to whichever screen
				// started this one.
				setResult( resultCode );
				finish();
			} else{
				// 刷新界面
				languageView.setText( App.getInstance().getLanguage() );
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detached first so clearing the switch reference later cannot leave a callback into
		// Preferences.
		autoRefreshSwitch.setOnCheckedChangeListener(null);
		View adSettingView=findViewById(R.id.setting_ad_id);
		View languageSettingView=findViewById(R.id.setting_languageLayout_id);
		if(adSettingView!=null){
			adSettingView.setOnClickListener( null );
		}
		if(languageSettingView!=null){
			languageSettingView.setOnClickListener( null );
		}
		if(accountLayout!=null){accountLayout.setOnClickListener( null );}
		languageView = null;
		accountLayout = null;
		autoRefreshSwitch = null;
	}

	/** 刷新用户账户 */
	private void refreshUserInfo(){
		// A null account means signed out: the default avatar and the sign-in text are shown
		// instead.
		AccountBean currentUserAccount = App.getInstance().getIndexConfig();
		if (null == currentUserAccount){
			avatarView.setImageResource( R.drawable.menu_avatar );
			nickNameView.setText( R.string.sign_in );
		} else {
			nickNameView.setText( currentUserAccount.nickName );

			// 请求网络图片
			ImageLoader imageLoader = ImageLoader.getInstance();
			String smallAvatar = currentUserAccount.avatarUrl;
			// The avatar URL is passed both as the image address and as its description, with
			// menu_avatar as the default image.
			imageLoader.displayWithDescription(avatarView, smallAvatar, smallAvatar, R.drawable.menu_avatar);
		}
	}

}
