/*
 * Runs the account screen: signing in through a social platform via ShareSDK, linking and
 * unlinking further platforms, signing out, and reconciling the local card list with the copy held
 * in the cloud. A tap on a platform row goes to authorize, which either opens the unbind dialog or
 * starts platform authorization with platformListener as the callback. Network work runs in
 * AsyncTaskBase subclasses that runTask starts and records; each onPostExecute calls stopHelper
 * and updates the shared fields (user, boundAccounts, pendingSync, localCards) on the UI thread.
 * When a login finds cloud cards that the local list lacks, the avatar's context menu lets the
 * user keep the cloud copy, keep the local copy, or merge the two.
 */
package com.galrilor.airindex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.galrilor.airindex.util.AsyncTaskBase;
import com.galrilor.airindex.util.Logger;
import com.galrilor.airindex.util.ShareManager;
import com.galrilor.airindex.util.Utils;
import com.galrilor.airindex.model.CardEntry;
import com.galrilor.airindex.model.CardItem;
import com.galrilor.airindex.bean.ShareAccount;
import com.galrilor.airindex.bean.UserAccount;
import com.galrilor.airindex.data.AppDataStore;
import com.galrilor.airindex.data.LanguageManager;
import com.galrilor.airindex.image.ImageLoader;
import com.galrilor.airindex.api.ApiResult;
import com.galrilor.airindex.api.AuthToken;
import com.galrilor.airindex.api.CloudSyncResult;
import com.galrilor.airindex.api.DeviceRepository;
import com.galrilor.airindex.views.ToastHelper;

import java.util.ArrayList;

public class AIUserActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Only modeOne is passed in this class; in updateShareIcon, modeOne picks the coloured icon
     * and any other value picks the grey one.
     */
    private final int modeOne = 0x01, modeTwo = 0x02, modeThree = 0x03, modeFour = 0x04;
    private Toolbar toolbar;
    private LinearLayout weChatButton, sinaButton, facebookButton, twitterButton;
    private FrameLayout googleButton;
    private ImageView weChatIcon, sinaIcon, facebookIcon, twitterIcon, avatarView, googleIcon;
    private TextView loginHintView, nickNameView;
    private Button logoutButton;

    /**
     * Both flags come from the intent extras "skip" and "finish". skipEnabled adds the skip menu
     * item, and finishOnSuccess lets finishWithResult close the screen.
     */
    private boolean skipEnabled, finishOnSuccess;
    /**
     * A lazy cache of the stored cards, filled by getLocalCards and reassigned whenever the store
     * is overwritten or merged.
     */
    private ArrayList localCards;
    private DeviceRepository accountRepository;
    UserAccount user;
    AppDataStore localAccountStore;
    private LanguageManager sessionStore;
    /**
     * Starts empty. It is filled from the store in initData or from the login response, grows on
     * bind, shrinks on unbind, and is cleared on logout.
     */
    private ArrayList<ShareAccount> boundAccounts = new ArrayList<ShareAccount>();
    /**
     * Set to an action string after a successful login or logout. onBackPressed only checks
     * whether it is empty to decide on RESULT_OK.
     */
    private String resultAction;
    private AIApp app;

    /**
     * Holds the cloud result that differs from the local cards until the user chooses an option
     * from the avatar context menu.
     */
    private CloudSyncResult pendingSync;
    /**
     * Every task started through runTask is added here so that onDestroy can cancel it.
     */
    private ArrayList<AsyncTaskBase> tasks = new ArrayList<AsyncTaskBase>();

    private AlertDialog unbindDialog;
    private UnbindClickListener unbindListener;

    /**
     * Set just before platform authorization starts, then consumed once by the next onResume.
     */
    boolean awaitingAuth = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before initData, because initData attaches listeners to the views
        // that initViews looks up.
        super.onCreate(savedInstanceState);
        initViews();
        initData();
        registerOrientationReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before startHelper, so later resumes do not call it again until
        // another authorization starts.
        if (awaitingAuth) {
            awaitingAuth = false;
            startHelper();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        // The avatar is registered for this menu in initData. LoginTask opens the menu only when
        // hasChanges has found cloud cards missing locally.
        menu.setHeaderTitle(R.string.cloud_setting_title);
        getMenuInflater().inflate(R.menu.menu_account_config, menu);
        super.onCreateContextMenu(menu, view, info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // If a cloud or merge choice arrives with no pendingSync, the method returns false right
        // away and skips the superclass call.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.account_config_use_cloud:
                if (pendingSync != null) {
                    // The cloud copy replaces the local cards. The cache is then reloaded from the
                    // store so that later reads match it, and other components are told that the
                    // card list changed.
                    localAccountStore.overwriteCards(pendingSync.cards, pendingSync.entries);
                    localCards = localAccountStore.getCards();
                    sendBroadcast(new Intent("com.galrilor.airindex.action_card_list_change"));
                    finishWithResult();
                } else return result;
                break;
            case R.id.account_config_use_local:
                // Keeping the local copy uploads the cached local cards with merge false, so
                // SyncCardsTask does not start FIService afterwards.
                ArrayList cards = getLocalCards();
                syncCards(cards, false);
                break;
            case R.id.account_config_merge:
                // 本地使用云端数据, 然后再上传数据至服务器
                if (pendingSync != null) {
                    // This is the last case, so it falls through to the superclass call without a
                    // break. mergeCards uploads the merged list with merge true.
                    mergeCards(pendingSync.cards, pendingSync.entries);
                    sendBroadcast(new Intent("com.galrilor.airindex.action_card_list_change"));
                } else return result;
        }
        result = super.onContextItemSelected(item);
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The skip item is only inflated when the caller asked for it through the "skip" extra.
        if (skipEnabled) getMenuInflater().inflate(R.menu.menu_skip, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_skip_id:
                // Skip always reports RESULT_OK. It calls the superclass back handler directly,
                // bypassing this class's onBackPressed and its resultAction check.
                setResult(RESULT_OK);
                super.onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_weChat_id:
                // Each platform row passes its ShareManager platform name. authorize decides
                // whether the tap means login, bind or unbind.
                authorize(ShareManager.WECHAT);
                break;
            case R.id.user_sina_id:
                authorize(ShareManager.SINA);
                break;
            case R.id.user_twitter_id:
                authorize(ShareManager.TWITTER);
                break;
            case R.id.user_facebook_id:
                authorize(ShareManager.FACEBOOK);
                break;
            case R.id.user_google_id:
                authorize(ShareManager.GOOGLE);
                break;
            case R.id.user_logoutBtn_id:
                logout();
                break;
        }
    }

    private void initViews() {
        setContentView(R.layout.user_layout);
        toolbar = (Toolbar) findViewById(R.id.user_toolbar_id);
        weChatButton = (LinearLayout) findViewById(R.id.user_weChat_id);
        sinaButton = (LinearLayout) findViewById(R.id.user_sina_id);
        twitterButton = (LinearLayout) findViewById(R.id.user_twitter_id);
        facebookButton = (LinearLayout) findViewById(R.id.user_facebook_id);
        googleButton = (FrameLayout) findViewById(R.id.user_google_id);
        avatarView = (ImageView) findViewById(R.id.user_avatarView_id);
        weChatIcon = (ImageView) findViewById(R.id.user_wechatIcon_id);
        sinaIcon = (ImageView) findViewById(R.id.user_sinaIcon_id);
        twitterIcon = (ImageView) findViewById(R.id.user_twitterIcon_id);
        facebookIcon = (ImageView) findViewById(R.id.user_facebookIcon_id);
        googleIcon = (ImageView) findViewById(R.id.user_googleIcon_id);
        loginHintView = (TextView) findViewById(R.id.user_loginHint_id);
        nickNameView = (TextView) findViewById(R.id.user_nickName_id);
        logoutButton = (Button) findViewById(R.id.user_logoutBtn_id);

        // The toolbar becomes the action bar, with the up arrow shown; onOptionsItemSelected
        // treats the up arrow as back.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    private void initData() {
        Intent intent = getIntent();
        // Both extras default to false, so a plain launch shows no skip item and stays open after
        // a successful sync.
        skipEnabled = intent.getBooleanExtra("skip", false);
        finishOnSuccess = intent.getBooleanExtra("finish", false);

        app = AIApp.getInstance();
        weChatButton.setOnClickListener(this);
        sinaButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        // Registering the avatar means a long press also opens the cloud/local/merge menu, whether
        // or not pendingSync is set.
        registerForContextMenu(avatarView);

        accountRepository = DeviceRepository.getInstance(getApplicationContext());
        localAccountStore = AppDataStore.getInstance(getApplicationContext());
        sessionStore = LanguageManager.getInstance();

        // With no signed-in user, the layout's default icons and texts are kept apart from the
        // title. Otherwise the profile and the stored bound accounts are shown.
        user = app.getUser();
        if (user == null) {
            setTitle(R.string.sign_in);
        } else {
            setVisibilityIfChanged(logoutButton, View.VISIBLE);
            refreshProfile();
            boundAccounts.addAll(localAccountStore.getBoundAccounts());
            showBoundIcons();
        }
    }

    private void showBoundIcons() {
        // Only switches icons to their coloured form; resetting them to grey happens in
        // refreshProfile when user is null. An account type outside the five listed leaves every
        // icon unchanged.
        for (ShareAccount account : boundAccounts) {
            if ("wechat".equals(account.type)) {
                weChatIcon.setImageResource(R.drawable.share_wx);
            }
            if ("weibo".equals(account.type)) {
                sinaIcon.setImageResource(R.drawable.share_weibo);
            }
            if ("twitter".equals(account.type)) {
                twitterIcon.setImageResource(R.drawable.share_twitter);
            }
            if ("facebook".equals(account.type)) {
                facebookIcon.setImageResource(R.drawable.share_facebook);
            }
            if ("google".equals(account.type)) {
                googleIcon.setImageResource(R.drawable.share_google);
            }
        }
    }

    private void refreshProfile() {
        // A null user restores the signed-out look: default avatar, sign-in texts and all five
        // platform icons grey.
        if (user == null) {
            avatarView.setImageResource(R.drawable.menu_avatar);
            nickNameView.setText(R.string.sign_in);
            setTitle(R.string.sign_in);
            loginHintView.setText(R.string.sign_in_way_choice);

            weChatIcon.setImageResource(R.drawable.share_wx_gray);
            sinaIcon.setImageResource(R.drawable.share_weibo_gray);
            twitterIcon.setImageResource(R.drawable.share_twitter_gray);
            facebookIcon.setImageResource(R.drawable.share_facebook_gray);
            googleIcon.setImageResource(R.drawable.share_google_gray);
        } else {
            loginHintView.setText(R.string.sign_in_relation_other);
            nickNameView.setText(user.nickName);
            // The avatar URL is passed twice and the default avatar drawable is given as the
            // fallback image.
            ImageLoader.getInstance().display(avatarView, user.avatarUrl, user.avatarUrl, R.drawable.menu_avatar);
            setTitle(user.nickName);
        }
    }

    // 已登录且已绑定该平台时解绑, 否则通过平台授权登录或绑定
    private void authorize(String platName) {
        // When the platform is already bound, the unbind dialog only appears if at least two
        // accounts are bound. With exactly one, the tap does nothing, so the last linked platform
        // cannot be removed here.
        if (user != null && isBound(platName)) {
            if (boundAccounts.size() >= 2) {
                showUnbindDialog(platName);
            }
        } else {
            // Authorization is refused while isCarConnected reports true; a short toast is shown
            // and nothing else changes.
            if (isCarConnected()) {
                ToastHelper.show(R.string.disconnect_da, Toast.LENGTH_SHORT);
                return;
            }
            Platform platform = ShareSDK.getPlatform(this, platName);
            // awaitingAuth is set before showUser so that the onResume following the platform's
            // authorization screen calls startHelper.
            awaitingAuth = true;
            // false selects web authorization first instead of the platform's client app, as the
            // comment above platformListener explains.
            platform.SSOSetting(false);
            platform.setPlatformActionListener(platformListener);
            platform.showUser(null);
        }
    }

    /**
     * 检查是否已绑定该分享
     */
    private boolean isBound(String platformName) {
        // Platform names and account types are different strings, so the name is converted first
        // and then compared against each bound account's type.
        String type = Utils.toAccountType(platformName);
        for (ShareAccount account : boundAccounts) {
            if (account.type.equals(type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // resultAction is only set by a successful login or logout, so a plain back press reports
        // no result.
        if (!TextUtils.isEmpty(resultAction)) setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tasks still running are cancelled before the fields below are cleared: a cancelled
        // task skips onPostExecute, and a failure of its doInBackground is no longer reported.
        for (AsyncTaskBase task : tasks) task.cancel(true);

        // The dialog is dismissed before its reference is cleared below, so a showing dialog is
        // not left attached to a destroyed activity.
        dismissUnbindDialog();
        unregisterForContextMenu(avatarView);
        sinaButton.setOnClickListener(null);
        twitterButton.setOnClickListener(null);
        facebookButton.setOnClickListener(null);
        weChatButton.setOnClickListener(null);
        googleButton.setOnClickListener(null);
        logoutButton.setOnClickListener(null);

        googleIcon.setImageBitmap(null);
        weChatIcon.setImageBitmap(null);
        facebookIcon.setImageBitmap(null);
        twitterIcon.setImageBitmap(null);
        sinaIcon.setImageBitmap(null);
        avatarView.setImageBitmap(null);
        avatarView.setContentDescription(null);

        if (boundAccounts != null) boundAccounts.clear();
        if (localCards != null) localCards.clear();
        // pendingSync is cancelled before it is cleared, so a pending cloud result is dropped
        // together with the screen.
        if (pendingSync != null) pendingSync.cancel();
        pendingSync = null;
        localCards = null;
        user = null;
        accountRepository = null;
        localAccountStore = null;
        sessionStore = null;
        boundAccounts = null;
        sinaButton = null;
        twitterButton = null;
        facebookButton = null;
        weChatButton = null;
        googleButton = null;
        googleIcon = null;
        weChatIcon = null;
        facebookIcon = null;
        twitterIcon = null;
        sinaIcon = null;
        avatarView = null;
        app = null;
        unbindDialog = null;
    }

    private void mergeCards(ArrayList cards, ArrayList entries) {

        // The store combines the cloud cards and entries with the local ones. The cache is then
        // reloaded and the combined list uploaded, so the cloud ends up with the merged set.
        localAccountStore.mergeCards(cards, entries);

        // refresh local cards data.
        localCards = localAccountStore.getCards();

        // upload cards to cloud
        syncCards(localCards, true);
    }

    private void syncCards(ArrayList cards, boolean merge) {
        startHelper();
        // The session id is read at call time, so an id that LoginTask saved from the cloud is the
        // one used for the upload.
        String id = sessionStore.getSessionId();
        runTask(new SyncCardsTask(id, cards, merge));
    }

    private class SyncCardsTask extends AsyncTaskBase<Void, ApiResult> {

        private String token;
        private ArrayList cards;
        private boolean merge;

        public SyncCardsTask(String sessionId, ArrayList cards, boolean merge) {
            this.token = sessionId;
            this.cards = cards;
            this.merge = merge;
        }

        @Override
        protected ApiResult doInBackground(Void... cardLists) {
            // Runs off the UI thread and uses the user and accountRepository fields, which are
            // still set because onDestroy cancels tasks before clearing them.
            return accountRepository.uploadCards(user, token, cards);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            stopHelper();
            // FIService is only started after a successful upload of merged data. finishWithResult
            // runs whether the upload failed or succeeded.
            if (result != null && result.isSuccess() && merge == true) {
                FIService.startSync(getApplicationContext());
            }
            finishWithResult();
        }
    }

    /**
     * 分享平台需要User ID， 就是这里的平台用户账号，可通过4步方式获得：
     * <p>
     * 1. 添加并初始化需要授权的平台；
     * 2. 指定平台SSO配置，true为客户端优先，false为Web优先；
     * 3. 设置事件回调，用于在回调中获取平台用户账号并保存；
     * 4. 发起获取平台用户账号的请求。
     */

    private PlatformActionListener platformListener = new PlatformCallback(this);

    /**
     * Created together with the activity and given a reference to it; its handling lives in
     * ResultHandler.
     */
    Handler handler = new ResultHandler(this);

    // 更新Icon
    private void updateShareIcon(int mode, String platformName) {
        // Receives account types ("weibo", "wechat" and so on) rather than ShareSDK platform
        // names. A type outside these five changes no icon.
        if ("weibo".equals(platformName)) {
            if (mode == modeOne) sinaIcon.setImageResource(R.drawable.share_weibo);
            else {
                sinaIcon.setImageResource(R.drawable.share_weibo_gray);
            }
        } else if ("twitter".equals(platformName)) {
            if (mode == modeOne) twitterIcon.setImageResource(R.drawable.share_twitter);
            else {
                twitterIcon.setImageResource(R.drawable.share_twitter_gray);
            }
        } else if ("facebook".equals(platformName)) {
            if (mode == modeOne) facebookIcon.setImageResource(R.drawable.share_facebook);
            else facebookIcon.setImageResource(R.drawable.share_facebook_gray);
        } else if ("wechat".equals(platformName)) {
            if (mode == modeOne) weChatIcon.setImageResource(R.drawable.share_wx);
            else weChatIcon.setImageResource(R.drawable.share_wx_gray);
        } else if ("google".equals(platformName)) {
            if (mode == modeOne) googleIcon.setImageResource(R.drawable.share_google);
            else googleIcon.setImageResource(R.drawable.share_google_gray);
        }
    }

    // 显示解绑对话框
    private void showUnbindDialog(String platName) {
        // One dialog is built on first use and reused. Later calls retarget the listener and
        // message, but only if the dialog is not already showing, so a tap while it is open has no
        // effect.
        if (unbindDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The platform name is placed into the unbind_account_msg string as its format
            // argument.
            String message = getString(R.string.unbind_account_msg, platName);
            builder.setMessage(message);
            builder.setNegativeButton(R.string.cancel, null);
            unbindListener = new UnbindClickListener();
            unbindListener.setPlatformName(platName);
            builder.setPositiveButton(R.string.confirm, unbindListener);
            unbindDialog = builder.show();
        } else {
            if (!unbindDialog.isShowing()) {
                String message = getString(R.string.unbind_account_msg, platName);
                unbindDialog.setMessage(message);
                unbindListener.setPlatformName(platName);
                unbindDialog.show();
            }
        }
    }

    private void dismissUnbindDialog() {
        // Safe to call when no dialog was ever built, which is the case in onDestroy if unbind was
        // never offered.
        if (null != unbindDialog && unbindDialog.isShowing()) unbindDialog.dismiss();
    }

    private void logout() {
        // startHelper here is paired with stopHelper in LogoutTask.onPostExecute.
        startHelper();
        runTask(new LogoutTask());
    }

    private class LogoutTask extends AsyncTaskBase<Void, ApiResult> {

        @Override
        protected ApiResult doInBackground(Void... params) {
            // Needs a non-null user; logout is reached from the logout button, which is only made
            // visible while a user is signed in.
            Logger.debug(getLocalClassName(), String.format("LogoutAsyncTask - %s", user.toString()));
            return accountRepository.logout(user.id);
        }

        @Override
        protected void onPostExecute(ApiResult resp) {
            stopHelper();
            // On failure nothing local changes: the user stays signed in and only a toast is
            // shown.
            if (resp == null || !resp.isSuccess()) {
                ToastHelper.show(R.string.sign_out_fail);
                return;
            }
            // Local state is cleared only after the server confirmed logout: the store, the app's
            // user, this screen's user, then each platform's cached authorization.
            resultAction = "com.galrilor.airindex.logout";
            setVisibilityIfChanged(logoutButton, View.GONE);
            localAccountStore.clear();
            app.setUser(null);
            user = null;
            for (ShareAccount account : boundAccounts) {
                // An account's platformName is used as is. If it is empty, the name is derived
                // from its type, and an account with neither is skipped.
                String plaformName = TextUtils.isEmpty(account.platformName) ?
                        (account.type == null ? null : Utils.toPlatformName(account.type)) : account.platformName;
                if (!TextUtils.isEmpty(plaformName))
                    ShareSDK.getPlatform(getApplicationContext(), plaformName).removeAccount();
            }
            boundAccounts.clear();
            sendBroadcast(new Intent("com.galrilor.airindex.logout"));
            refreshProfile();
        }
    }

    private class LoginTask extends AsyncTaskBase<ShareAccount, UserAccount> {

        private ShareAccount account;
        /**
         * Written in doInBackground and read in onPostExecute; the AsyncTask hand-off between the
         * two makes the value visible on the UI thread.
         */
        private boolean needsMerge = false;

        public LoginTask(ShareAccount account) {
            this.account = account;
        }

        @Override
        protected UserAccount doInBackground(ShareAccount... accountParm) {
            // The auth token is fetched once and kept on the app. A failed fetch ends the login as
            // a failure before any share login is tried.
            if (app.getAuthToken() == null) {
                AuthToken t = accountRepository.fetchAuthToken();
                if (!t.isSuccess()) {
                    return null;
                }
                app.setAuthToken(t.getValue());
            }

            UserAccount body = accountRepository.loginWithShare(account);
            // An unsuccessful login response is returned as is, and onPostExecute treats it as a
            // failure. Only a successful one goes on to fetch cloud data.
            if (body.isSuccess()) {
                CloudSyncResult r = accountRepository.fetchCloudData(body.id);
                // A failed cloud fetch turns the whole login into a failure even though the share
                // login succeeded, and onPostExecute then removes the platform's authorization.
                if (!r.isSuccess()) return null;
                String localId = sessionStore.getSessionId();
                String cloudId = r.getSessionId();
                // The cloud session id is adopted only when no local one exists, so an existing
                // local id always wins. localId was read before this save, so the upload below
                // reads the stored id again.
                if (!TextUtils.isEmpty(cloudId) && TextUtils.isEmpty(localId))
                    sessionStore.saveSessionId(cloudId);
                // With no cloud data, local cards are uploaded if any exist, or if a local session
                // id existed. Example: no cards but a saved id still uploads the empty list under
                // that id.
                if (r.noData) {
                    Logger.debug(getLocalClassName(), "1- 云端无数据, 但本地有数据, 直接覆盖云端");
                    ArrayList cards = getLocalCards();
                    if (!Utils.isEmpty(cards) || !TextUtils.isEmpty(localId)) {
                        accountRepository.uploadCards(body, sessionStore.getSessionId(), cards);
                    }
                } else {
                    // Each entry's account with state 1 must pass verifyAccount, and one failure
                    // ends the login as a failure. Each credential is then replaced by the value
                    // that app.resolveCredential returns.
                    if (!Utils.isEmpty(r.entries)) {
                        String plainSecret;
                        for (CardEntry entry : r.entries) {
                            if (entry.account.state == 1) {
                                if (!accountRepository.verifyAccount(entry.account, false).isSuccess()) return null;
                            }
                            plainSecret = app.resolveCredential(entry.account.credential);
                            entry.account.setCredential(plainSecret);
                        }
                    }
                    ArrayList cards = getLocalCards();
                    // An empty local list simply takes the cloud copy. A non-empty one is
                    // compared, and pendingSync is kept only when the cloud holds something
                    // missing locally.
                    if (Utils.isEmpty(cards)) {
                        localAccountStore.saveCards(r.cards, r.entries);
                    } else {
                        needsMerge = hasChanges(r.cards, r.entries);
                        if (needsMerge) {
                            pendingSync = r;
                        }
                    }
                }
            }
            return body;
        }

        @Override
        protected void onPostExecute(UserAccount resp) {
            stopHelper();
            // A null result covers a failed token fetch, cloud fetch or verification. In every
            // failure case the platform's cached authorization is removed so the next tap
            // authorizes again.
            if (null == resp || !resp.isSuccess()) {
                ToastHelper.show(R.string.sign_in_fail);
                ShareSDK.getPlatform(getApplicationContext(), account.platformName).removeAccount();
                return;
            }
            resultAction = "com.galrilor.airindex.login";
            // The bound accounts from the response are added to the list; the list is only cleared
            // on logout.
            boundAccounts.addAll(resp.boundAccounts);

            // loginType is copied from the share account's type, which is also what
            // updateShareIcon receives.
            resp.loginType = account.type;
            user = resp;
            localAccountStore.saveUser(user);
            app.setUser(user);
            setVisibilityIfChanged(logoutButton, View.VISIBLE);
            updateShareIcon(modeOne, resp.loginType);
            refreshProfile();
            showBoundIcons();
            sendBroadcast(new Intent("com.galrilor.airindex.login"));
            // With differing cloud data, the screen stays open and shows the avatar menu; its
            // choice later calls finishWithResult. Otherwise the screen may close right away.
            if (needsMerge) {
                avatarView.showContextMenu();
            } else {
                finishWithResult();
            }
        }
    }

    private class BindTask extends AsyncTaskBase<Void, ShareAccount> {

        private ShareAccount account;

        public BindTask(ShareAccount account) {
            this.account = account;
        }

        @Override
        protected ShareAccount doInBackground(Void... params) {
            // Binds the share account to the signed-in user's id; user must be non-null when this
            // task runs.
            return accountRepository.bindAccount(account, user.id);
        }

        @Override
        protected void onPostExecute(ShareAccount resp) {
            stopHelper();

            // On failure the platform's cached authorization is removed, leaving the account
            // unbound both locally and on the platform.
            if (null == resp || !resp.isSuccess()) {
                ToastHelper.show(R.string.binding_fail);
                ShareSDK.getPlatform(getApplicationContext(), account.platformName).removeAccount();
                return;
            }

            // On success the returned account, not the one passed in, is kept in memory and in the
            // store, and its type drives the icon.
            boundAccounts.add(resp);
            localAccountStore.addAccount(resp);
            updateShareIcon(modeOne, resp.type);
        }
    }

    private class UnbindTask extends AsyncTaskBase<Void, ApiResult> {

        private String accountId;

        public UnbindTask(String accountId) {
            this.accountId = accountId;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            // Runs with the user's id and the account id captured when the task was created.
            ApiResult result = accountRepository.unbindAccount(accountId, user.id);
            // The in-memory list and the local store are updated in onPostExecute on the UI
            // thread, and only on success.
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult resp) {
            stopHelper();
            if (null == resp || !resp.isSuccess())
                ToastHelper.show(R.string.unbind_fail);
            else {
                // The loop breaks right after remove, which keeps the for-each iterator from being
                // used again on the changed list. Only the first match is removed.
                int index = 0;
                for (ShareAccount account : boundAccounts) {
                    if (account.accountId.equals(accountId)) {
                        boundAccounts.remove(index);
                        break;
                    } else index++;
                }
                localAccountStore.removeAccount(accountId);
            }
        }
    }

    private class UnbindClickListener implements DialogInterface.OnClickListener {

        private String platformName;

        public void setPlatformName(String name) {
            this.platformName = name;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Removes the platform's cached authorization first, then hands the platform to the
            // listener used for sign-in with action code -1 and a null result; the follow-up
            // depends on that listener.
            Platform platform = ShareSDK.getPlatform(getApplicationContext(), platformName);
            platform.removeAccount();
            platformListener.onComplete(platform, -1, null);
        }
    }

    // 绑定
    private void bindAccount(ShareAccount account) {
        // Unlike logout and unbind, no startHelper call is made here, although
        // BindTask.onPostExecute calls stopHelper.
        runTask(new BindTask(account));
    }

    // 解绑
    final void unbindAccount(String accountId) {
        // startHelper here is paired with stopHelper in UnbindTask.onPostExecute.
        startHelper();
        runTask(new UnbindTask(accountId));
    }

    private ArrayList getLocalCards() {
        // The store is read only while the cache is null. Callers that change the store reassign
        // localCards themselves.
        if (localCards == null) {
            localCards = localAccountStore.getCards();
        }
        return localCards;
    }

    private boolean hasChanges(ArrayList cards, ArrayList entries) {
        // Returns true as soon as any cloud entry or card is not in the local list, compared with
        // contains and therefore with equals. Local cards missing from the cloud do not count.
        // Example: local [A, B] with cloud [A] gives false; cloud [A, C] gives true.
        ArrayList myCards = getLocalCards();
        ArrayList<CardItem> remoteCard = new ArrayList<CardItem>();
        if (!Utils.isEmpty(entries)) remoteCard.addAll(entries);
        if (!Utils.isEmpty(cards)) remoteCard.addAll(cards);
        for (CardItem card : remoteCard) {
            if (!myCards.contains(card)) {
                remoteCard.clear();
                return true;
            }
        }
        remoteCard.clear();
        return false;
    }

    private void finishWithResult() {
        // Without the "finish" extra the screen stays open after login or sync, and no result is
        // set here.
        if (finishOnSuccess) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void loginWithAccount(ShareAccount account) {
        // LoginTask ignores execute arguments and uses the account given to its constructor.
        runTask(new LoginTask(account));
    }

    // Kept so that onDestroy can cancel the tasks still running.
    private void runTask(AsyncTaskBase task) {
        // Tasks are never removed from the list, so finished ones stay until onDestroy, where
        // cancelling a finished AsyncTask has no effect.
        tasks.add(task);
        task.execute();
    }

}
