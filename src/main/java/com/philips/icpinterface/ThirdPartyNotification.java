/*
 * Requests registration or unregistration of a notification protocol address through native calls,
 * and passes completion status and handle, with this object, to a CallbackHandler.
 * setProtocolDetails stores the protocol, provider and token in a new GCMAProtocolDetails.
 */
package com.philips.icpinterface;

import com.philips.icpinterface.data.GCMAProtocolDetails;

public class ThirdPartyNotification extends CallbackBase {

	private String serviceTag = null;
	private GCMAProtocolDetails protocolDetils = null;
	private String language = null;
	private String applicationId = null;
	private String identity = null;

	private boolean registrationStatus = false;
	private boolean unregistrationStatus = false;

	public boolean isRegistered() {
		return registrationStatus;
	}

	// 25 registers the protocol address, 39 unregisters it
	private int tpnsCommand = 25;

	public ThirdPartyNotification(CallbackHandler callbackHandler,
			String serviceTag) {
		this.callbackHandler = callbackHandler;
		this.serviceTag = serviceTag;
	}

	private void callbackFunction(int status, int nodeHandle) {

		if (callbackHandler != null) {
			callbackHandler.onCallback(status, nodeHandle, this);
		} else {
			System.out.println("TPNS Callback Handler is NULL");
		}

	}

	/**
	 * Returns 32 while client authentication is in progress and 10 when service 25 is disabled,
	 * both without touching tpnsCommand. The command is consumed: the first call on a new object
	 * registers and sets it to -1, so a later call returns 1 unless tpnsCommand is again 25 or 39.
	 */
	public synchronized int performRegistration() {
		if (ApplicationControlLayer.getClientState() == ApplicationControlLayer.ClientState.CLIENT_AUTH_INPROGRESS) {
			return 32;
		}

		if (SignOn.isServiceEnabled(25) == false) {
			return 10;
		}
		if (tpnsCommand == 25) {
			tpnsCommand = -1;
			return nativeRegisterProtocolAddress();
		}

		else if (tpnsCommand == 39) {
			tpnsCommand = -1;
			return nativeUnRegisterProtocolAddress();
		} else {
			tpnsCommand = -1;
			return 1;
		}

	}

	public void setProtocolDetails(String protcol, String provider,
			String gcmaRegisterdToken) {
		protocolDetils = new GCMAProtocolDetails();
		protocolDetils.protocol = protcol;
		protocolDetils.provider = provider;
		protocolDetils.gcmaRegisteredToken = gcmaRegisterdToken;
	}

	private native int nativeRegisterProtocolAddress();

	private native int nativeUnRegisterProtocolAddress();

}
