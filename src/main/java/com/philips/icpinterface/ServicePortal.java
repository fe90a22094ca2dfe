/*
 * Preallocates storage for service portal records, each holding a tag, a flag, four URL slots and
 * a fixed number of name/value parameter slots. It forwards the completion of the native portal
 * request, with this object, to a CallbackHandler. SignOn.startSignOn creates one with no handler
 * and sets the start index from its configuration.
 */
package com.philips.icpinterface;

public class ServicePortal extends CallbackBase {

	private static final int MAX_NUMBER_OF_SERVICE_URL = 4;
	public static final int MAX_NUMBER_OF_SERVICE_PARAMS = 20;
	public static final int MAX_NUMBER_OF_SERVICE_PORTALS = 1000;

	private class ServiceParameters {
		String name = new String();
		String value = new String();

		public ServiceParameters() {
		}
	}

	private class ServicePortalLocal {
		String serviceTag;
		boolean isTrusted = false;
		String urlList[];
		ServiceParameters serviceParams[];
		int numberOfServiceParams = 0;

		public ServicePortalLocal(int maxNumberOfServiceParams)
		{
			serviceTag = new String();
			urlList = new String[MAX_NUMBER_OF_SERVICE_URL];
			for (int x=0; x < MAX_NUMBER_OF_SERVICE_URL; x++) urlList[x] = new String();
			if(maxNumberOfServiceParams > 0){
				serviceParams = new ServiceParameters[maxNumberOfServiceParams];

				for (int y=0; y < maxNumberOfServiceParams; y++) serviceParams[y] = new ServiceParameters();
			}

			// This holds the slot capacity, not a fill count; when it is zero or less,
			// serviceParams stays null.
			numberOfServiceParams = maxNumberOfServiceParams;
		}

	}

	/**
	 * Counts above 1000 portals or 20 parameters are clamped, e.g. (h, 5000, 50) gives 1000
	 * portals with 20 parameter slots each; a portal count of zero or less leaves
	 * servicePortalList null.
	 */
	public ServicePortal(CallbackHandler callbackHandler, int maxNumberOfPortals, int maxNumberOfServiceParams ){
		
		if(maxNumberOfPortals > MAX_NUMBER_OF_SERVICE_PORTALS){
			maxNumberOfPortals = MAX_NUMBER_OF_SERVICE_PORTALS;
		}

		if(maxNumberOfServiceParams > MAX_NUMBER_OF_SERVICE_PARAMS){
			maxNumberOfServiceParams = MAX_NUMBER_OF_SERVICE_PARAMS;
		}

		this.callbackHandler = callbackHandler;
		this.maxNumberOfPortalsRequested = maxNumberOfPortals;
		if(maxNumberOfPortals > 0){
			servicePortalList = new ServicePortalLocal[maxNumberOfPortals];

			for (int x=0; x < maxNumberOfPortals; x++) servicePortalList[x] = new ServicePortalLocal(maxNumberOfServiceParams);
		}
	}
	
	
	private void callbackFunction(int status, int nodeHandle) {

		if(callbackHandler != null){
			callbackHandler.onCallback( status, nodeHandle, this);
		}else{
			// Without a handler, the completion is only printed, as happens for the portal that
			// startSignOn creates.
			System.out.println("ServicePortal Callback Handler is NULL");
		}

	}

	private native int nativeGetServicePortals();

	private int maxNumberOfPortalsRequested = 0;
	private ServicePortalLocal servicePortalList[];
	private int fromIndexRequested = 0;
	private int fromIndexReceived = 0;
	private int noOfPortalsReturned = 0;
	private int noOfPortalsAvailable = 0;
	
	public void setFromIndexRequested(int fromIndexRequested){
		this.fromIndexRequested = fromIndexRequested;
	}
	
}
