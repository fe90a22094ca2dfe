package com.philips.cdp.registration.ui.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.philips.platform.uappframework.launcher.FragmentLauncher;
import com.philips.platform.uappframework.listener.BackEventListener;
import com.philips.platform.uappframework.uappinput.UappSettings;

import io.bravotia.philips.ur.PhilipsUrClient;

/**
 * Stand-in for the purifier maker's user registration (a sign-in service that can't be had): its
 * flow shows one plain "Sign in" button in the host's container. Signing in there signs a new user
 * in to PhilipsUrClient and reports the finished sign-in to the launch input's listener; back
 * leaves to the host.
 */
public class URInterface {
    public void init(URDependancies dependencies, UappSettings settings) {
    }

    public void launch(FragmentLauncher launcher, URLaunchInput input) {
        SignInScreen screen = new SignInScreen();
        screen.input = input;
        launcher.getFragmentActivity().getSupportFragmentManager().beginTransaction()
                .replace(launcher.getParentContainerResourceID(), screen).commit();
    }

    public static class SignInScreen extends Fragment implements BackEventListener {
        private URLaunchInput input;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout screen = new FrameLayout(inflater.getContext());
            Button signIn = new Button(inflater.getContext());
            signIn.setText("Sign in");
            signIn.setOnClickListener(v -> {
                PhilipsUrClient.signIn();
                input.getUserRegistrationUIEventListener().onUserRegistrationComplete(requireActivity());
            });
            screen.addView(signIn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            return screen;
        }

        @Override
        public boolean handleBackEvent() {
            return false;
        }
    }
}
