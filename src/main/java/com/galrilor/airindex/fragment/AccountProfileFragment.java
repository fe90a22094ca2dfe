/*
 * Shows the signed-in account's avatar and nickname with buttons for logout, account deletion and
 * password change, and hands each press to the host activity through OnLogoutListener. onAttach
 * loads the account from App.getInstance().getIndexConfig() and casts the host to the listener.
 * onCreateView finds the views, and onViewCreated fills and wires them from that account, so both
 * of those must run before onViewCreated. Deletion first shows a confirmation dialog, and
 * showDeletePurchaseDialog opens a second dialog that uses DeletePurchaseListener. onDestroyView
 * releases the view references and onDetach drops the listener.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.AccountBean;

import app.image.ImageLoader;
import app.util2.Log2;

/**
 * 用户信息
 * <p>
 * 更改密码/注销/删除帐号
 */
public class AccountProfileFragment extends Fragment implements View.OnClickListener {

    /**
     * This is the host activity, cast in onAttach. It is null after onDetach.
     */
    OnLogoutListener listener;

    private ImageView avatarView;
    private TextView nicknameView;
    private View changePasswordButton;
    private View logoutButton;
    private View deleteAccountButton;
    private View rootView;

    private AccountBean user;
    /**
     * Holds the time in milliseconds of the last accepted click, for the 800 ms guard in onClick.
     * It starts at 0, so the first click is always accepted.
     */
    private long lastClickTime;

    public static AccountProfileFragment newInstance() {
        return new AccountProfileFragment();
    }

    // 监听 个人资料页面 与 activity 的交互
    public interface OnLogoutListener {

        void onLogout();

        void onAccountDeleted();

        void onChangePassword();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log2.logDebug("ProfileFragment", "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // 退出登录
        logoutButton.setOnClickListener(this);
        // 删除帐号
        deleteAccountButton.setOnClickListener(this);

        // 密码更改信息
        if (TextUtils.isEmpty(user.accountType) || "email".equals(user.accountType)) {
            // Only accounts with an empty type or the type "email" get a working password button.
            // Every other type has the button hidden and never gives it a listener.
            changePasswordButton.setOnClickListener(this);
        } else {
            changePasswordButton.setVisibility(View.GONE);
        }

        // Falls back to the account's email when the nickname is empty.
        nicknameView.setText(TextUtils.isEmpty(user.nickName) ? user.email : user.nickName);
        // 加载头像
        ImageLoader.getInstance().displayWithDescription(avatarView, user.avatarUrl, user.avatarUrl, R.drawable.menu_avatar);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // user is assigned before the cast, so it stays set even when the host fails the cast
            // and the exception is rethrown with the host's description.
            user = App.getInstance().getIndexConfig();
            listener = (OnLogoutListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLogoutListener");
        }
    }

    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        // Clicks at 1000 and 1500 ms keep only the first, because 500 is under 800. Clicks at 1000
        // and 1900 ms keep both. A rejected click does not move lastClickTime, so the window
        // always counts from the last accepted click.
        if (clickTime - lastClickTime < 800) {
            return;
        }
        lastClickTime = clickTime;

        // Ids other than these three do nothing, but they still reset the click window.
        switch (v.getId()) {
            case R.id.user_delete_account_btn:
                showDeleteAccountDialog();
                break;
            case R.id.user_logout_btn:
                listener.onLogout();
                break;
            case R.id.user_change_password_btn:
                listener.onChangePassword();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.account_profile_layout, container, false);
        avatarView = (ImageView) rootView.findViewById(R.id.user_avatarView_id);
        nicknameView = (TextView) rootView.findViewById(R.id.user_nickname_id);
        changePasswordButton = rootView.findViewById(R.id.user_change_password_btn);
        logoutButton = rootView.findViewById(R.id.user_logout_btn);
        deleteAccountButton = rootView.findViewById(R.id.user_delete_account_btn);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log2.logDebug("ProfileFragment", String.format("onHiddenChanged(hidden = %s)", hidden));
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Showing a hidden fragment does not run onStart again, so the title is also set here.
            getActivity().setTitle(R.string.Login_SyncPromptTitle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log2.logDebug("ProfileFragment", "onStart()");
        getActivity().setTitle(R.string.Login_SyncPromptTitle);
    }

    @Override
    public void onResume() {
        Log2.logDebug("ProfileFragment", "onResume()");
        super.onResume();
    }

    @Override
    public void onStop() {
        Log2.logDebug("ProfileFragment", "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log2.logDebug("ProfileFragment", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log2.logDebug("ProfileFragment", "onDestroyView()");
        super.onDestroyView();

        // The button listeners and the avatar's image and description are cleared before the view
        // references are dropped.
        changePasswordButton.setOnClickListener(null);
        logoutButton.setOnClickListener(null);
        deleteAccountButton.setOnClickListener(null);

        avatarView.setContentDescription(null);
        avatarView.setImageBitmap(null);

        changePasswordButton = null;
        logoutButton = null;
        avatarView = null;
        nicknameView = null;
        rootView = null;
    }

    @Override
    public void onDetach() {
        Log2.logDebug("ProfileFragment", "onDetach()");
        super.onDetach();
        // After detaching, no button press can reach the host.
        listener = null;
    }

    private void showDeleteAccountDialog() {
        // The dialog can be cancelled. "No" only closes it, and "Yes" passes control to a
        // DeleteAccountListener holding this fragment.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setTitle(R.string.Login_DeleteAccountTitle);
        builder.setMessage(R.string.Login_DeleteAccountContent);
        builder.setNegativeButton(R.string.Text_No, null);
        builder.setPositiveButton(R.string.Text_Yes, new DeleteAccountListener(this));
        builder.show();
    }

    /**
     * Unlike showDeleteAccountDialog, this has package access. "Yes" passes control to a
     * DeletePurchaseListener holding this fragment.
     */
    final void showDeletePurchaseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setMessage(R.string.Login_DeleteAccountPurchase);
        builder.setNegativeButton(R.string.Text_No, null);
        builder.setPositiveButton(R.string.Text_Yes, new DeletePurchaseListener(this));
        builder.show();
    }
}
