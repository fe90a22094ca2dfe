/*
 * Manages a user's cloud account from a settings screen: email and social sign-in, registration,
 * password change and reset, account deletion and unlinking, and pushing or merging local devices
 * with the account. Each network operation runs in its own AsyncTask. Its doInBackground calls the
 * API client, and its onPostExecute, on the main thread, updates the shared currentUser, the
 * app-wide config, the local database and the view, then clears the task's field. Social platform
 * callbacks reach the main thread through UiHandler, which starts a SocialLoginTask. release()
 * cancels running tasks and nulls the references, so any method using those fields throws if
 * called afterwards.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.api.BravoTiaApiClient;
import app.api.BaseResponse;
import app.db.AirDatabase;
import app.db.Preferences;
import app.util2.ViewUtils;

import ads.AppEvents;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIUserActivity;
import com.galrilor.airindex.bean.AccountBean;
import com.galrilor.airindex.bean.AppConfig;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.SocialAccount;
import com.galrilor.airindex.social.ApplePlatform;
import com.galrilor.airindex.social.FacebookPlatform;
import com.galrilor.airindex.social.Platform;
import com.galrilor.airindex.social.TwitterPlatform;
import com.galrilor.airindex.social.WeChatPlatform;
import com.galrilor.airindex.social.WeiboPlatform;
import com.galrilor.airindex.widget.ToastHelper;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class UserLoginManager {
	private Context appContext;
	/**
	 * The same activity is also stored as the view, and it supplies the Activity needed by most
	 * social platforms and by Google's auto-managed client.
	 */
	private FIUserActivity activity;
	private App app;
	private UserView view;
	/**
	 * Used only as the extra argument to the login and sign-up analytics events.
	 */
	private String loginName;
	private Preferences accountStore;
	private BravoTiaApiClient cloudClient;
	private AirDatabase localStore;
	
	/**
	 * Seeded from the app's stored config, so it is null when nobody is signed in. It is replaced
	 * on each successful login and nulled by a successful delete or unbind. Background tasks read
	 * it, so it must not change while a task is running.
	 */
	private AccountBean currentUser;
	private ConnectionFailedListener connectionListener;
	private GoogleApiClient googleApiClient;
	/**
	 * A no-argument Handler binds to the looper of the thread that runs the constructor, so
	 * messages posted from platform callbacks are handled there.
	 */
	private UiHandler handler;
	private LogoutTask logoutTask;
	private UnbindTask unbindTask;
	private LocalSyncTask localSyncTask;
	private ResetPasswordTask resetTask;
	private SocialLoginTask socialLoginTask;
	private EmailLoginTask emailLoginTask;
	private MergeTask mergeTask;
	private RegisterTask registerTask;
	private WeiboPlatform weiboPlatform;
	private WeChatPlatform wechatPlatform;
	private TwitterPlatform twitterPlatform;
	private FacebookPlatform facebookPlatform;
	private ApplePlatform applePlatform;
	
	/**
	 * Set to true only by bindAlipay after a successful upload and never reset here. At the end of
	 * every sync path it chooses between view.showLastSync and activity.onSyncFinished.
	 */
	private boolean cloudSynced = false;
	/**
	 * Converts a successful platform result into a SocialAccount with the matching factory. A name
	 * that matches none of the five branches posts a null account.
	 */
	private Platform.AuthListener platformCallback = new Platform.AuthListener() {
		@Override
		public void onResult(Platform.Name name, boolean result, Platform.AuthUser authUser) {
			if (result) {
				SocialAccount socialAccount = null;
				if (Platform.Name.Weibo == name) {
					socialAccount = SocialAccount.fromWeibo(authUser);
				} else if (Platform.Name.WeChat == name) {
					socialAccount = SocialAccount.fromWechat(authUser);
				} else if (Platform.Name.Facebook == name) {
					socialAccount = SocialAccount.fromFacebook(authUser);
				} else if (Platform.Name.Twitter == name) {
					socialAccount = SocialAccount.fromTwitter(authUser);
				} else if (Platform.Name.Apple == name) {
					socialAccount = SocialAccount.fromApple(authUser);
				}
				// Posting through the handler makes loginWithSocial, which touches the view and
				// starts an AsyncTask, run on the handler's thread, whatever thread the platform
				// calls back on.
				handler.sendMessage(handler.obtainMessage(UiHandler.MSG_GET_SOCIAL_USER, socialAccount));
			} else {
				handler.sendEmptyMessage(UiHandler.MSG_SIGNIN_SOCIAL_ERROR);
			}
		}
		
		@Override
		public void onCancel() {
			handler.post(() -> view.dismissLoadingDialog());
		}
		
		private void showLoading() {
			view.showLoadingDialog();
		}
	};
	
	/**
	 * Implemented by the activity. Every callback is made from onPostExecute or from the handler,
	 * never from a background thread. onUserUpdated also receives failed or null results, so
	 * implementations must check isSuccess.
	 */
	public interface UserView {
		void onUserUpdated(AccountBean user);
		
		void onCloudBindChanged(boolean isBound);
		
		void onLogoutResult(boolean isSuccess);
		
		void onLoginSuccess();
		
		void showResult(BaseResponse response);
		
		void showLoadingDialog();
		
		void dismissLoadingDialog();
		
		void showLastSync(String expireTime);
	}
	
	public UserLoginManager(FIUserActivity activity, String loginName) {
		this.appContext = activity.getApplicationContext();
		this.activity = activity;
		this.view = activity;
		this.loginName = loginName;
		this.accountStore = Preferences.getInstance();
		this.cloudClient = BravoTiaApiClient.getInstance(appContext);
		this.localStore = AirDatabase.getInstance(appContext);
		
		this.app = App.Companion.getInstance();
		this.currentUser = this.app.getIndexConfig();
		this.handler = new UiHandler();
	}
	
	/**
	 * Tasks are cancelled with interruption before the fields are nulled, so a cancelled task's
	 * onPostExecute does not run against null fields. A task that has already finished keeps its
	 * field but no longer calls back.
	 */
	public void release() {
		cancelSocialLogin();
		cancelRegister();
		cancelEmailRegister();
		cancelReset();
		cancelUnbind();
		cancelLocalSync();
		cancelMerge();
		cancelLogout();
		if (googleApiClient != null && googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}
		if (weiboPlatform != null) {
			weiboPlatform.release();
		}
		if (wechatPlatform != null) {
			wechatPlatform.release();
		}
		if (twitterPlatform != null) {
			twitterPlatform.release();
		}
		if (facebookPlatform != null) {
			facebookPlatform.release();
		}
		if (applePlatform != null) {
			applePlatform.release();
		}
		this.app = null;
		this.appContext = null;
		this.activity = null;
		this.view = null;
		this.localStore = null;
		this.cloudClient = null;
		this.accountStore = null;
		this.currentUser = null;
		this.handler = null;
	}
	
	/**
	 * Does nothing when nobody is signed in. The token is captured now, so the request uses the
	 * user who was current when unbinding started.
	 */
	public void startUnbind() {
		if (currentUser == null) {
			return;
		}
		view.showLoadingDialog();
		unbindTask = new UnbindTask(currentUser.getLoginToken());
		unbindTask.execute();
	}
	
	public AccountBean getCurrentUser() {
		return currentUser;
	}
	
	/**
	 * Each cancel helper acts only on a task that exists, is not cancelled and has not finished,
	 * and only then clears the field. Finished tasks clear their own field in onPostExecute.
	 */
	private void cancelSocialLogin() {
		if (socialLoginTask != null
				&& !socialLoginTask.isCancelled()
				&& socialLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
			socialLoginTask.cancel(true);
			socialLoginTask = null;
		}
	}
	
	/**
	 * Covers emailLoginTask, which is started by loginEmailAccount.
	 */
	private void cancelRegister() {
		if (emailLoginTask != null
				&& !emailLoginTask.isCancelled()
				&& emailLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
			emailLoginTask.cancel(true);
			emailLoginTask = null;
		}
	}
	
	private void cancelMerge() {
		if (mergeTask != null
				&& !mergeTask.isCancelled()
				&& mergeTask.getStatus() != AsyncTask.Status.FINISHED) {
			mergeTask.cancel(true);
			mergeTask = null;
		}
	}
	
	/**
	 * This one applies to registerTask, started by changePassword.
	 */
	private void cancelEmailRegister() {
		if (registerTask != null
				&& !registerTask.isCancelled()
				&& registerTask.getStatus() != AsyncTask.Status.FINISHED) {
			registerTask.cancel(true);
			registerTask = null;
		}
	}
	
	private void cancelReset() {
		if (resetTask != null
				&& !resetTask.isCancelled()
				&& resetTask.getStatus() != AsyncTask.Status.FINISHED) {
			resetTask.cancel(true);
			resetTask = null;
		}
	}
	
	private void cancelLocalSync() {
		if (localSyncTask != null
				&& !localSyncTask.isCancelled()
				&& localSyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			localSyncTask.cancel(true);
			localSyncTask = null;
		}
	}
	
	private void cancelUnbind() {
		if (unbindTask != null
				&& !unbindTask.isCancelled()
				&& unbindTask.getStatus() != AsyncTask.Status.FINISHED) {
			unbindTask.cancel(true);
			unbindTask = null;
		}
	}
	
	// Asks the server for the paid state when the user's or the stored value is longer than 11 characters.
	private boolean shouldBindAlipay(AccountBean user) {
		String userId = user.getSecret();
		// For example, a 12-character secret passes on its own. An 11-character secret with a null
		// stored phone returns false without a network call. The call below blocks, and both
		// callers run it inside doInBackground.
		boolean userIdValid = userId != null && userId.length() > 11;
		String phone = accountStore.getPhoneNumber();
		boolean phoneValid = phone != null && phone.length() > 11;
		if (!(userIdValid || phoneValid)) return false;
		return cloudClient.checkPayment(app.getApiToken()).isPaid();
	}
	
	/**
	 * Each sign-in helper creates its platform once, keeps it for reuse and for release(), and
	 * routes results to platformCallback.
	 */
	private void signInApple() {
		if (applePlatform == null) {
			applePlatform = new ApplePlatform(activity);
		}
		applePlatform.setListener(platformCallback);
	}
	
	private void signInFacebook() {
		if (facebookPlatform == null) {
			facebookPlatform = new FacebookPlatform(activity);
		}
		facebookPlatform.setListener(platformCallback);
	}
	
	private void signInTwitter() {
		if (twitterPlatform == null) {
			twitterPlatform = new TwitterPlatform(activity);
		}
		twitterPlatform.setListener(platformCallback);
	}
	
	/**
	 * Uses the application context. If the checked package is missing, it shows a toast and
	 * creates no platform.
	 */
	private void signInWeChat() {
		Context context = this.appContext;
		if (!ViewUtils.isAppInstalled(context, "com.tencent.mm")) {
			ToastHelper.toaster.show(R.string.wechat_client_inavailable);
		} else {
			if (wechatPlatform == null) {
				wechatPlatform = new WeChatPlatform(context);
			}
			wechatPlatform.setListener(platformCallback);
		}
	}
	
	private void signInWeibo() {
		if (weiboPlatform == null) {
			weiboPlatform = new WeiboPlatform(activity);
		}
		weiboPlatform.setListener(platformCallback);
	}
	
	/**
	 * Matches exact lowercase names, and any other string does nothing. Google returns through
	 * onActivityResult, while the other platforms report through platformCallback.
	 */
	public void signInWithPlatform(String platform) {
		if ("wechat".equals(platform)) {
			signInWeChat();
		} else if ("weibo".equals(platform)) {
			signInWeibo();
		} else if ("twitter".equals(platform)) {
			signInTwitter();
		} else if ("facebook".equals(platform)) {
			signInFacebook();
		} else if ("google".equals(platform)) {
			signInGoogle();
		} else if ("apple".equals(platform)) {
			signInApple();
		}
	}
	
	/**
	 * Built once and reused by sign-in and sign-out. enableAutoManage ties the client to the
	 * activity and sends connection failures to ConnectionFailedListener, which posts the sign-in
	 * error message.
	 */
	private void initGoogleClient() {
		if (googleApiClient != null) {
			return;
		}
		GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken("YOUR_GOOGLE_CLIENT_ID" +
						".apps.googleusercontent.com")
				.requestEmail()
				.build();
		connectionListener = new ConnectionFailedListener();
		googleApiClient = new GoogleApiClient.Builder(appContext)
				.enableAutoManage(activity, connectionListener)
				.addApi(Auth.GOOGLE_SIGN_IN_API, options)
				.build();
	}
	
	/**
	 * Called on the handler's thread or from onActivityResult. The dialog shown here is dismissed
	 * by SocialLoginTask.onPostExecute. Any earlier socialLoginTask reference is overwritten
	 * without being cancelled.
	 */
	private void loginWithSocial(SocialAccount socialAccount) {
		view.showLoadingDialog();
		socialLoginTask = new SocialLoginTask(socialAccount);
		socialLoginTask.execute();
	}
	
	/**
	 * A failed or null result goes straight to the view and nothing is stored. On success,
	 * currentUser, the app config and the database are updated and the login broadcast sent before
	 * the view callbacks, so the view sees the new user.
	 */
	private void onLoginResult(AccountBean user, String type) {
		if (user == null || !user.isSuccess()) {
			view.onUserUpdated(user);
			return;
		}
		AppEvents.trackLogin(type, loginName);
		user.accountType = type;
		user.account = "A";
		this.currentUser = user;
		app.setIndexConfig(user);
		localStore.storeAccount(this.currentUser);
		appContext.sendBroadcast(new Intent("com.galrilor.airindex.login"));
		view.onUserUpdated(user);
		view.onLoginSuccess();
	}
	
	/**
	 * Called from doInBackground in SocialLoginTask and from bindAlipay, so it runs off the main
	 * thread.
	 */
	private void broadcastUnlock() {
		app.setNotifyEnabled(true);
		appContext.sendBroadcast(new Intent("com.galrilor.airindex.UNLOCK"));
	}
	
	/**
	 * Config falls back in order: the server's "app" config, then the app's registry, and finally
	 * the singleton with now set to the current time. Any exception is printed and swallowed, so
	 * the login carrying this call still completes.
	 */
	private void bindAlipay(AccountBean user) {
		try {
			AppConfig appConf = cloudClient.fetchConf("app", null);
			if (!appConf.isSuccess()) {
				appConf = app.getBrandRegistry();
			}
			if (appConf == null || !appConf.isSuccess()) {
				appConf = AppConfig.getInstance();
				appConf.now = new Date();
			}
			Date firstDate = appConf.now;
			// The expire time is ViewUtils.startOfDay of the config date, and the first time is
			// that date itself. Both are formatted with mode 0.
			Date expire = ViewUtils.startOfDay(firstDate);
			String expireTime = ViewUtils.formatTime(expire, 0);
			firstDate = appConf.now;
			String firstTime = ViewUtils.formatTime(firstDate, 0);
			user.updateProfile("alipay", firstTime, expireTime);
			BaseResponse response = cloudClient.uploadConfig(user);
			// Only a successful upload marks the account as bound and unlocks, so a failure leaves
			// cloudSynced false.
			if (response != null && response.isSuccess()) {
				this.cloudSynced = true;
				accountStore.markAlipayBound();
				broadcastUnlock();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void signInGoogle() {
		initGoogleClient();
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
		// Request code 9002 must match the check in onActivityResult, which turns the returned
		// intent into a login.
		activity.startActivityForResult(signInIntent, 9002);
	}
	
	/**
	 * Reuses SocialLoginTask through its email constructor. With platformUser null, it calls
	 * emailLogin and records the type "email".
	 */
	public void loginWithCredentials(String email, String password) {
		view.showLoadingDialog();
		socialLoginTask = new SocialLoginTask(email, password);
		socialLoginTask.execute();
	}
	
	private void cancelLogout() {
		if (logoutTask != null
				&& !logoutTask.isCancelled()
				&& logoutTask.getStatus() != AsyncTask.Status.FINISHED) {
			logoutTask.cancel(true);
			logoutTask = null;
		}
	}
	
	/**
	 * LogoutTask calls deleteAccount with the current token. On success, it clears local account
	 * state and reports through onCloudBindChanged.
	 */
	public void startLogout() {
		view.showLoadingDialog();
		logoutTask = new LogoutTask();
		logoutTask.execute();
	}
	
	public void resetPassword(String email) {
		view.showLoadingDialog();
		resetTask = new ResetPasswordTask(email);
		resetTask.execute();
	}
	
	/**
	 * currentUser must be set. Its email, oldPassword and newPassword go to the API's
	 * changePassword.
	 */
	public void changePassword(String oldPassword, String newPassword) {
		view.showLoadingDialog();
		registerTask = new RegisterTask(currentUser.email, oldPassword, newPassword);
		registerTask.execute();
	}
	
	/**
	 * EmailLoginTask calls emailRegister, so this path creates the account. The turnstile value is
	 * passed through unchanged.
	 */
	public void loginEmailAccount(String email, String password, String turnstile) {
		view.showLoadingDialog();
		emailLoginTask = new EmailLoginTask(email, password, turnstile);
		emailLoginTask.execute();
	}
	
	/**
	 * Requires currentUser. The merged lists are uploaded and then written back locally by
	 * MergeTask.
	 */
	public void mergeAccounts() {
		view.showLoadingDialog();
		mergeTask = new MergeTask();
		mergeTask.execute();
	}
	
	/**
	 * Copies the local place ids and devices into currentUser, then uploads them. If anything
	 * throws, for example with no user, the error is printed and neither the dialog nor the task
	 * starts.
	 */
	public void syncLocal() {
		try {
			ArrayList<DeviceBean> localDevices = localStore.getSelectedDevices();
			ArrayList<String> localPlaceIds = localStore.getPlaceIds();
			
			currentUser.setDeviceIds(localPlaceIds);
			currentUser.setDevices(localDevices);
			
			view.showLoadingDialog();
			localSyncTask = new LocalSyncTask();
			localSyncTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs synchronously on the caller's thread. It replaces all local place ids and devices with
	 * the account's lists, selects the account key when present, then asks dashboards to refresh.
	 */
	public void finishCloudSync() {
		String identifier = currentUser.getKey();
		if (identifier != null) {
			app.setSelectedId(identifier);
		}
		localStore.replaceAllData(currentUser.getDeviceIds(),
				currentUser.getDevices());
		appContext.sendBroadcast(new Intent("com.galrilor.airindex.REFRESH_DASHBOARDS"));
		if (cloudSynced) {
			view.showLastSync(currentUser.getExpireTime().toLocaleString());
		} else {
			activity.onSyncFinished();
		}
		AppEvents.trackSync("cloud");
	}
	
	public void signOutGoogle() {
		initGoogleClient();
		// The same signOut call runs either at once or from the callback registered through
		// registerConnectionCallbacks, depending on isConnected().
		if (googleApiClient.isConnected()) {
			Auth.GoogleSignInApi.signOut(googleApiClient);
		} else {
			googleApiClient.connect();
			googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle bundle) {
					Auth.GoogleSignInApi.signOut(googleApiClient);
				}
				
				@Override
				public void onConnectionSuspended(int i) {
				}
			});
		}
	}
	
	/**
	 * Registration task: creates the account, checks payment, uploads any local data, then stores
	 * the user much as onLoginResult does.
	 */
	private class EmailLoginTask extends AsyncTask<Void, Void, AccountBean> {
		private String account, password, turnstile;
		
		public EmailLoginTask(String account, String password, String turnstile) {
			this.account = account;
			this.password = password;
			this.turnstile = turnstile;
		}
		
		@Override
		protected AccountBean doInBackground(Void... params) {
			// emailRegister must not return null; isSuccess is called on it directly.
			AccountBean user = cloudClient.emailRegister(account, password, turnstile);
			if (!user.isSuccess()) {
				return user;
			}
			// Runs before onPostExecute, so cloudSynced already reflects the bind when the ending
			// is chosen there.
			if (shouldBindAlipay(user)) bindAlipay(user);
			ArrayList<DeviceBean> devices = localStore.getSelectedDevices();
			ArrayList<String> placeIds = localStore.getPlaceIds();
			// upload local data only when there is any
			if (!ViewUtils.isEmpty(placeIds) || !ViewUtils.isEmpty(devices)) {
				// An upload failure is printed and ignored, and the registered user is still
				// returned as a success.
				try {
					user.setDeviceIds(placeIds);
					user.setDevices(devices);
					cloudClient.uploadConfig(user);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return user;
		}
		
		/**
		 * Unlike onLoginResult, it records type "email" with a sign-up event and does not call
		 * onLoginSuccess. Instead it ends with the same last-sync or onSyncFinished branch as the
		 * sync tasks.
		 */
		@Override
		protected void onPostExecute(AccountBean result) {
			view.dismissLoadingDialog();
			if (result == null || !result.isSuccess()) {
				view.onUserUpdated(result);
				emailLoginTask = null;
				return;
			}
			AppEvents.trackLoginSignUp(loginName);
			result.accountType = "email";
			result.account = "A";
			currentUser = result;
			app.setIndexConfig(currentUser);
			localStore.storeAccount(currentUser);
			appContext.sendBroadcast(new Intent("com.galrilor.airindex.login"));
			view.onUserUpdated(result);
			if (cloudSynced) {
				view.showLastSync(result.getExpireTime().toLocaleString());
			} else {
				activity.onSyncFinished();
			}
			emailLoginTask = null;
			AppEvents.trackCreateAccount();
		}
	}
	
	/**
	 * Uploads currentUser as prepared by syncLocal. The response is not inspected, so the ending
	 * is the same on failure.
	 */
	private class LocalSyncTask extends AsyncTask<Void, Void, BaseResponse> {
		
		@Override
		protected BaseResponse doInBackground(Void... params) {
			return cloudClient.uploadConfig(currentUser);
		}
		
		@Override
		protected void onPostExecute(BaseResponse response) {
			view.dismissLoadingDialog();
			localSyncTask = null;
			if (cloudSynced) {
				view.showLastSync(currentUser.getExpireTime().toLocaleString());
			} else {
				activity.onSyncFinished();
			}
			AppEvents.trackSync("local");
		}
	}
	
	private class LogoutTask extends AsyncTask<Void, Void, BaseResponse> {
		@Override
		protected BaseResponse doInBackground(Void... params) {
			// Reads currentUser on the background thread, so it must still be set when the task
			// runs.
			return cloudClient.deleteAccount(currentUser.getLoginToken());
		}
		
		@Override
		protected void onPostExecute(BaseResponse response) {
			logoutTask = null;
			view.dismissLoadingDialog();
			// On success, the app config, notifications, stored account and currentUser are
			// cleared before the logout broadcast. The analytics call must stay before currentUser
			// is nulled because it reads accountType.
			if (response.isSuccess()) {
				AppEvents.trackDeleteAccount(currentUser.accountType);
				app.setIndexConfig(null);
				app.setNotifyEnabled(false);
				localStore.clearAccountA();
				currentUser = null;
				appContext.sendBroadcast(new Intent("com.galrilor.airindex.logout"));
			}
			view.onCloudBindChanged(response.isSuccess());
			logoutTask = null;
		}
	}
	
	/**
	 * The platformUser field selects the path: when set, it uses OAuth login, and when null, the
	 * email and secret from the second constructor.
	 */
	private class SocialLoginTask extends AsyncTask<Void, Void, AccountBean> {
		private SocialAccount platformUser;
		private String account, secret;
		
		public SocialLoginTask(SocialAccount platformUser) {
			this.platformUser = platformUser;
		}
		
		public SocialLoginTask(String email, String password) {
			this.account = email;
			this.secret = password;
		}
		
		@Override
		protected AccountBean doInBackground(Void... params) {
			AccountBean user = null;
			if (platformUser != null) {
				user = cloudClient.oauthLogin(platformUser);
			} else {
				user = cloudClient.emailLogin(account, secret);
			}
			if (!user.isSuccess()) {
				return user;
			}
			// A paid account (isExpired true) broadcasts unlock and skips the payment check.
			if (user.isExpired()) {
				broadcastUnlock();
			} else if (shouldBindAlipay(user)) {
				bindAlipay(user);
			}
			// Only devices of type 1 get extra appliance info fetched, and a brand is applied only
			// when the fetched device has a brand key. For example, devices of types 1 and 3 lead
			// to one fetch.
			ArrayList<DeviceBean> devices = user.getDevices();
			if (!ViewUtils.isEmpty(devices)) {
				for (DeviceBean device : devices) {
					if (device.type != 1) {
						continue;
					}
					cloudClient.fetchApplianceInfo(device);
					if (device.hasBrandKey()) {
						device.applyBrand(app.getBrand(device.brandKey));
					}
				}
			}
			return user;
		}
		
		@Override
		protected void onPostExecute(AccountBean result) {
			view.dismissLoadingDialog();
			// The type comes from the platform account's source, or is "email" for credential
			// login. onLoginResult then tags the stored user with it.
			String type = platformUser == null ? "email" : platformUser.source;
			onLoginResult(result, type);
			socialLoginTask = null;
		}
	}
	
	private class ResetPasswordTask extends AsyncTask<Void, Void, BaseResponse> {
		private String account;
		
		public ResetPasswordTask(String account) {
			this.account = account;
		}
		
		@Override
		protected BaseResponse doInBackground(Void... params) {
			return cloudClient.sendResetPasswordEmail(account);
		}
		
		/**
		 * The response is shown whatever its outcome, and the reset event is tracked even on
		 * failure.
		 */
		@Override
		protected void onPostExecute(BaseResponse response) {
			view.dismissLoadingDialog();
			view.showResult(response);
			resetTask = null;
			AppEvents.trackResetPassword();
		}
	}
	
	private class UnbindTask extends AsyncTask<Void, Void, BaseResponse> {
		private String token;
		
		public UnbindTask(String token) {
			this.token = token;
		}
		
		@Override
		protected BaseResponse doInBackground(Void... params) {
			return cloudClient.oauthLogout(token);
		}
		
		@Override
		protected void onPostExecute(BaseResponse response) {
			view.dismissLoadingDialog();
			if (response.isSuccess()) {
				if ("google".equals(currentUser.accountType)) {
					signOutGoogle();
				}
				localStore.clearAccountA();
				app.setIndexConfig(null);
				app.setNotifyEnabled(false);
				appContext.sendBroadcast(new Intent("com.galrilor.airindex.logout"));
				AppEvents.trackLogout(currentUser.accountType);
				currentUser = null;
			}
			view.onLogoutResult(response.isSuccess());
			unbindTask = null;
		}
	}
	
	private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			// The handler is null after release(), and this check stops a late failure from
			// posting to it.
			if (handler == null) return;
			handler.sendEmptyMessage(UiHandler.MSG_SIGNIN_SOCIAL_ERROR);
		}
	}
	
	/**
	 * Despite its name, this task changes the password through cloudClient.changePassword and
	 * shows the server response.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, BaseResponse> {
		private String email, oldPassword, newPassword;
		
		public RegisterTask(String email, String oldPassword, String newPassword) {
			this.email = email;
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}
		
		@Override
		protected BaseResponse doInBackground(Void... params) {
			return cloudClient.changePassword(email,
					oldPassword, newPassword);
		}
		
		@Override
		protected void onPostExecute(BaseResponse response) {
			view.dismissLoadingDialog();
			view.showResult(response);
			registerTask = null;
			AppEvents.trackChangePassword();
		}
	}
	
	/**
	 * Codes 1 and 2 are posted within this class. Codes 3 and 4 only dismiss the loading dialog.
	 */
	private class UiHandler extends Handler {
		public static final int MSG_GET_SOCIAL_USER = 1;
		public static final int MSG_SIGNIN_SOCIAL_ERROR = 2;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_GET_SOCIAL_USER:
					SocialAccount socialAccount = (SocialAccount) msg.obj;
					loginWithSocial(socialAccount);
					break;
				case MSG_SIGNIN_SOCIAL_ERROR:
					view.dismissLoadingDialog();
					ToastHelper.toaster.show(R.string.settings_user_sign_in_fail);
					break;
				case 3:
				case 4:
					view.dismissLoadingDialog();
					break;
				default: break;
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Merges the account's place ids and devices into local storage, then uploads the union.
	 */
	private class MergeTask extends AsyncTask<Void, Void, BaseResponse> {
		
		@Override
		protected BaseResponse doInBackground(Void... params) {
			// The place ids are merged first. Local ids are removed from the account list, the
			// rest are inserted locally and appended. For example, local [a,b] and account [b,c]
			// leave [c] inserted and the local list [a,b,c].
			ArrayList<String> localPlaceIds = localStore.getPlaceIds();
			ArrayList<String> userDeviceIds = currentUser
					.getDeviceIds();
			if (!ViewUtils.isEmpty(userDeviceIds)) {
				for (String id : localPlaceIds) {
					userDeviceIds.remove(id);
				}
				localStore.insertPlaceIds(userDeviceIds);
				localPlaceIds.addAll(userDeviceIds);
			}
			ArrayList<DeviceBean> loginDevices = currentUser
					.getDevices();
			ArrayList<DeviceBean> localDevices = localStore
					.getSelectedDevices();
			if (!ViewUtils.isEmpty(loginDevices)) {
				boolean containValid = false;
				// Local devices found in the account list are removed from it, using list
				// equality. A local type-3 device that is not found sets containValid.
				for (DeviceBean localDevice : localDevices) {
					boolean isRemoved = loginDevices.remove(localDevice);
					if (!isRemoved && localDevice.type == 3) {
						containValid = true;
					}
				}
				if (containValid) {// a local type-3 device missing from the account drops the account's type-3 devices
					// Walking backwards by index keeps the remaining indexes valid while removing.
					// For example, local {d1 type 3} with account {d2 type 3, d3 type 1} drops d2
					// and stores d3, so the local list becomes {d1, d3}.
					for (int i = loginDevices.size() - 1; i > -1; i--) {
						if (loginDevices.get(i).type == 3) {
							loginDevices.remove(i);
						}
					}
				}
				localStore.updateDevices(loginDevices);
				localDevices.addAll(loginDevices);
			}
			try {
				currentUser.setDevices(localDevices);
				currentUser.setDeviceIds(localPlaceIds);
				return cloudClient.uploadConfig(currentUser);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(BaseResponse result) {
			view.dismissLoadingDialog();
			mergeTask = null;
			appContext.sendBroadcast(new Intent("com.galrilor.airindex.REFRESH_DASHBOARDS"));
			if (cloudSynced) {
				view.showLastSync(currentUser.getExpireTime().toLocaleString());
			} else {
				activity.onSyncFinished();
			}
			AppEvents.trackSync("merge");
		}
	}
	
	/**
	 * Must be called from the activity's own onActivityResult. Code 9002 is Google. Any other code
	 * is forwarded to each Weibo, Twitter or Facebook platform already created, but not to WeChat
	 * or Apple.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9002) {
			view.dismissLoadingDialog();
			GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			// On success, the Google account is converted and logged in through the same
			// SocialLoginTask path as the other platforms.
			if (signInResult.isSuccess()) {
				SocialAccount platformUser = SocialAccount.fromGoogle(signInResult.getSignInAccount());
				loginWithSocial(platformUser);
			} else {
				ToastHelper.toaster.show(R.string.settings_user_bind_fail);
			}
		} else {
			if (weiboPlatform != null) {
				weiboPlatform.handleActivityResult(requestCode, resultCode, data);
			}
			if (twitterPlatform != null) {
				twitterPlatform.handleActivityResult(requestCode, resultCode, data);
			}
			if (facebookPlatform != null) {
				facebookPlatform.handleActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
}
