/*
 * Shows an image and a manual button for the communication step of the setup flow, delegating both
 * to the host. The host context must implement CommunicateCallback: it supplies the image resource
 * in onViewCreated and receives onManualClick when the button is tapped. hideManualButton lets the
 * host hide the button while its space in the layout stays reserved.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galrilor.airindex.R;

/**
 * EWS 通信页面，显示提示图片并提供手动按钮
 */
public class PhilipsEwsCommunicateFragment extends Fragment implements View.OnClickListener {
	private View rootView;
	private ImageView imageView;
	private View manualButton;
	private CommunicateCallback callback;

	public static PhilipsEwsCommunicateFragment newInstance(){
		PhilipsEwsCommunicateFragment fragment = new PhilipsEwsCommunicateFragment();
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement the callback fails at attach time with a message naming
		// the host.
		try{
			callback = (CommunicateCallback)context;
		}catch (ClassCastException e){
			throw new ClassCastException(context.toString()
					+ " must implement CommunicateCallback");
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id != R.id.ews_communicate_manual_btn) return;
		callback.onManualClick();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated only when no view is cached; onDestroyView clears rootView, so a new view is
		// built after each destroy.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.philips_ap_ews_communicate, container, false);
			imageView = (ImageView)rootView.findViewById(R.id.ews_communicate_image);
			manualButton = rootView.findViewById(R.id.ews_communicate_manual_btn);
		}
	    return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The listener is detached before the view references are cleared.
		manualButton.setOnClickListener(null);
		rootView = null;
		imageView = null;
		manualButton = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The image is asked from the host each time the view is created.
		int resId = callback.getImageResource();
		imageView.setImageResource(resId);
		manualButton.setOnClickListener(this);
	}

	public void hideManualButton(){
		// Does nothing before the view exists or after it is destroyed.
		if(manualButton == null) return;
		// INVISIBLE keeps the button's space in the layout, unlike GONE.
		manualButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Must be implemented by the context this fragment attaches to.
	 */
	public static interface CommunicateCallback{
		void onManualClick();
		int getImageResource();
	}
}
