/*
 * Shows the login screen and forwards each user action to the host activity through LoginListener,
 * which the host must implement. onCreateView looks up the platform rows, icons, email fields and
 * buttons; onViewCreated attaches this fragment as the shared click listener and adds a text
 * watcher, and it reveals the email section only when the app's ApiResponse allows email login.
 * Clicks that come within 800 ms of the last accepted click are ignored. onDestroyView removes the
 * listeners and clears every view reference, and onDetach drops the host.
 */
package com.galrilor.airindex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.ApiResponse;
import com.galrilor.airindex.utils.FormTextWatcher;

public class LoginFragment extends android.support.v4.app.Fragment implements View.OnClickListener{

    /**
     * Set in onAttach and cleared in onDetach, so it is only valid while the fragment is attached.
     */
    private LoginListener listener;
    private View rootView;

    private LinearLayout sinaLayout;
    private LinearLayout twitterLayout;
    private LinearLayout facebookLayout;
    private LinearLayout wechatLayout;
    private LinearLayout googleLayout;

    private ImageView googleIcon;
    private ImageView wechatIcon;
    private ImageView facebookIcon;
    private ImageView twitterIcon;
    private ImageView sinaIcon;
    // email layout
    private View emailLayout;
    EditText emailEdit;
    EditText passwordEdit;
    // login & register
    View loginButton;
    private TextView signUpButton;
    private TextView forgotPasswordButton;
    private TextView platformsHint;
    /**
     * Time of the last accepted click in milliseconds; it starts at 0, so the first click always
     * passes.
     */
    private long lastClickTime;

    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public and empty.
     */
    public LoginFragment() {
        // Required empty public constructor
    }

    public static LoginFragment newInstance(){
        return new LoginFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            // The cast is rethrown with a message naming the context, so attaching to a host
            // without LoginListener fails at once, not at the first click.
            listener = (LoginListener) context;
        }catch (ClassCastException error){
            throw new ClassCastException(context.toString()+" must implement OnLoginListener");
        }
    }

    @Override
    public void onClick(View v) {
        long time = System.currentTimeMillis();
        // Only accepted clicks update lastClickTime: clicks at 1000, 1500 and 1900 ms give 500 <
        // 800 so the second is ignored, then 900 from 1000 so the third is accepted.
        if(time - lastClickTime < 800) return;
        lastClickTime = time;
        switch (v.getId()){
            // Each platform row sends a fixed key; the host decides what each key means.
            case R.id.user_sina_id: listener.loginWithPlatform("weibo"); break;
            case R.id.user_twitter_id: listener.loginWithPlatform("twitter");break;
            case R.id.user_facebook_id: listener.loginWithPlatform("facebook"); break;
            case R.id.user_wechat_id: listener.loginWithPlatform("wechat"); break;
            case R.id.user_google_id: listener.loginWithPlatform("google"); break;
            case R.id.user_login_btn:
                // The raw email and password text is passed on with no checks here.
                listener.login(emailEdit.getText().toString(), passwordEdit.getText().toString());
                break;
            case R.id.user_signup_btn: listener.signUp(); break;
            case R.id.user_forgotpassword_btn: listener.forgotPassword();break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view tree is inflated every time; every reference below belongs to it and is
        // cleared in onDestroyView.
        rootView = inflater.inflate(R.layout.fragment_login_layout, container, false);
        platformsHint = (TextView) rootView.findViewById(R.id.user_platforms_login_hint);

        wechatLayout = (LinearLayout) rootView.findViewById(R.id.user_wechat_id);
        sinaLayout = (LinearLayout) rootView.findViewById(R.id.user_sina_id);
        twitterLayout = (LinearLayout) rootView.findViewById(R.id.user_twitter_id);
        facebookLayout = (LinearLayout) rootView.findViewById(R.id.user_facebook_id);
        googleLayout = (LinearLayout) rootView.findViewById(R.id.user_google_id);

        wechatIcon = (ImageView) rootView.findViewById(R.id.user_wechat_icon_id);
        sinaIcon = (ImageView) rootView.findViewById(R.id.user_sina_icon_id);
        twitterIcon = (ImageView) rootView.findViewById(R.id.user_twitter_icon_id);
        facebookIcon = (ImageView) rootView.findViewById(R.id.user_facebook_icon_id);
        googleIcon = (ImageView) rootView.findViewById(R.id.user_google_icon_id);

        emailLayout = rootView.findViewById(R.id.user_email_layout);
        emailEdit = (EditText) rootView.findViewById(R.id.user_email_id);
        passwordEdit = (EditText) rootView.findViewById(R.id.user_password_id);

        loginButton = rootView.findViewById(R.id.user_login_btn);
        signUpButton = (TextView) rootView.findViewById(R.id.user_signup_btn);
        forgotPasswordButton = (TextView) rootView.findViewById(R.id.user_forgotpassword_btn);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This fragment is the one click listener for every row and button, and onClick tells them
        // apart by view id.
        wechatLayout.setOnClickListener(this);
        sinaLayout.setOnClickListener(this);
        twitterLayout.setOnClickListener(this);
        facebookLayout.setOnClickListener(this);
        googleLayout.setOnClickListener(this);

        loginButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);

        // One watcher instance is shared by both fields, so the same object must be removed from
        // both in onDestroyView.
        emailEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);

        Resources res = getResources();
        Activity activity = getActivity();
        Resources.Theme theme = activity.getTheme();
        // One vector arrow built against the activity theme is reused as the right-hand drawable
        // on every text view below.
        VectorDrawableCompat drawable = VectorDrawableCompat.create(res, R.drawable.arrow_right_gray, theme);

        FIApp app = FIApp.getInstance();
        ApiResponse apiResponse = app.getApiResponse();
        // The email section appears only when the ApiResponse exists and enables email login;
        // otherwise these views keep their inflated state and get no arrow.
        if(apiResponse != null && apiResponse.emailLoginEnabled) {
            emailLayout.setVisibility(View.VISIBLE);
            platformsHint.setText(R.string.Login_PlatformsSectionTitle);
            forgotPasswordButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            signUpButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }

        // The platform labels always get the arrow, whatever the email setting is.
        TextView wechatTextView = (TextView) rootView.findViewById(R.id.user_wechat_text_id);
        wechatTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        TextView sinaTextView = (TextView) rootView.findViewById(R.id.user_sina_text_id);
        sinaTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        TextView twitterTextView = (TextView) rootView.findViewById(R.id.user_twitter_text_id);
        twitterTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        TextView facebookTextView = (TextView) rootView.findViewById(R.id.user_facebook_text_id);
        facebookTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        TextView googleTextView = (TextView) rootView.findViewById(R.id.user_google_text_id);
        googleTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host after detach means a late click would hit a null listener.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is set again on each start and on each unhide, because another fragment in the
        // same activity may have changed it.
        getActivity().setTitle(R.string.Login_SyncPromptTitle);
    }

    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) getActivity().setTitle(R.string.Login_SyncPromptTitle);
    }

    @Override
    public void onDestroyView() {
        // The views are unhooked and released after the superclass call; the fields must be null
        // before the next onCreateView refills them.
        super.onDestroyView();
        sinaLayout.setOnClickListener(null);
        twitterLayout.setOnClickListener(null);
        facebookLayout.setOnClickListener(null);
        wechatLayout.setOnClickListener(null);
        googleLayout.setOnClickListener(null);

        loginButton.setOnClickListener(null);
        signUpButton.setOnClickListener(null);
        forgotPasswordButton.setOnClickListener(null);

        emailEdit.removeTextChangedListener(textWatcher);
        passwordEdit.removeTextChangedListener(textWatcher);

        // Clears the images first, then drops every view reference so none outlives its view tree.
        googleIcon.setImageBitmap(null);
        wechatIcon.setImageBitmap(null);
        facebookIcon.setImageBitmap(null);
        twitterIcon.setImageBitmap(null);
        sinaIcon.setImageBitmap(null);
        sinaLayout = null;
        twitterLayout = null;
        facebookLayout = null;
        wechatLayout = null;
        googleLayout = null;
        googleIcon = null;
        wechatIcon = null;
        facebookIcon = null;
        twitterIcon = null;
        sinaIcon = null;
        passwordEdit = null;
        emailEdit = null;
        emailLayout = null;
        loginButton = null;
        signUpButton = null;
        forgotPasswordButton = null;
        platformsHint = null;
        rootView = null;
    }

    /**
     * Created once per fragment; since the field survives view recreation, each new view tree adds
     * the same watcher.
     */
    private FormTextWatcher textWatcher = new LoginTextWatcher(this);

    /**
     * Contract the host activity must implement; onAttach fails if it does not.
     */
    public interface LoginListener{
        void login(String email, String password);
        void loginWithPlatform(String platform);
        void forgotPassword();
        void signUp();
    }
}
