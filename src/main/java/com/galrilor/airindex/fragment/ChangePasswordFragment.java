/*
 * Form for changing the account password with old, new and confirmation fields. The shared text
 * watcher enables the submit button only while isInputDataValid passes, and a click hands the old
 * and new password to the host activity through OnChangePasswordListener. The listeners are
 * attached in onViewCreated and removed in onDestroyView, and the host reference lives from
 * onAttach to onDetach.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.util.FormTextWatcher;

/**
 * Change password
 */
public class ChangePasswordFragment extends Fragment implements View.OnClickListener
{
    private OnChangePasswordListener listener;

    private View rootView;
    EditText oldPasswordInput;
    EditText newPasswordInput;
    EditText confirmPasswordInput;
    View submitButton;

    /** 上次点击时间*/
    private long lastClickTime;

    /**
     * The one watcher is added to all three fields, so any edit re-checks the whole form and sets
     * the button's enabled state.
     */
    private FormTextWatcher passwordTextWatcher = new FormTextWatcher() {
        @Override
        public void onInputChanged(TextView view, String text) {
            super.onInputChanged(view, text);
            boolean enable = isInputDataValid();
            submitButton.setEnabled(enable);
        }
    };

    public static ChangePasswordFragment newInstance()
    {
        return new ChangePasswordFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try {
            // The host activity must implement OnChangePasswordListener; otherwise attaching fails
            // with a ClassCastException that names the host.
            listener = (OnChangePasswordListener)context;
        }catch (ClassCastException exception){
            throw new ClassCastException(context.toString() + " must implement OnChangePasswordListener");
        }
    }

    @Override
    public void onClick(View v)
    {
        long current = System.currentTimeMillis();
        // Taps less than 800 ms after the last accepted tap are ignored; taps at 1000 and 1500 ms
        // send only once.
        if(( current - lastClickTime ) < 800 )return;
        lastClickTime = current;

        // The confirmation field is not sent; the watcher enables the button only while it matches
        // the new password.
        listener.onChangePassword(oldPasswordInput.getText().toString(), newPasswordInput.getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.account_change_password_layout, container, false);
        oldPasswordInput = (EditText) rootView.findViewById(R.id.account_old_password_id);
        newPasswordInput = (EditText) rootView.findViewById(R.id.account_password1_id);
        confirmPasswordInput = (EditText) rootView.findViewById(R.id.account_password2_id);
        submitButton = rootView.findViewById(R.id.account_button_id);
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Removes the listeners added in onViewCreated before dropping the view references, so the
        // watcher no longer touches released fields.
        super.onDestroyView();
        // 取消点击事件
        submitButton.setOnClickListener(null);
        // 取消文本监听
        oldPasswordInput.removeTextChangedListener(passwordTextWatcher);
        newPasswordInput.removeTextChangedListener(passwordTextWatcher);
        confirmPasswordInput.removeTextChangedListener(passwordTextWatcher);

        oldPasswordInput = null;
        newPasswordInput = null;
        confirmPasswordInput = null;
        submitButton = null;
        rootView = null;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared here, so onClick must not run after detach.
        listener = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Sets the host title each time the fragment starts.
        getActivity().setTitle(R.string.Login_ChangePassword);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // 设置按钮点击事件
        submitButton.setOnClickListener(this);
        // The watcher is attached after submitButton exists because onInputChanged writes its
        // enabled state.
        oldPasswordInput.addTextChangedListener(passwordTextWatcher);
        newPasswordInput.addTextChangedListener(passwordTextWatcher);
        confirmPasswordInput.addTextChangedListener(passwordTextWatcher);
    }

    /** 验证表单数据*/
    private boolean isInputDataValid()
    {
        // All three fields must be non-empty and the new password must equal the confirmation; for
        // example "a", "abc", "abd" fails and "a", "abc", "abc" passes. There is no other length
        // rule.
        final String oldPs = oldPasswordInput.getText().toString();
        if( oldPs.length() < 1 ) return false;

        final String newPs = newPasswordInput.getText().toString();
        if( newPs.length() < 1 ) return false;

        final String repeatPs = confirmPasswordInput.getText().toString();
        if( repeatPs.length() < 1 ) return false;

        if(!newPs.equals(repeatPs)) return false;

        return true;
    }

    /**
     * Implemented by the host activity, which performs the actual password change.
     */
    public interface OnChangePasswordListener
    {
        void onChangePassword(String oldPassword, String newPassword);
    }
}
