/*
 * Holds the state of an appliance's Bluetooth bonding port: MAC address, requested and actual
 * state, security settings, bond counts and limits, a passkey, and bond-removal flags. All values
 * use boxed or reference types, so any of them can be null when unset. Only some fields have
 * setters; requestedstate, securitylevel, iocaps, securitymode and allowbonding can be read but
 * not set here.
 */
package com.philips.cdp.dicommclient.port.common;

import com.philips.cdp2.commlib.core.port.PortProperties;

class BleUIPortProperties implements PortProperties {

	/**
	 * Field names are all lowercase, while the accessors use camel case, for example
	 * getActualState for actualstate.
	 */
	private String macaddress, requestedstate, actualstate, securitylevel, iocaps;
	private Integer maxbonds, nrbonds, passkey, securitymode;
	private Boolean allowbonding, removeoldestbond, removeallbonds;

	/**
	 * Returns null, not false, when the flag was never set.
	 */
	public Boolean areAllBondsRemoved() {
		return removeallbonds;
	}

	public String getActualState() {
		return actualstate;
	}

	public String getIoCaps() {
		return iocaps;
	}

	public String getMacAddress() {
		return macaddress;
	}

	public Integer getMaxBonds() {
		return maxbonds;
	}

	public Integer getNrBonds() {
		return nrbonds;
	}

	public Integer getPassKey() {
		return passkey;
	}

	public String getRequestedState() {
		return requestedstate;
	}

	public String getSecurityLevel() {
		return securitylevel;
	}

	public Integer getSecurityMode() {
		return securitymode;
	}
	public Boolean isBondingAllowed() {
		return allowbonding;
	}

	public Boolean isOldestBondRemoved() {
		return removeoldestbond;
	}

	public void setActualState(String state) {
		this.actualstate = state;
	}

	public void setMacAddress(String address) {
		this.macaddress = address;
	}

	public void setMaxBonds(Integer bonds) {
		this.maxbonds = bonds;
	}

	public void setNrBonds(Integer bonds) {
		this.nrbonds = bonds;
	}

	public void setPassKey(Integer passkey) {
		this.passkey = passkey;
	}

	public void setRemoveAllBonds(Boolean removeall) {
		this.removeallbonds = removeall;
	}

	public void setRemoveOldestBond(Boolean removeoldest) {
		this.removeoldestbond = removeoldest;
	}
}
