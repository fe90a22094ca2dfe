/*
 * Lets a user remove ads either by entering a recovery code that is checked remotely, or by paying
 * through the Alipay SDK. Both paths need a logged-in user. When none is present, the login screen
 * is started for result and the chosen action resumes in onActivityResult. A ViewFlipper switches
 * between the recovery button page and the code input page, and inputShown records which one is
 * visible. Background tasks load the price, verify codes, and request, sign and submit orders. On
 * success both paths call unlockAd and upload an unlock record with the pending items from
 * AppDataStore.
 */
package com.galrilor.airindex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alipay.sdk.app.PayTask;
import com.galrilor.airindex.bean.PayOrder;
import com.galrilor.airindex.bean.UserAccount;
import com.galrilor.airindex.data.AppDataStore;
import com.galrilor.airindex.data.LanguageManager;
import com.galrilor.airindex.remote.DeviceRepository;
import com.galrilor.airindex.remote.VerifyResult;
import com.galrilor.airindex.util.AsyncTaskBase;
import com.galrilor.airindex.util.DeviceIdProvider;
import com.galrilor.airindex.util.Logger;
import com.galrilor.airindex.util.SettingsStore;
import com.galrilor.airindex.views.AITextView;
import com.galrilor.airindex.views.ToastHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;

public class AIRemoveADActivity extends BaseActivity implements View.OnClickListener {

	private Toolbar toolbar;
	private TextInputLayout codeInputLayout;
	private EditText checkCodeEdit;
	private TextView sendMailButton, resultHintText,recoveryText;
	private AITextView priceText;
	private Button removeButton;
	private View alipayLayout;
	private ViewFlipper viewFlipper;
	
	private Animation slideInRight, slideOutLeft, slideInLeft, slideOutRight;
	/**
	 * True while the flipper shows the code input page. showCodeInput sets it and showRecoveryPage
	 * clears it, and onBackPressed reads it so Back flips to the first page instead of leaving.
	 */
	private boolean inputShown;

	//远程数据维护类
	private DeviceRepository adDataStore;
	//本地数据维护类
	private LanguageManager userDataStore;
	private InputMethodManager inputMethodManager;
	/**
	 * Re-read from AIApp before each action and after login returns, since the user may log in
	 * while this screen waits for a result. The background tasks pass it to uploadUnlockRecord.
	 */
	private UserAccount currentUser;
	
	//请求recovery activity的code
	private final int recoveryRequestCode = 1;
	//支付前请求登录的code
	private final int payRequestCode = 2;
	
	//支付
	private PayTask payTask;
	//支付信息异步类
	private PayAsyncTask payAsyncTask;
	//支付结果信息
	private PayResult payResult;
	
	//接收支付异步类发出的消息
	private Handler handler = new RemoveADHandler(this);
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remove_ad_layout);
		
		initToolbar();
		initAnimations();
		initViews();
		
		// userDataStore and currentUser are assigned after initViews, so nothing started from
		// initViews may rely on them. PriceLoadTask only reads adDataStore, which loadPrice sets
		// before executing.
		afterInitViews();
		
		userDataStore = LanguageManager.getInstance();
		currentUser = AIApp.getInstance().getCurrentUser();
	}

	private void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.removeAD_toolbar_id);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		setTitle(R.string.removeAD_text);
	}

	private void initAnimations() {
		slideInRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right);
		slideOutLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left);
		
		slideInLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left);
		slideOutRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_right);
		
	}
	
	//初始化布局文件
	private void initViews() {
		codeInputLayout = (TextInputLayout)findViewById(R.id.removeAD_textInputLayout_id);
		// Enabled up front so the empty-code check in onClick can mark the field straight away.
		codeInputLayout.setErrorEnabled(true);
		
		checkCodeEdit = (EditText) findViewById(R.id.removeAD_checkCode_id);
		
		removeButton = (Button) findViewById(R.id.removeAD_removeBtn_id);
		
		resultHintText = (TextView) findViewById(R.id.removeAD_alipay_resultHint_id);
		//支持滚动显示
		resultHintText.setMovementMethod(new ScrollingMovementMethod());
		
		sendMailButton = (TextView) findViewById(R.id.removeAD_sendMailBtn_id);

		recoveryText = (TextView) findViewById(R.id.removeAD_recovery_id);
		priceText = (AITextView) findViewById(R.id.removeAD_price_id);
		alipayLayout = findViewById(R.id.removeAD_alipayLayout_id);
		viewFlipper = (ViewFlipper)findViewById(R.id.removeAD_viewFlipper_id);
		
		
		sendMailButton.setOnClickListener(this);
		removeButton.setOnClickListener(this);
		recoveryText.setOnClickListener(this);
		
		// The channel comes from manifest meta-data and is null when the package lookup fails. A
		// null channel fails the equals check, so the payment layout is then shown unless the app
		// is already unlocked.
		String channel = getUmengChannel();
		//Amazon 渠道或已解锁时不显示支付宝
		if ("Amazon".equals(channel) || AIApp.getInstance().isUnlocked()) {
			alipayLayout.setVisibility(View.GONE);
		} else {//不是Amazon渠道
			//加载应用价格
			loadPrice();
			// The listener is attached only in this branch, so a hidden payment layout never
			// starts a payment.
			alipayLayout.setOnClickListener(this);
		}
		
		// The first showNext slides forward (in from the right, out to the left). showCodeInput
		// and showRecoveryPage swap these pairs on every flip, so the next flip always animates in
		// the opposite direction.
		viewFlipper.setInAnimation(slideInRight);
		viewFlipper.setOutAnimation(slideOutLeft);
	}

	//处理登录activity 结果的回调
	protected void onActivityResult(int arg0, int resultCode, Intent arg2) {
		super.onActivityResult(arg0, resultCode, arg2);

		// Any non-zero result code counts as a successful login (RESULT_CANCELED is 0). The
		// request code then picks which interrupted action resumes, code input or payment, after
		// currentUser is refreshed.
		if (resultCode != 0) {//登录成功
			if (recoveryRequestCode == arg0) {//用户从recovery界面登录成功
				currentUser = AIApp.getInstance().getCurrentUser();
				showCodeInput();
			}else if (payRequestCode == arg0) {//用户从alipay界面登录成功
               currentUser = AIApp.getInstance().getCurrentUser();
               payClick();
			}
		}
	}
	
	public void onBackPressed() {
		
		// On the code input page Back returns to the recovery page; otherwise the normal Back
		// behaviour finishes the activity.
		if (inputShown) {
			showRecoveryPage();
		} else {
		  super.onBackPressed();
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops an unfinished payment task before listeners and references are released.
		cancelPayment();
		
		sendMailButton.setOnClickListener(null);
		removeButton.setOnClickListener(null);
		alipayLayout.setOnClickListener(null);
		recoveryText.setOnClickListener(null);

		adDataStore = null;
		userDataStore = null;
		handler = null;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {

		  boolean consume;
			switch (item.getItemId()) {
				// The toolbar up arrow goes through onBackPressed, so it also leaves the code
				// input page first.
				case android.R.id.home:
					onBackPressed();
					consume = true;
					break;
				
				default:
					consume = super.onOptionsItemSelected(item);
	          break;
			}
			return consume;
	}
	
	public void onClick(View v) {
 
		switch (v.getId()) {
		case R.id.removeAD_recovery_id://recovery
			currentUser = AIApp.getInstance().getCurrentUser();
			if (currentUser == null) {//用户没有登录
				openUserActivity(recoveryRequestCode);
			} else {//用户已经登录
	            showCodeInput();
			}
			break;
		case R.id.removeAD_alipayLayout_id://去掉广告   支付宝按钮
			currentUser = AIApp.getInstance().getCurrentUser();
			if (currentUser == null) {//用户没有登录
				openUserActivity(payRequestCode);
			} else {//用户已经登录
				payClick();
			}
			break;
		case R.id.removeAD_sendMailBtn_id://发邮箱
			sendEmail();
			break;
		case R.id.removeAD_removeBtn_id:
			// The code is trimmed, so whitespace-only input counts as empty and shows an error
			// with blank text, marking the field without a message, and no request is sent.
			String checkCode = checkCodeEdit.getText().toString().trim();
			
			if (TextUtils.isEmpty(checkCode)) {
				codeInputLayout.setError(" ");
				return;
			}
			// Clears any earlier error before verifying. CodeVerifyTask.onPostExecute sets a new
			// error if verification fails.
			codeInputLayout.setErrorEnabled(false);
			verifyRecoveryCode(checkCode);
			break;

		default:
			break;
		}
	}

	//打开user界面
	private void openUserActivity(int requestCode) {
		Intent userIntent = new Intent(AIRemoveADActivity.this, AIUserActivity.class);
        userIntent.putExtra("finish", true);
        // The request code tells onActivityResult whether to resume code input or payment after
        // login.
        startActivityForResult(userIntent, requestCode);
	}
	
	//获取友盟渠道
	private String getUmengChannel() {

		String channelName = null;
		try {
			ApplicationInfo appInfo = getPackageManager()
                     .getApplicationInfo("com.galrilor.airindex",
                        PackageManager.GET_META_DATA);

			// The channel is read from the UMENG_CHANNEL meta-data entry of this hard-coded
			// package name.
			channelName = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channelName;
	}

	//发送邮件
	private void sendEmail() {

		// The email action needs a successful payment, meaning status "9000" with an orderId.
		// Otherwise the button hides itself and nothing is sent.
		if (payResult == null || !"9000".equals(payResult.resultStatus)) {
			setViewVisibility(sendMailButton, View.GONE);
			return;
		}
		try {
			Uri emailUri = Uri.parse("mailto:");
		  // ACTION_SENDTO with a mailto: URI limits the choice to email apps. When none is
		  // installed, ActivityNotFoundException is caught and a toast is shown.
		  Intent returnIt = new Intent(Intent.ACTION_SENDTO, emailUri);
		  returnIt.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ad_email_subject));
		  // The order id is put into the ad_email_content format string so the mail body
		  // identifies the payment.
		  String emailBody = getString(R.string.ad_email_content, payResult.orderId);
		  returnIt.putExtra(Intent.EXTRA_TEXT, emailBody);
		  startActivity(returnIt);
		  
		} catch (ActivityNotFoundException e) {
       showToast(R.string.open_email_fail);
		}
	}

	//显示recovery输入界面
	private void showCodeInput() {
		
		// Clears an error left over from an earlier attempt before the input page slides in.
		codeInputLayout.setErrorEnabled(false);
		viewFlipper.showNext();
		inputShown = true;
		// After moving forward, the reverse animations are set so the later flip back slides left
		// to right.
		viewFlipper.setInAnimation(slideInLeft);
		viewFlipper.setOutAnimation(slideOutRight);
	}

	//显示recovery按钮界面
	private void showRecoveryPage() {
		
		hideKeyboard();
		viewFlipper.showPrevious();
		inputShown = false;
		viewFlipper.setInAnimation(slideInRight);
		viewFlipper.setOutAnimation(slideOutLeft);
	}
	
	private boolean hideKeyboard() {
		// Fetched on each call. The result tells whether the keyboard was actually hidden; it is
		// false when the service or the edit field is unavailable.
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		 if (inputMethodManager != null && checkCodeEdit != null) {
			 return inputMethodManager.hideSoftInputFromWindow(checkCodeEdit.getWindowToken(), 0);
		 }
		 return false;
	}

	//加载本应用的价格
	private void loadPrice() {
		// Set here because PriceLoadTask reads it on the background thread. verifyRecoveryCode and
		// payClick assign it again for their own tasks.
		adDataStore = DeviceRepository.getInstance(getApplicationContext());
		new PriceLoadTask().execute();
	}
	 
	//本应用的价格加载信息异步类
	private class PriceLoadTask extends AsyncTaskBase<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			// Runs off the main thread because loadAppInfo performs the remote request.
			return adDataStore.loadAppInfo().getPrice();
		}
		
		@Override
		protected void onPostExecute(String price) {
			// An empty price leaves the layout's text in place. A price of "12" is shown as "￥
			// 12".
			if (!TextUtils.isEmpty(price)) {
			  priceText.setText(String.format("￥ %s", price));
			}
		}
	}
	
	//验证recovery授权码
	private void verifyRecoveryCode(final String code) {

		// The dialog is dismissed at the end of CodeVerifyTask.onPostExecute in every branch.
		showLoadingDialog();
		
		String deviceId = DeviceIdProvider.getInstance(getApplicationContext()).getDeviceId();
		adDataStore = DeviceRepository.getInstance(getApplicationContext());
		
		AppDataStore dataStore = AppDataStore.getInstance(getApplicationContext());
		// Pending items are read on the main thread and handed to the task, which clears its list
		// when it finishes.
		ArrayList pendingItems = dataStore.getPendingItems();
		
		new CodeVerifyTask(code, deviceId, pendingItems).execute();
	}
	
	//验证recovery授权码密码可用性异步类
	private class CodeVerifyTask extends AsyncTaskBase<String, Void, VerifyResult> {

		private String code, deviceId;

		//待上传的recovery信息
		private ArrayList pendingItems;
		
		public CodeVerifyTask(String checkCode, String deviceId, ArrayList pendingItems) {
			this.code = checkCode;
			this.pendingItems = pendingItems;
			this.deviceId = deviceId;
		}
		
		@Override
		protected VerifyResult doInBackground(String... arg0) {
			// The unlock record is uploaded only after verification succeeds, still on the
			// background thread and before the UI changes. The result is returned either way.
			VerifyResult result = adDataStore.verifyCode(code, deviceId);
			if (result.isSuccess()) {
				adDataStore.uploadUnlockRecord(currentUser, code, pendingItems);
			} 
			return result;
		}
		
		@Override
		protected void onPostExecute(VerifyResult result) {

			// The item list is cleared and released whether or not it was uploaded.
			if (pendingItems != null) {
				pendingItems.clear();
			}
			pendingItems = null;
			
			if (result.isSuccess()) {//验证成功
				// On success the verified code itself becomes the stored auth key.
				unlockAd(code);
				showToast(R.string.removeAD_SUC);
			} else {//验证不成功 
				
				// Codes 1 and 2 show the server's message, -13 and 3 show local strings, and any
				// other code falls back to obtain_data_fail. For example, code 5 shows
				// obtain_data_fail.
				int errorCode = result.getErrorCode();
				if (errorCode == 1) {
					codeInputLayout.setError(result.getMessage());
					Logger.warn(getLocalClassName(), "onPostExecute(CODE_INVALID)");
				} else if (errorCode == 2) {
					codeInputLayout.setError(result.getMessage());
					Logger.warn(getLocalClassName(), "onPostExecute(CODE_FAIL)");
				} else if (errorCode == -13) {//无网络
					codeInputLayout.setError(getString(R.string.network_connection_fail));
				}  else if (errorCode == 3) {//请求数据错误
					codeInputLayout.setError(getString(R.string.request_invalid));
				} else {//获取不到数据
					codeInputLayout.setError(getString(R.string.obtain_data_fail));
				}
			}
			dismissLoadingDialog();//隐藏等待框
		}
	}

	/*****************支付相关代码********************************/
	
	private void payClick() {
		Logger.debug(getLocalClassName(), "DEBUG------payClick()");
		showLoadingDialog();
		
		//暂时禁用支付按钮
		alipayLayout.setEnabled(false);
		adDataStore = DeviceRepository.getInstance(getApplicationContext());
		// When isApiDisconnected returns true, only a toast is shown and no payment task starts.
		if (isApiDisconnected()) {
			ToastHelper.show(R.string.disconnect_da, 0);
		} else {
			String deviceId = DeviceIdProvider.getInstance(getApplicationContext()).getDeviceId();
			payAsyncTask = new PayAsyncTask();
			payAsyncTask.execute(deviceId);
		}
	}
	
	//取消支付
	private void cancelPayment() {
		
		// Returns early when no task exists, or the task was cancelled or has finished. Otherwise
		// it cancels with interruption and drops the reference.
		if (payAsyncTask == null || payAsyncTask.isCancelled()) {
			return;
		}
		if (payAsyncTask.getStatus() == AsyncTaskBase.Status.FINISHED) {
			return;
		}
		
		payAsyncTask.cancel(true);
		payAsyncTask = null;
	}
	
	//解锁应用
	private void unlockAd(String authKey) {
		// Persists the key, sets the app-wide unlocked flag and broadcasts the UNLOCK action so
		// other screens can react. It is called from CodeVerifyTask.onPostExecute and from
		// PayAsyncTask.doInBackground.
		userDataStore.saveAuthKey(authKey);
		AIApp.getInstance().setUnlocked(true);
		//通知Activity应用已经解锁
		Intent intentBroadcast = new Intent("com.galrilor.airindex.UNLOCK");
		sendBroadcast(intentBroadcast);
	}
	
	//支付宝支付失败信息提示
	private void showFailHint(int hintId) {
		
		// Failure text is red and hides the email button. The stored pending order id is cleared.
		showResultHint(hintId, getResources().getColor(R.color.red_color), false);
		userDataStore.clearOrderId();
	}
	
	//支付宝支付成功信息提示
	private void showSuccessHint(String orderId) {
		String hint;
		// Both hint forms include orderId. The setting only chooses whether the app name is added.
		if (SettingsStore.isPayHintWithAppName()) {
		  hint = getString(R.string.pay_success_hint, orderId, getString(R.string.app_name));
		} else {
		  hint = getString(R.string.pay_success_hint_1, orderId);
		}
      
		showResultText(hint, Color.BLACK, true);
		// The finished order id is kept in SettingsStore while the pending one in userDataStore is
		// cleared.
		SettingsStore.saveOrderId(orderId);
		userDataStore.clearOrderId();
	}
	
	private void showResultHint(int resultId, int color, boolean buttonShown) {
		String result = getString(resultId);
		showResultText(result, color, buttonShown);
	}
	
	//显示支付结果文字信息
	private void showResultText(String result, int color, boolean buttonShown) {
		if (resultHintText.getVisibility() != View.VISIBLE) {
			resultHintText.setVisibility(View.VISIBLE);
		}
	  resultHintText.setTextColor(color);
	  // Passed through Html.fromHtml so hint strings may carry markup.
	  resultHintText.setText(Html.fromHtml(result));
	  
	  if (buttonShown) {
	    setViewVisibility(sendMailButton, View.VISIBLE);
	  } else {
	    setViewVisibility(sendMailButton, View.GONE);
	  }
	}
	
	//支付结果信息
	private class PayResult {

		//支付状态码
		String resultStatus = "4000";
	    
	 //支付成功对应的订单号
	 String orderId;
	 
	 //支付返回的结果信息
	 String result;
	 
	 //备注信息
	 String memo;
	    
	 /**
	  * Parses a raw string made of key={value} pairs joined by ';'. If the input is null, empty or
	  * has no ';', resultStatus keeps its "4000" default, which onPostExecute shows as pay_fail.
	  */
	 public PayResult(String iResult) {
		  
		 Logger.debug("AIPayResult", String.format("rawResult \n %s", iResult));
		  
	  if (!TextUtils.isEmpty(iResult) && iResult.contains(";")) {
	       
	      String[] resultParams = iResult.split(";");
	      for (String resultParam : resultParams) {
	          
	          if (resultParam.startsWith("resultStatus")) {
	        	  resultStatus = extractField(resultParam, "resultStatus");
	          }
	          if (resultParam.startsWith("result")) {
	      	  result = extractField(resultParam, "result");
	          }
	          if (resultParam.startsWith("memo")) {
	        	  memo = extractField(resultParam, "memo");
	          }
	      }
	  }
	 }

	 private String extractField(String resultParam, String field) {
		 // For field "memo" and "memo={abc}", lookStr is "memo={" at index 0, so the value runs
		 // from 6 up to the last '}' at 9, giving "abc".
		 String lookStr = String.format("%s={", field);
		 int alipaySDKStart = resultParam.indexOf(lookStr);
		 // The end is the last closing brace in the pair, so braces inside the value are kept.
		 return resultParam.substring(alipaySDKStart + lookStr.length(), resultParam.lastIndexOf("}"));
	 }
	}
	
	//支付的异步类
	private class PayAsyncTask extends AsyncTaskBase<String, Void, PayResult> {

		/**
		 * Filled in onPreExecute on the main thread, passed to uploadUnlockRecord after a
		 * successful payment, and cleared in onPostExecute.
		 */
		private ArrayList orderItems;
      
		@Override
		protected void onPreExecute() {
			
			AppDataStore dataStore = AppDataStore.getInstance(getApplicationContext());
			orderItems = dataStore.getPendingItems();

			// One PayTask is created per activity and reused by later payments.
			if (payTask == null) {
				payTask = new PayTask(AIRemoveADActivity.this);
			}
		}
		
		@Override
		protected PayResult doInBackground(String... params) {
			// Without a device id the task returns null, which onPostExecute shows as pay_fail.
			if (params == null || params.length <= 0) {
				return null;
			}
			
			String deviceId = params[0];
			//获取订单信息
			PayOrder order = adDataStore.requestPayOrder(deviceId);
			// A failed order request is reported as status "6002", which onPostExecute maps to the
			// network failure message. It is also stored in the activity's payResult field.
			if (!order.isSuccess()) {
				payResult = new PayResult(null);
				payResult.resultStatus = "6002";//网络连接失败
				return payResult;
			}
			
			// The order id is saved before paying. showSuccessHint and showFailHint clear it once
			// the outcome is shown.
			userDataStore.saveOrderId(order.orderId);
			//签名支付所需信息
			String orderInfo = buildOrderInfo(order);
			// A signing failure makes buildOrderInfo return null, and the task returns null so
			// pay_fail is shown.
			if (TextUtils.isEmpty(orderInfo)) {
				return null;
			}
			// Message 1 is sent before the SDK call, and message 0 after a successful payment.
			handler.sendEmptyMessage(1);
			//调用支付宝支付
			String rawResult = payTask.pay(orderInfo, true);
			// Kept in the activity field so sendEmail can later read its status and orderId.
			payResult = new PayResult(rawResult);
			
			if ("9000".equals(payResult.resultStatus)) {
				// The raw result carries no order id, so it is copied from the server order. That
				// id also serves as the auth key and as the upload key.
				payResult.orderId = order.orderId;
				unlockAd(payResult.orderId);
				handler.sendEmptyMessage(0);
				
				adDataStore.uploadUnlockRecord(currentUser, payResult.orderId, orderItems);
			}
			
			return payResult;
		}
		
		@Override
		protected void onPostExecute(PayResult payResult) {
			
			// The parameter shadows the activity's payResult field. Every finish dismisses the
			// dialog, clears the items and enables the payment button again.
			dismissLoadingDialog();
			if (orderItems != null) {
				orderItems.clear();
			}
			//重新解封支付按钮
			alipayLayout.setEnabled(true);
			
			if (payResult != null) {
				String resultStatus = payResult.resultStatus;
				// Only the five listed statuses change the hint. Any other status, such as "5000",
				// leaves the hint area as it was.
				if ("9000".equals(resultStatus)) {//支付成功
		      	  showSuccessHint(payResult.orderId);
		        } else if ("6001".equals(resultStatus)) {//支付被取消
		      	  showFailHint(R.string.pay_cancel);
		        }else if ("6002".equals(resultStatus)) {//网络连接失败
		      	  showFailHint(R.string.network_connection_fail);
		        }  else if ("4000".equals(resultStatus)) {//支付失败
		      	  showFailHint(R.string.pay_fail);
		        } else if ("8000".equals(resultStatus)) {//支付正在处理中
		      	  showResultHint(R.string.pay_processing, Color.BLACK, false);
		        }
			} else {//支付失败
				showFailHint(R.string.pay_fail);
			}
		}
		
		/**
	     * create the order info. 创建订单信息
	     * 
	     */ 
        private String buildOrderInfo(PayOrder order) {
        	
	    	// Stays null when any step throws, which the caller treats as a failed payment.
	    	String orderInfo = null;
	    	try {
	    		String payInfo = order.getPayInfo();
	    		
				//对订单做RSA 签名
				String sign = signContent(payInfo, privateKeyBase64);

				// The Base64 signature is URL-encoded because it may hold '+', '/' or '='. For
				// payInfo a="1" and sign x+y=, the result is
				// a="1"&sign="x%2By%3D"&sign_type="RSA".
				orderInfo = String.format("%s&sign=\"%s\"&sign_type=\"RSA\"", payInfo, URLEncoder.encode(sign, "UTF-8"));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
		   return orderInfo;
	    }
	}
	
    
   /**************支付宝支付 相关代码*********************/ 
    
    /**
     * key 的构造 算法
     */
    private final String keyAlgorithm = "RSA";
    
    //签名算法名字
    private final String signAlgorithm = "SHA1WithRSA";
    
    //用于签名支付宝支付信息的私钥
    private final String privateKeyBase64 = "YOUR_RSA_PRIVATE_KEY";

    /**
     * sign the order info. 对订单信息进行签名
     *
     */
    private String signContent(String content, String privateKey) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
    	//将私钥的base64解码
    	byte[] privateKeyBytes = Base64.decode(privateKey, Base64.NO_WRAP);
        
        //构建密钥说明书
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
        
        //使用RSA算法构建密钥工厂
        KeyFactory kf = KeyFactory.getInstance(keyAlgorithm);
        
        //生成私钥
        PrivateKey signPrivateKey = kf.generatePrivate(keySpec);
        
        //获取提供此密钥的算法，摘要算法  和 签名算法的结合体
        Signature signature = Signature.getInstance(signAlgorithm);
        
        /**
         * 用私钥初始化此对象以进行签名。如果之前已经用不同的参数初始化了这个对象，则这些参数将被覆盖。
         */
        signature.initSign(signPrivateKey);
        
        /**
         * 用指定的字节更新要用于签名或验证的数据，如果此对象的状态适合于初始化供验证使用的updating操作。
         */
        signature.update(content.getBytes("UTF-8"));
        
        //生成数字签名
        byte[] signed = signature.sign();
        
        //将签名bytes编码
        return Base64.encodeToString(signed, Base64.NO_WRAP);
    }
}
