/*
 * Holds raw certificate bytes in one shared instance that is created on the first getInstance
 * call. SignOn.loadCertificates appends to it, SSLConnectivity reads each entry by index to build
 * its key store and empties it through clearCertificates, which returns true in every case.
 */
package com.philips.icpinterface;

import java.util.ArrayList;

public class CertificateStore {
	
	private CertificateStore(){
		
	}
	
	private static CertificateStore instance = null;
	
	public static CertificateStore getInstance(){
		if(instance == null){
			instance = new CertificateStore();
		}
		return instance;
	}
	
	byte[] getCertificate(int index){
		return certificates.get(index);
	}
	
	public int getCertificateCount(){
		return certificates.size();
	}
	
	public void addCertificate(byte cert[]){
		certificates.add(cert);
	}
	
	boolean clearCertificates(){
		boolean retVal = true;
		if(certificates.size() > 0){
			certificates.clear();
		}
		return retVal;
	}
	
	private ArrayList<byte[]> certificates = new ArrayList<byte[]>();
}
