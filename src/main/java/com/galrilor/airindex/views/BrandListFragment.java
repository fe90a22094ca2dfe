/*
 * Shows a brand list in a ListView with a header, loads the brands in the background from
 * DeviceRepository, and hands the chosen brand to the hosting EditDevicesActivity. onCreateView
 * builds the list once and starts BrandLoadTask. The task's result either creates the adapter or
 * replaces its data, and the activity's progress helper runs from the start of the load until it
 * returns. The open methods require a logged-in user, and one of them also an accepted agreement;
 * they launch the login or agreement screen for a result, and onActivityResult resumes by request
 * code using selectedBrand. onDetach drops all references, so the next onCreateView inflates and
 * loads again.
 */
package com.galrilor.airindex.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrilor.airindex.AIApp;
import com.galrilor.airindex.AIUserActivity;
import com.galrilor.airindex.AgreementActivity;
import com.galrilor.airindex.EditDevicesActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.adapter.BrandListAdapter;
import com.galrilor.airindex.api.DeviceListResult;
import com.galrilor.airindex.api.DeviceRepository;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.data.LanguageManager;
import com.galrilor.airindex.util.AsyncTaskBase;
import com.galrilor.airindex.util.Logger;

public class BrandListFragment extends Fragment {

	private View headerView;
	private ListView listView;
	BrandListAdapter adapter;
	private DeviceRepository dataSource;
	private BrandLoadTask loadTask;
	private EditDevicesActivity activity;
	
	public static BrandListFragment newInstance(){
		return new BrandListFragment();
	}
	

	public BrandListFragment(){
		super();
	}
	
	@Override
	public void onAttach(Context context) {
		Logger.debug("BrandListFragment", "onAttach()");
		super.onAttach(context);
		// The cast requires the host to be an EditDevicesActivity; any other host throws
		// ClassCastException here.
		activity = (EditDevicesActivity) getActivity();
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug("BrandListFragment", "onCreateView()");
		// The list is built and the brands loaded only when no view is held, so a fragment coming
		// back from the back stack reuses its existing list without reloading.
		if(listView == null){
			listView = (ListView) inflater.inflate(R.layout.fragment_device_brand_list, container, false);
			headerView = inflater.inflate(R.layout.fragment_device_brand_list_header, listView, false);
			listView.addHeaderView(headerView);
			listView.setOnItemClickListener(itemClickListener);
			loadBrands();
		}
		
		return listView;
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new BrandItemClickListener(this);
	
	/**
	 * Never assigned in this class except when cleared in onDetach; the open methods pass whatever
	 * brand it holds to the activity.
	 */
	BrandBean selectedBrand;
	
	
	
	@Override
	public void onStart() {
		Logger.debug("BrandListFragment", "onStart()");
		super.onStart();
		activity.setTitle(R.string.add_device);
	}


	private class BrandLoadTask extends AsyncTaskBase{
		@Override
		protected Object doInBackground(Object[] params) {
			return loadBrands((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showBrands((DeviceListResult)result);
		}
		
		protected DeviceListResult loadBrands(Void... params){
			return dataSource.getBrandList();	
		}
		
		/**
		 * Runs on the UI thread after the load. The task reference and the progress helper are
		 * cleared before the cancel check, so a cancelled task still leaves no spinner showing.
		 * The first successful result creates and attaches the adapter, and later ones only
		 * replace its data; error code -13 shows the network-failure toast, and any other failure
		 * shows the generic one.
		 */
		protected void showBrands(DeviceListResult result){
			loadTask = null;
			activity.stopHelper();
			if(isCancelled()){
				return;
			}
			if(result.isSuccess()){
				if(adapter == null){
					adapter = new BrandListAdapter(getContext(), result.getBrands());
					listView.setAdapter(adapter);
				}
				else{
					adapter.setData(result.getBrands());
				}
			}
			else if(-13 == result.getErrorCode()){
				ToastHelper.show(R.string.network_connection_fail);
			}
			else{
				ToastHelper.show(R.string.obtain_data_fail);
			}
		}
	}
	
	private void loadBrands(){
		
		// The repository is looked up once and kept until onDetach.
		if(dataSource == null){
			dataSource = DeviceRepository.getInstance(activity.getApplicationContext());
		}
		activity.startHelper();
		loadTask = new BrandLoadTask();
		loadTask.execute();
	}
	
	
	private void cancelLoad(){
		if(loadTask != null && !loadTask.isCancelled()){
			// Only a task that is neither cancelled nor finished is interrupted; a finished task
			// keeps its reference until showBrands clears it.
			if(AsyncTaskBase.TaskStatus.FINISHED != loadTask.getStatus()){
				loadTask.cancel(true);
				loadTask = null;
			}
		}
	}
	
	
	
	/**
	 * request open Ikair activity after Login
	 */
	
	
	final void openBrandAfterLogin(){
		AIApp app = AIApp.getInstance();
		// Without a user, login is launched with skip set and REQUEST_LOGIN_SKIP. onActivityResult
		// then shows the brand directly, without checking the user again.
		if(app.getUser() == null){
			boolean finish = true;
			startUserActivity(finish, REQUEST_LOGIN_SKIP);
		}
		else{
			activity.showIkair(selectedBrand);
		}
	}
	
	final void openBrandAfterLoginSkip(){
		AIApp app = AIApp.getInstance();
		if(app.getUser() == null){
			boolean finish = true;
			// Same flow as openBrandAfterLogin, except the request code is REQUEST_LOGIN_FINISH,
			// which onActivityResult routes to a different activity screen.
			startUserActivity(finish, REQUEST_LOGIN_FINISH);
		}
		else{
			activity.showLaserEggWiFi(selectedBrand);
		}
	}
	
	/**
	 * start new activity to login or register
	 * @param skip
	 */
	private void startUserActivity(boolean skip, int requestCode){
		
		Intent intent = new Intent(getActivity(), AIUserActivity.class);
		// The skip flag comes from the caller, while finish is always true.
		intent.putExtra("skip", skip);
		intent.putExtra("finish", true);
		startActivityForResult(intent, requestCode);
	}	
	
	
	/**
	 * Requires login and the agreement before opening the selected brand
	 */
	final void openBrandAfterAgreement(){
		AIApp app = AIApp.getInstance();
		// Two steps chain through onActivityResult. A login result re-enters this method, which
		// then checks the agreement, and an agreement result opens the brand.
		if(app.getUser() == null){
			startUserActivity(false, REQUEST_LOGIN);	
		}
		else{
			LanguageManager langManager = LanguageManager.getInstance();
			if(!langManager.hasAgreed()){
				final Class<?> activityClass = AgreementActivity.class;
				final Intent intent = new Intent(getActivity(), activityClass);
				startActivityForResult(intent, REQUEST_AGREEMENT);
			}
			else{
				activity.showPhilips(selectedBrand);
			}
		}
	}
	
	private final int REQUEST_LOGIN = 20;
	private final int REQUEST_AGREEMENT = 21;
	private final int REQUEST_LOGIN_SKIP = 22;
	private final int REQUEST_LOGIN_FINISH = 23;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only a cancelled result stops the flow; any other result code, not just RESULT_OK, is
		// treated as success below.
		if(resultCode == Activity.RESULT_CANCELED){
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		switch(requestCode){
		case REQUEST_LOGIN_SKIP:
			activity.showIkair(selectedBrand);
			break;
		case REQUEST_LOGIN:
			openBrandAfterAgreement();
			break;
		case REQUEST_AGREEMENT:
			activity.showPhilips(selectedBrand);
			break;
		case REQUEST_LOGIN_FINISH:
			activity.showLaserEggWiFi(selectedBrand);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	
	@Override
	public void onDestroy() {
		Logger.debug("BrandListFragment", "onDestroy()");
		cancelLoad();
		super.onDestroy();
	}


	@Override
	public void onDetach() {
		Logger.debug("BrandListFragment", "onDetach()");
		super.onDetach();
		listView.removeHeaderView(headerView);
		listView.setAdapter(null);
		listView.setOnItemClickListener(null);
		if(adapter != null){
			adapter.release();
		}
		headerView = null;
		adapter = null;
		listView = null;
		dataSource = null;
		activity = null;
		selectedBrand = null;
	}
	
	
	
	
}
