package com.philips.icpinterface;

/**
* Implemented by classes that receive the results of asynchronous requests.
*/
public interface CallbackHandler {

	/**
	 * Called when an asynchronous request has finished.
	 * @param  callbackBase object that issued the request
	 */
	void onCallback(int status, int commandIdentifier,
			CallbackBase callbackBase);

}
