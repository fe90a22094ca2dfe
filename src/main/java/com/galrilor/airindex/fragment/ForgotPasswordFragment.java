/*
 * Form that asks for the account email for a password reset. A text watcher enables the submit
 * button only while isEmailValid accepts the text, and a click passes the email to the host
 * activity through OnForgotPasswordListener, ignoring taps closer than 800 ms. The listeners are
 * attached in onViewCreated and removed in onDestroyView.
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
 * user Forgot password
 */
public class ForgotPasswordFragment extends Fragment implements View.OnClickListener
{
    private OnForgotPasswordListener listener;
    private View rootView;

    EditText emailInput;
    View submitButton;

    /** 上次点击时间*/
    private long lastClickTime;

    private FormTextWatcher emailTextWatcher = new FormTextWatcher() {
        @Override
        public void onInputChanged(TextView view, String text) {
            super.onInputChanged(view, text);

            // Checks only the text of the email field that changed.
            boolean enable = isEmailValid(text);
            submitButton.setEnabled(enable);
        }
    };

    private boolean isEmailValid(String email)
    {
        int atIndex = email.indexOf("@");
        if(atIndex < 1) return false;

        int lastIndex = email.length()-1;
        int dotIndex = email.lastIndexOf(".");
        if(dotIndex < (atIndex + 1)) return false;
        if(dotIndex >= lastIndex) return false;
        return true;
    }

    public static ForgotPasswordFragment newInstance(){
        return new ForgotPasswordFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try {
            // The host activity must implement OnForgotPasswordListener; otherwise attaching fails
            // with a ClassCastException that names the host.
            listener = (OnForgotPasswordListener)context;
        }catch (ClassCastException exception){
            throw new ClassCastException(context.toString() + " must implement OnForgotPasswordListener");
        }
    }

    @Override
    public void onClick(View v)
    {
        long current = System.currentTimeMillis();
        // Taps less than 800 ms after the last accepted one are dropped; taps at 1000 and 1500 ms
        // send once.
        if(( current - lastClickTime ) < 800 )return;
        lastClickTime = current;

        listener.onForgotPassword(emailInput.getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.account_forgot_password_layout, container, false);
        emailInput = (EditText) rootView.findViewById(R.id.account_email_id);
        submitButton = rootView.findViewById(R.id.account_forgot_password_btn);
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // 取消点击事件
        submitButton.setOnClickListener(null);
        // 取消文本监听
        emailInput.removeTextChangedListener(emailTextWatcher);

        // The view references are dropped after the listeners are removed, and onCreateView sets
        // them again.
        emailInput = null;
        submitButton = null;
        rootView = null;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Sets the host title each time the fragment starts.
        getActivity().setTitle(R.string.Login_ForgotPassword);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Attached once the views exist; the watcher writes the button state, so submitButton must
        // already be set.
        submitButton.setOnClickListener(this);
        emailInput.addTextChangedListener(emailTextWatcher);
    }

    public interface OnForgotPasswordListener
    {
        void onForgotPassword(String email);
    }
}
