/*
 * Collects an account email for a password reset and hands it to the host activity, which onAttach
 * requires to implement ForgotPasswordCallback. onCreateView looks up the input and the reset
 * button, onViewCreated attaches the click listener and text watcher, and onDestroyView detaches
 * both and drops the view references. The reset button follows whether the input is non-empty.
 * Clicks closer than 800 ms apart are dropped before the text is passed to onResetRequested.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.galrilor.airindex.R;

import app.util2.EmptyTextWatcher;

public class ForgotPasswordFragment2 extends Fragment implements View.OnClickListener{

    private View rootView;
    private EditText emailInput;
    private View resetButton;

    private ForgotPasswordCallback callback;
    /**
     * Time of the last accepted click in epoch milliseconds. It starts at 0, so the first click
     * always passes the 800 ms check.
     */
    private long lastClickTime;

    public static ForgotPasswordFragment2 newInstance() {
        return new ForgotPasswordFragment2();
    }

    private EmptyTextWatcher textWatcher = new EmptyTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Enables the reset button only while the input holds at least one character. Until
            // the first edit, the button keeps the state set by the layout.
            Editable editable = emailInput.getText();
            resetButton.setEnabled(editable.length() > 0);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (ForgotPasswordCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement OnForgotPasswordListener");
        }
    }

    @Override
    public void onClick(View v) {
        long currentTimeMillis = System.currentTimeMillis();
        // Debounce: after a click accepted at 1000 ms, a click at 1500 ms (gap 500) is ignored and
        // leaves lastClickTime unchanged, while one at 1900 ms (gap 900) goes through.
        if (currentTimeMillis - lastClickTime < 800)
            return;
        lastClickTime = currentTimeMillis;

        String account = emailInput.getText().toString();
        // The text is passed as typed, without trimming.
        callback.onResetRequested(account);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.account_forgot_password_layout, container, false);
        emailInput = rootView.findViewById(R.id.account_email_id);
        resetButton = rootView.findViewById(R.id.account_forgot_password_btn);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        resetButton.setOnClickListener(null);
        emailInput.removeTextChangedListener(textWatcher);
        emailInput = null;
        resetButton = null;
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.Login_ForgotPassword);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resetButton.setOnClickListener(this);
        emailInput.addTextChangedListener(textWatcher);
    }

    public interface ForgotPasswordCallback {
        void onResetRequested(String account);
    }
}
