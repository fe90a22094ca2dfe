/*
 * Collects an old password and a new one typed twice, and passes the old and new values to the
 * host activity through PasswordChangeCallback when the submit view is clicked. onAttach takes the
 * host as the callback, and onCreateView looks up the three fields and the button. onViewCreated
 * then wires the click listener and one shared text watcher; onDestroyView removes that wiring and
 * drops the view references, and onDetach drops the callback. The watcher enables the button only
 * when the old and new fields are non-empty and the confirmation matches, and onClick ignores
 * repeat taps within 800 ms.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.galrilor.airindex.R;

import app.util2.EmptyTextWatcher;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener {

	/**
	 * Host activity, set in onAttach and cleared in onDetach; onClick relies on it being non-null
	 * while the view exists.
	 */
	private PasswordChangeCallback callback;

	private EditText oldPassword;
	private EditText newPassword;
	private EditText confirmPassword;
	private View submitButton;

	private View rootView;
	/**
	 * Time in ms of the last accepted click; it starts at 0, so the first tap passes the 800 ms
	 * check because the current time is far above 800.
	 */
	private long lastClickTime;

	public static ChangePasswordFragment newInstance() {
		return new ChangePasswordFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement PasswordChangeCallback; otherwise attaching fails with a
		// ClassCastException that names the host.
		try {
			callback = (PasswordChangeCallback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnChangePasswordListener");
		}
	}

	@Override
	public void onClick(View v) {
		final long time = System.currentTimeMillis();
		// Debounce: if a tap was accepted at 500 ms, a tap at 1000 ms (gap 500) is dropped, while
		// a tap at 1400 ms (gap 900) is sent and becomes the new reference time.
		if (time - lastClickTime < 800) {
			return;
		}
		lastClickTime = time;
		// Only the old and new values are sent; the confirmation field serves just the enable
		// check in textWatcher.
		callback.onPasswordSubmit(oldPassword.getText().toString(), newPassword.getText().toString());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are only looked up here; listeners are attached in onViewCreated, once these
		// references are set.
		rootView = inflater.inflate(R.layout.account_change_password_layout, container, false);
		oldPassword = rootView.findViewById(R.id.account_old_password_id);
		newPassword = rootView.findViewById(R.id.account_password1_id);
		confirmPassword = rootView.findViewById(R.id.account_password2_id);
		submitButton = rootView.findViewById(R.id.account_button_id);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Listeners are removed before the fields are nulled, so the watcher cannot fire against
		// null references.
		submitButton.setOnClickListener(null);
		oldPassword.removeTextChangedListener(textWatcher);
		newPassword.removeTextChangedListener(textWatcher);
		confirmPassword.removeTextChangedListener(textWatcher);

		oldPassword = null;
		newPassword = null;
		confirmPassword = null;
		submitButton = null;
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
		Activity activity = getActivity();
		activity.setTitle(R.string.Login_ChangePassword);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		submitButton.setOnClickListener(this);
		oldPassword.addTextChangedListener(textWatcher);
		newPassword.addTextChangedListener(textWatcher);
		confirmPassword.addTextChangedListener(textWatcher);
	}

	/**
	 * One watcher is shared by all three fields, so any edit re-checks the whole form; it reads
	 * the fields directly, so it must only run while the view exists.
	 */
	private EmptyTextWatcher textWatcher = new EmptyTextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Editable oldText = oldPassword.getText();
			Editable newText = newPassword.getText();
			Editable confirmText = confirmPassword.getText();
			// Example: old "a", new "b", confirm "b" enables the button; confirm "c" or an empty
			// old field disables it. TextUtils.equals compares by content.
			boolean enabled = oldText.length() > 0 && newText.length() > 0 && TextUtils.equals(newText.toString(), confirmText.toString());
			submitButton.setEnabled(enabled);
		}
	};

	/**
	 * Implemented by the host activity to receive the submitted old and new passwords.
	 */
	public interface PasswordChangeCallback {
		void onPasswordSubmit(String oldPassword, String newPassword);
	}
}
