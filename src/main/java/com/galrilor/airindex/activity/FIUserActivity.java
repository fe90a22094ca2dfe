package com.galrilor.airindex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.AccountBean;
import com.galrilor.airindex.fragment.AccountProfileFragment;
import com.galrilor.airindex.widget.ToastHelper;

import ads.AppEvents;
import app.ads.UserLoginManager;
import app.api.BaseResponse;
import app.fragments.ChangePasswordFragment;
import app.fragments.ForgotPasswordFragment2;
import app.fragments.LoginFragment;

/**
 * 功能：帐户页. Signs in (email or a platform), signs up, resets and changes the password, signs
 * out and deletes the account, all through UserLoginManager; shows the login page while no
 * account is stored and the profile page once there is one. Started for a result, it finishes
 * with RESULT_OK after a sign-in.
 */
public class FIUserActivity extends DABasicActivity implements UserLoginManager.UserView,
        LoginFragment.LoginListener, ForgotPasswordFragment2.ForgotPasswordCallback,
        ChangePasswordFragment.PasswordChangeCallback, AccountProfileFragment.OnLogoutListener {

    private static final String EXTRA_BRAND = "brand";
    private static final String EXTRA_FOR_RESULT = "forResult";
    private static final String logTag = "FIUserActivity";

    private UserLoginManager loginManager;
    private boolean forResult;

    public static void start(Context context) {
        context.startActivity(new Intent(context, FIUserActivity.class));
    }

    public static void startForResult(Fragment fragment, int requestCode) {
        startForResult(fragment, null, requestCode);
    }

    /**
     * brandKey names the brand the sign-in is for; it is tracked with the login.
     */
    public static void startForResult(Fragment fragment, String brandKey, int requestCode) {
        Intent intent = new Intent(fragment.requireContext(), FIUserActivity.class);
        intent.putExtra(EXTRA_BRAND, brandKey);
        intent.putExtra(EXTRA_FOR_RESULT, true);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentView = new FrameLayout(this);
        contentView.setId(R.id.fragment_container_id);
        setContentView(contentView);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        forResult = intent.getBooleanExtra(EXTRA_FOR_RESULT, false);
        loginManager = new UserLoginManager(this, intent.getStringExtra(EXTRA_BRAND));
        if (savedInstanceState == null) {
            if (loginManager.getCurrentUser() == null) showPage(LoginFragment.newInstance(), false);
            else showPage(AccountProfileFragment.newInstance(), false);
        }
    }

    /**
     * Replaces the page on screen; a page added to the back stack returns to the one before it.
     */
    private void showPage(Fragment page, boolean addToBackStack) {
        getSupportFragmentManager().popBackStackImmediate();
        if (addToBackStack) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_id, page)
                    .addToBackStack(null)
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_id, page)
                    .commitNow();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loginManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEvents.reportPageStart(logTag);
        AppEvents.reportResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEvents.reportPageEnd(logTag);
        AppEvents.reportPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loginManager.release();
        loginManager = null;
    }

    /** Called by UserLoginManager when a sign-up or a sync of the signed-in account is done. */
    public void onSyncFinished() {
        onLoginSuccess();
    }

    //////////////// LoginFragment.LoginListener
    @Override
    public void loginWithProvider(String provider) {
        loginManager.signInWithPlatform(provider);
    }

    @Override
    public void loginWithEmail(String email, String password) {
        loginManager.loginWithCredentials(email, password);
    }

    @Override
    public void onForgotPassword() {
        showPage(ForgotPasswordFragment2.newInstance(), true);
    }

    /**
     * Signs up with the email and password typed on the login page.
     */
    @Override
    public void onSignUp() {
        EditText email = findViewById(R.id.user_email_id);
        EditText password = findViewById(R.id.user_password_id);
        loginManager.loginEmailAccount(email.getText().toString(), password.getText().toString(), null);
    }

    //////////////// password pages
    @Override
    public void onResetRequested(String account) {
        loginManager.resetPassword(account);
    }

    @Override
    public void onPasswordSubmit(String oldPassword, String newPassword) {
        // UserLoginManager hands these on as changePassword(email, oldPassword, newPassword).
        loginManager.changePassword(oldPassword, newPassword);
    }

    //////////////// AccountProfileFragment.OnLogoutListener
    @Override
    public void onLogout() {
        loginManager.startUnbind();
    }

    @Override
    public void onAccountDeleted() {
        loginManager.startLogout();
    }

    @Override
    public void onChangePassword() {
        showPage(ChangePasswordFragment.newInstance(), true);
    }

    //////////////// UserLoginManager.UserView
    /**
     * A null or failed account is a failed sign-in.
     */
    @Override
    public void onUserUpdated(AccountBean user) {
        if (user == null || !user.isSuccess()) ToastHelper.show(R.string.settings_user_sign_in_fail);
    }

    @Override
    public void onLoginSuccess() {
        if (forResult) {
            setResult(RESULT_OK);
            finish();
        } else {
            showPage(AccountProfileFragment.newInstance(), false);
        }
    }

    @Override
    public void onCloudBindChanged(boolean isBound) {
        onLogoutResult(isBound);
    }

    @Override
    public void onLogoutResult(boolean isSuccess) {
        if (isSuccess) {
            showPage(LoginFragment.newInstance(), false);
        } else {
            ToastHelper.show(R.string.network_request_invalid);
        }
    }

    /**
     * The answer of a password reset or change: back to the page before on success.
     */
    @Override
    public void showResult(BaseResponse response) {
        if (response.isSuccess()) {
            ToastHelper.show(R.string.Common_Done);
            getSupportFragmentManager().popBackStack();
        } else {
            ToastHelper.show(R.string.network_request_invalid);
        }
    }

    @Override
    public void showLastSync(String expireTime) {
        ToastHelper.show(getString(R.string.Login_AdFreeUntil, expireTime));
        onLoginSuccess();
    }
}
