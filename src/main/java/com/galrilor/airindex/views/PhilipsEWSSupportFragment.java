/*
 * Shows a contact screen with email, website and phone rows and turns taps on them into system
 * intents. onCreateView inflates the layout once, fills in the phone text and makes this fragment
 * the click listener for all three rows. The phone row is also registered for a context menu.
 * Tapping it opens that menu, and choosing either number item dials that item's title, while the
 * email and website rows each start a chooser. onDestroyView undoes the registrations and drops
 * the view references, so the next onCreateView builds a new view.
 */
package com.galrilor.airindex.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrilor.airindex.R;

public class PhilipsEWSSupportFragment extends Fragment implements View.OnClickListener{
	
	private View rootView;
	private View emailLayout, websiteLayout, phoneLayout;

	public static PhilipsEWSSupportFragment newInstance() {
		return new PhilipsEWSSupportFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.philips_ap_contact_support, container, false);
			emailLayout = rootView.findViewById(R.id.contact_support_email_layout);
			websiteLayout = rootView.findViewById(R.id.contact_support_website_layout);
			phoneLayout = rootView.findViewById(R.id.contact_support_phone_layout);
			// Both support numbers are shown on one line joined by a slash, so numbers A and B
			// appear as "A / B".
			String fullPhoneNum = String.format("%s / %s",
					getString(R.string.contact_philips_support_phone_num),
					getString(R.string.contact_philips_support_phone_num_2));

			TextView phoneView = (TextView)rootView.findViewById(R.id.contact_support_phone);
			phoneView.setText(fullPhoneNum);

			phoneLayout.setOnClickListener(this);
			// Registering the row is what lets v.showContextMenu() in onClick open the menu built
			// in onCreateContextMenu.
			registerForContextMenu(phoneLayout);

			emailLayout.setOnClickListener(this);
			websiteLayout.setOnClickListener(this);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The row is unregistered before its field is nulled, because the call needs the view.
		unregisterForContextMenu(phoneLayout);
		phoneLayout.setOnClickListener(null);
		emailLayout.setOnClickListener(null);
		websiteLayout.setOnClickListener(null);
		phoneLayout = null;
		emailLayout = null;
		websiteLayout = null;
		rootView = null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.contact_philips_support_msg3);
		// The items come from menu_philips_tel, and their titles are what dialNumber dials, so
		// each title must hold the number itself.
		getActivity().getMenuInflater().inflate(R.menu.menu_philips_tel, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// true marks the item as handled, and ids that are not from the phone menu go to the
		// superclass.
		boolean result = true;
		int itemId = menuItem.getItemId();
		switch (itemId) {
			case R.id.philips_telNum1_id:
				dialNumber(menuItem.getTitle());
				break;
			case R.id.philips_telNum2_id:
				dialNumber(menuItem.getTitle());
				break;
			default:
				result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.contact_support_phone_layout:
				// Opens the registered menu instead of dialling at once, so the user can pick one
				// of the two numbers.
				v.showContextMenu();
				break;
			case R.id.contact_support_email_layout:
				// ACTION_SENDTO with a mailto URI is answered only by apps that handle mail. The
				// subject and body are fixed strings.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.fromParts("mailto", getString(R.string.contact_philips_support_email), null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Support");

				emailIntent.putExtra(Intent.EXTRA_TEXT, "No template");
				Intent intentSelector = Intent.createChooser(emailIntent, "Air Purifier Support");
				startActivity(intentSelector);
				break;
			case R.id.contact_support_website_layout:
				// The site address comes from a string resource, and the chooser is shown with an
				// empty title.
				Intent jumpIntent = new Intent(Intent.ACTION_VIEW);
				jumpIntent.setData(Uri.parse(getString(R.string.contact_philips_support_website)));
				startActivity(Intent.createChooser(jumpIntent, ""));
				break;
		}
	}
	
	private void dialNumber(CharSequence number) {
		Intent dialIntent = new Intent(Intent.ACTION_DIAL);
		// The number is appended without encoding, so a title of 123 becomes tel:123. ACTION_DIAL
		// opens the dialler with the number filled in and does not place the call.
		dialIntent.setData(Uri.parse("tel:"+number));
		Intent intentSelector = Intent.createChooser(dialIntent, "Air Purifier Support");
		startActivity(intentSelector);
	}

}
