/*
 * Shows a pairing step with a blinking Wi-Fi animation. When an appliance image URL and a name are
 * both held, it also shows the appliance icon, name and ready text. The host must implement
 * ApplianceCallback, and the next and help buttons are routed to its onNextClicked and
 * onHelpClicked. Views are looked up in onCreateView, listeners and the animation are set in
 * onViewCreated, and onDestroyView clears the listeners and drops the view references.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.galrilor.airindex.R;

import app.image.ImageLoader;

public class PairApplianceFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private TextView helpButton;
    private AppCompatButton nextButton; 
    private ImageView wireframeImage;
    private ImageView applianceIcon;
    private TextView applianceName;

    private View readyText;
    private ApplianceCallback callback;

    private String imageUrl;
    private String applianceNameValue;

    
    /**
     * Fills in and reveals the appliance views. It does nothing when the icon or name view is
     * null, as it is before onCreateView and after onDestroyView. The wireframe drawable serves as
     * the placeholder until the image loads.
     */
    private void showAppliance() {
        if(applianceIcon != null && applianceName != null) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayWithPlaceholder(applianceIcon, imageUrl, R.drawable.device_philips_purifier_wireframe);
            applianceName.setText(applianceNameValue);

            readyText.setVisibility(View.VISIBLE);
            applianceName.setVisibility(View.VISIBLE);
            applianceIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try
        {
            callback = (ApplianceCallback) context;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement OnWifiSetupCallback");
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; clicks from any other view are ignored.
        switch (view.getId()) {
            case R.id.philips_pair_step2_next_btn:
                callback.onNextClicked();
                break;
            case R.id.philips_pair_step2_mode_help_btn:
                callback.onHelpClicked();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onDestroyView sets rootView to null, so each new view lifecycle inflates the layout
        // afresh and looks up every view again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.philips_pair_step2, container, false);
            wireframeImage = rootView.findViewById(R.id.philips_pair_step2_img);
            applianceIcon = rootView.findViewById(R.id.philips_pair_step2_appliance_icon);
            readyText = rootView.findViewById(R.id.philips_pair_step2_ready_text);
            applianceName = rootView.findViewById(R.id.philips_pair_step2_appliance_name);
            helpButton = rootView.findViewById(R.id.philips_pair_step2_mode_help_btn);
            nextButton = rootView.findViewById(R.id.philips_pair_step2_next_btn);

        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        helpButton.setOnClickListener(null);
        nextButton.setOnClickListener(null);
        helpButton = null;
        nextButton = null;
        rootView = null;
        applianceName = null;
        applianceIcon = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        helpButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        Context context = getContext();
        // A new animated drawable is created and started each time the view is created, so the
        // blink runs for the lifetime of that view.
        AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat.create(context, R.drawable.philips_pair_wifi_blink);
        wireframeImage.setImageDrawable(drawable);
        drawable.start();

        // Both values must be present before the appliance is shown; otherwise those views keep
        // the state the layout gives them.
        if(imageUrl != null && applianceNameValue != null) showAppliance();
    }

    public interface ApplianceCallback {
        void onNextClicked();
        void onHelpClicked();
    }
}
