/*
 * Shows support contact options. Tapping the phone row opens the dialer with the support number.
 * Tapping the email row opens a mail composer addressed to two support addresses with a fixed
 * subject. The host must implement SupportMenuCallback; on attach it is told to show its menu, and
 * on detach to hide it. The phone row is registered for a context menu while the view exists.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrilor.airindex.R;

public class PhilipsEwsSupportFragment extends Fragment implements View.OnClickListener {
    // callback
    private SupportMenuCallback callback;
    // View
    private View rootView;
    private TextView phoneText;
    private View emailLayout, phoneLayout;

    /**
     * ACTION_DIAL only fills in the number in a dialer and does not place the call. The chooser
     * with a fixed title lets the user pick the dialer app each time.
     */
    private void dialPhone(CharSequence phoneNum) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNum));
        startActivity(Intent.createChooser(intent, "Philips Support"));
    }

    /********************** Lifecycle ***************************/
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (SupportMenuCallback) context;
            // The menu is shown as soon as the fragment attaches; onDetach hides it again.
            callback.setMenuHidden(false);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SupportMenuCallback");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_support_phone_layout:
                String phoneNum = getString(R.string.contact_philips_support_phone_num);
                dialPhone(phoneNum);
                break;
            case R.id.contact_support_email_layout:
                // ACTION_SENDTO with a bare "mailto:" URI limits handlers to mail apps. Both
                // support addresses go into EXTRA_EMAIL as one array.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("mailto:"));
                String philipsEmail = getString(R.string.contact_philips_support_email);
                String FiEmail = getString(R.string.contact_galrilor_philips_support_email);
                String[] emails = new String[]{philipsEmail, FiEmail};
                intent.putExtra(Intent.EXTRA_EMAIL, emails);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Support");
                startActivity(intent);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.philips_ap_contact_support, container, false);
            emailLayout = rootView.findViewById(R.id.contact_support_email_layout);
            phoneLayout = rootView.findViewById(R.id.contact_support_phone_layout);
            phoneText = (TextView) rootView.findViewById(R.id.contact_support_phone);
        }
        // The number text, the listeners and the context menu registration are set on every
        // onCreateView call, including calls that reuse the cached rootView. onDestroyView undoes
        // the registration and the listeners.
        phoneText.setText(R.string.contact_philips_support_phone_num);
        phoneLayout.setOnClickListener(this);
        registerForContextMenu(phoneLayout);
        emailLayout.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistered before phoneLayout is cleared, because the call needs the view.
        unregisterForContextMenu(phoneLayout);
        phoneLayout.setOnClickListener(null);
        emailLayout.setOnClickListener(null);
        phoneLayout = null;
        emailLayout = null;
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host is told to hide its menu before the callback reference is dropped.
        callback.setMenuHidden(true);
        callback = null;
    }

    /**
     * callback
     */
    public interface SupportMenuCallback {
        void setMenuHidden(boolean isHidden);
    }
}
