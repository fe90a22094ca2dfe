/*
 * Shows a login screen with buttons for third-party providers and, when the app config enables it,
 * an email and password form. It forwards each user choice to the hosting activity through
 * LoginListener. onCreateView looks up the views, onViewCreated attaches click and text listeners
 * to them, and onDestroyView detaches those listeners and nulls the fields, so the view fields are
 * valid only between those calls. Every click goes through one shared 800 ms debounce in onClick
 * before it becomes a provider key or an email action. The screen title is set on start and again
 * each time the fragment is shown after being hidden.
 */
package app.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.AppConfig;

import app.image.ImageLoader;
import app.util2.EmptyTextWatcher;

import java.util.Locale;

public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Time in milliseconds of the last click that onClick accepted. It starts at 0, so the first
     * click always passes the debounce.
     */
    private long lastClickTime;
    /**
     * The hosting activity, cast in onAttach and cleared in onDetach. onClick calls it without a
     * null check.
     */
    private LoginListener listener;

    /**
     * Set in onCreateView and nulled in onDestroyView. onViewCreated also reads it to find the
     * provider text labels.
     */
    private View rootView;

    // 登陆平台 View
    private LinearLayout wechatButton;
    private LinearLayout weiboButton;
    private LinearLayout twitterButton;
    private LinearLayout facebookButton;
    private LinearLayout googleButton;
    private ImageView appleButton;
    private ImageView wechatIcon;
    private ImageView weiboIcon;
    private ImageView facebookIcon;
    private ImageView twitterIcon;
    private ImageView googleIcon;

    private View emailLayout;

    // 邮箱登陆 View
    private EditText emailField;
    private EditText passwordField;
    private View loginButton;
    private TextView signupButton;
    private TextView forgotPasswordButton;
    private TextView platformsHint;

    /**
     * Builds the image request for the sign-in button from the app locale and the screen density,
     * then loads it into appleButton. Density is rounded to a whole scale, e.g. 2.625 becomes 3
     * and 1.5 becomes 2. The locale is joined as language_country, e.g. zh and CN give zh_CN.
     * appleButton must already be found, which holds because this runs at the end of
     * onViewCreated.
     */
    private void loadAppleButton() {
        Locale locale = App.Companion.getInstance().getAppLocale();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String joinLocale = language + "_" + country;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int scale = Math.round(metrics.density);

        // Asks for a 40 by 320 image at the computed scale.
        String imageUrl = String.format("https://appleid.cdn-apple.com/appleid/button?height=40&width=320&scale=%s&locale=%s", scale, joinLocale);
        ImageLoader.getInstance().display(appleButton, imageUrl);
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * Requires the host context to implement LoginListener. Any other host fails here with a
     * ClassCastException that names the context, rather than failing later on the first click.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (LoginListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLoginListener");
        }
    }

    /**
     * Debounces the click, then maps the clicked view id to a provider key or an email action. Ids
     * not listed in the switch do nothing.
     */
    @Override
    public void onClick(View view) {
        final long now = System.currentTimeMillis();
        final long interim = now - lastClickTime;
        // The window is shared by all buttons. Say a click is accepted at 1000. A click at 1500
        // (interim 500) is dropped and does not move lastClickTime, so a click at 1900 (interim
        // 900) is handled.
        if (interim < 800L) return;
        lastClickTime = now;

        switch (view.getId()) {
            case R.id.user_wechat_id: // 微信登陆
                listener.loginWithProvider("wechat");
                break;
            case R.id.user_sina_id: // 新浪微博登陆
                listener.loginWithProvider("weibo");
                break;
            case R.id.user_google_id: // Google 登陆
                listener.loginWithProvider("google");
                break;
            case R.id.user_facebook_id: // Facebook 登陆
                listener.loginWithProvider("facebook");
                break;
            case R.id.user_twitter_id: // Twitter 登陆
                listener.loginWithProvider("twitter");
                break;
            case R.id.user_apple_id: // Apple 登陆
                listener.loginWithProvider("apple");
                break;
            case R.id.user_login_btn: // 邮箱登陆
                // Passes the field text as typed, with no trimming or checks. The text watcher
                // enables this button only while both fields hold text.
                listener.loginWithEmail(emailField.getText().toString(), passwordField.getText().toString());
                break;
            case R.id.user_signup_btn: // 注册 button
                listener.onSignUp();
                break;
            case R.id.user_forgotpassword_btn: // 忘记密码
                listener.onForgotPassword();
                break;
        }
    }

    /**
     * Only inflates the layout and looks up views. onViewCreated runs after this, attaches the
     * listeners and needs every field found here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_login_layout, container, false);
        platformsHint = rootView.findViewById(R.id.user_platforms_login_hint);

        // 注册平台登陆按钮
        wechatButton = rootView.findViewById(R.id.user_wechat_id);
        weiboButton = rootView.findViewById(R.id.user_sina_id);
        twitterButton = rootView.findViewById(R.id.user_twitter_id);
        facebookButton = rootView.findViewById(R.id.user_facebook_id);
        googleButton = rootView.findViewById(R.id.user_google_id);
        appleButton = rootView.findViewById(R.id.user_apple_id);

        wechatIcon = rootView.findViewById(R.id.user_wechat_icon_id);
        weiboIcon = rootView.findViewById(R.id.user_sina_icon_id);
        twitterIcon = rootView.findViewById(R.id.user_twitter_icon_id);
        facebookIcon = rootView.findViewById(R.id.user_facebook_icon_id);
        googleIcon = rootView.findViewById(R.id.user_google_icon_id);

        // 注册 email 登陆 View
        emailLayout = rootView.findViewById(R.id.user_email_layout);
        emailField = rootView.findViewById(R.id.user_email_id);
        passwordField = rootView.findViewById(R.id.user_password_id);
        loginButton = rootView.findViewById(R.id.user_login_btn);
        signupButton = rootView.findViewById(R.id.user_signup_btn);
        forgotPasswordButton = rootView.findViewById(R.id.user_forgotpassword_btn);

        return rootView;
    }

    /**
     * Undoes the wiring done in onViewCreated and drops every view reference, because the fragment
     * instance can outlive its view, e.g. while on the back stack. The view fields stay null until
     * onCreateView runs again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        appleButton.setOnClickListener(null);
        weiboButton.setOnClickListener(null);
        twitterButton.setOnClickListener(null);
        facebookButton.setOnClickListener(null);
        wechatButton.setOnClickListener(null);
        googleButton.setOnClickListener(null);
        loginButton.setOnClickListener(null);
        signupButton.setOnClickListener(null);
        forgotPasswordButton.setOnClickListener(null);

        // The watcher reads emailField, passwordField and loginButton, so it is removed before
        // those fields are nulled below.
        emailField.removeTextChangedListener(textWatcher);
        passwordField.removeTextChangedListener(textWatcher);
        googleIcon.setImageBitmap(null);
        wechatIcon.setImageBitmap(null);
        facebookIcon.setImageBitmap(null);
        twitterIcon.setImageBitmap(null);
        weiboIcon.setImageBitmap(null);

        googleButton = null;
        wechatButton = null;
        weiboButton = null;
        twitterButton = null;
        facebookButton = null;
        appleButton = null;
        googleIcon = null;
        wechatIcon = null;
        facebookIcon = null;
        twitterIcon = null;
        weiboIcon = null;
        emailField = null;
        emailLayout = null;
        passwordField = null;
        loginButton = null;
        signupButton = null;
        forgotPasswordButton = null;
        platformsHint = null;

        rootView = null;
    }

    /**
     * Cleared so the fragment no longer holds the detached activity. onClick must not run after
     * this point.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Hide and show transactions do not rerun onStart, so the title is restored here when the
     * fragment becomes visible again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            getActivity().setTitle(R.string.Login_SyncPromptTitle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.Login_SyncPromptTitle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // 设置平台登陆事件
        appleButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        weiboButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);

        // 设置 email 登陆事件
        loginButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);
        emailField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);

        // One drawable instance serves as the end-side arrow on up to seven text views.
        Drawable arrow = VectorDrawableCompat.create(getResources(), R.drawable.arrow_right_gray, getActivity().getTheme());
        // 判断是否需要显示邮箱登陆
        AppConfig config = App.Companion.getInstance().getBrandRegistry();
        if (config != null && config.emailLoginEnabled) {
            emailLayout.setVisibility(View.VISIBLE);
            platformsHint.setText(R.string.Login_PlatformsSectionTitle);
            forgotPasswordButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null);
            signupButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null);
        }

        // These labels are looked up locally instead of being kept as fields, so onDestroyView has
        // nothing to release for them.
        TextView wechatText = rootView.findViewById(R.id.user_wechat_text_id);
        wechatText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null);

        TextView sinaText = rootView.findViewById(R.id.user_sina_text_id);
        sinaText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null);

        TextView twitterText = rootView.findViewById(R.id.user_twitter_text_id);
        twitterText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null);

        TextView facebookText = rootView.findViewById(R.id.user_facebook_text_id);
        facebookText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null);

        TextView googleText = rootView.findViewById(R.id.user_google_text_id);
        googleText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null);

        loadAppleButton();
    }

    /**
     * Runs on every change to either field and enables the login button only when both fields hold
     * at least one character. For example, an email with an empty password leaves it disabled.
     * Until the first edit, the button keeps its layout state.
     */
    private EmptyTextWatcher textWatcher = new EmptyTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Editable email = emailField.getText();
            Editable password = passwordField.getText();
            boolean enabled = email.length() > 0 && password.length() > 0;
            loginButton.setEnabled(enabled);
        }
    };

    /**
     * Implemented by the host activity. It receives one of the provider keys wechat, weibo,
     * google, facebook, twitter or apple, or the email and password, or the sign-up or
     * forgot-password action.
     */
    public interface LoginListener {
        void loginWithProvider(String provider);
        void loginWithEmail(String email, String password);
        void onForgotPassword();
        void onSignUp();
    }
}
