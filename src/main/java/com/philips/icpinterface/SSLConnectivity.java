/*
 * Builds a TLS socket factory that checks server chains against the certificates held in
 * CertificateStore, and reads proxy settings. loadCertificates fills the shared store through the
 * ICPClientToAppInterface implementation, initializeSession turns its entries into an in-memory
 * key store wrapped by CustomTrustManager, and unloadCertificates empties it again. The store must
 * be filled before initializeSession, because the accepted issuers come from it and with none
 * every server chain is rejected. The certificateExpiryIgnored flag, set through
 * setCertificateExpiry, is read on every server check, and loadProxyDetails caches the host and
 * port that proxyIP and proxyPort return.
 */
package com.philips.icpinterface;

import android.net.Proxy;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class SSLConnectivity {
	
	private SSLConnectivity() {
		
	}
		
	/**
	 * With SignOn as the implementation, this throws when there is no active network or the
	 * network is neither connected nor connecting, and returns normally otherwise.
	 */
	private void checkNetworkSate(ICPClientToAppInterface thisObj) throws Exception{
		thisObj.checkNetworkState();
	}



	/**
	 * Client checks and the accepted-issuer list are passed straight to the platform X509 trust
	 * manager built over the in-memory key store, while server chains go through the walk in
	 * checkServerTrusted.
	 */
	private class CustomTrustManager implements X509TrustManager {

		private X509TrustManager defaultTrustManager;

		public CustomTrustManager(KeyStore truststorekeystore)throws Exception {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init(truststorekeystore);
				TrustManager[] managers = factory.getTrustManagers();
				// Keeps the first X509TrustManager the factory returns; if there is none,
				// defaultTrustManager stays null.
				for (int i = 0; i < managers.length; i++) {
					if (managers[i] instanceof X509TrustManager) {
						defaultTrustManager = (X509TrustManager) managers[i];
						break;
					}
				}

			} catch (Exception ex) {
				throw ex;
			}
		}

		public void checkClientTrusted(X509Certificate[] cert, String authType)throws CertificateException {

			try {
				defaultTrustManager.checkClientTrusted(cert, authType);
			} catch (CertificateException ex) {
				ex.printStackTrace();
			}
		}

		// Accepts the chain when it links, certificate by certificate from the server certificate,
		// up to a certificate signed by a self-signed trusted certificate
		private boolean isIssuedByNext(X509Certificate[] chain, int index) {
			// The last certificate has no following entry to compare with, so a chain of length 2
			// gives false for index 1.
			if (index + 1 >= chain.length) {
				return false;
			}
			X509Certificate issuer = chain[index + 1];
			try {
				if (!chain[index].getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
					return false;
				}
				// getBasicConstraints returns -1 for a certificate that is not a CA, so a non-CA
				// next entry ends the link.
				if (issuer.getBasicConstraints() < 0) {
					return false;
				}
				chain[index].verify(issuer.getPublicKey());
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * A server chain is rejected only after every self-signed store certificate has failed.
		 * Example: chain leaf then intermediate, store root R: the leaf does not verify with R's
		 * key, isIssuedByNext(cert, 0) holds because the leaf names the intermediate as issuer,
		 * the intermediate is a CA and it signed the leaf, so j becomes 1; the intermediate
		 * verifies with R's key, errorFound turns false and both loops end.
		 */
		public void checkServerTrusted(X509Certificate[] cert, String authType)throws CertificateException {
			X509Certificate[] trustedCerts = defaultTrustManager.getAcceptedIssuers();
			boolean errorFound = true;
			boolean certificateFound = false;
			PublicKey trustedPublicKey = null;
			for (int i = 0; i < trustedCerts.length; i++) {
				certificateFound = false;
				try {
					// Only store certificates whose signature verifies with their own public key
					// are used; any others are skipped.
					trustedCerts[i].verify(trustedCerts[i].getPublicKey());
					trustedPublicKey = trustedCerts[i].getPublicKey();
					certificateFound = true;
				} catch (Exception e) {
					certificateFound = false;
				}
				if (certificateFound) {
					for (int j = 0; j <  cert.length; j++) {
							// Validity dates are checked on each certificate the walk reaches, and
							// a failure throws at once, before any further store certificate is
							// tried.
							if(!certificateExpiryIgnored){
								try {
									cert[j].checkValidity();
								} catch (Exception eSub) {
									throw new CertificateException(" Exception at CertificateExpiredException or CertificateNotYetValidException"+eSub);
								}
							}
							try {
								cert[j].verify(trustedPublicKey);
								errorFound = false;
								break;
							} catch (Exception eSub) {
								errorFound = true;
							}
							// When cert[j] is not signed by cert[j+1], the walk stops with
							// errorFound still true and the next store certificate is tried.
							if (!isIssuedByNext(cert, j)) {
								break;
							}
					}
				}
				if (errorFound == false)
					break;
			}
			if (errorFound){
				throw new CertificateException("Not a Trusted Site");
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return defaultTrustManager.getAcceptedIssuers();
		}
	}
	
	/**
	 * Only option 1 turns off the validity-date checks in checkServerTrusted; any other value,
	 * including 0, turns them on.
	 */
	private void setCertificateExpiry(int option){
		if(option == 1){
			certificateExpiryIgnored = true;
		}else 
			certificateExpiryIgnored = false;
	}

	/**
	 * Parses each CertificateStore entry as X.509 into a fresh key store, builds a
	 * CustomTrustManager over it and returns the socket factory of a TLS context that uses that
	 * manager. Any failure, including certificate bytes that cannot be parsed, is printed and then
	 * rethrown unchanged, so the caller gets either a factory or the original exception.
	 */
	private SSLSocketFactory initializeSession() throws Exception{
		
		SSLSocketFactory sf = null;
		Exception exception = null;
		try{
					
			CertificateStore certstore = CertificateStore.getInstance();
			KeyStore trustStore  = KeyStore.getInstance(KeyStore.getDefaultType());
			// A null stream initializes the key store as empty so that entries can be added.
			trustStore.load(null, "".toCharArray());
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate cert;
			for(int i=0; i < certstore.getCertificateCount(); i++){
				InputStream certstream = new ByteArrayInputStream(certstore.getCertificate(i));
				cert = cf.generateCertificate(new BufferedInputStream(certstream));
				// Aliases follow store order, e.g. the third stored certificate becomes
				// Certificate2.
				trustStore.setCertificateEntry("Certificate"+i, cert);
			}
			
			TrustManager[] customTrustManager = new TrustManager[] {new CustomTrustManager(
					trustStore) };
			SSLContext sc = SSLContext.getInstance("TLS");
			// Null key managers and a null random source leave both to the provider defaults.
			sc.init(null, customTrustManager,null);
			sf = sc.getSocketFactory();
		}catch(Exception e){
			System.out.println("SSL Socket Exception Raised");
			exception = e;
		}
		if (exception !=null)
			throw exception;
		else
			return sf;
		
	}
	
	/**
	 * Returns true and caches the host and port when a proxy is found. From Ice Cream Sandwich on,
	 * or when no SignOn instance exists, it reads the http.proxyHost and http.proxyPort system
	 * properties. On older releases it asks android.net.Proxy with the SignOn context and needs a
	 * non-empty host and a positive port.
	 */
	private boolean loadProxyDetails(){ 
		boolean retVal = false;
		boolean useProperty = true;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			useProperty = false;
		}else{
			useProperty = true;
		}
		
		SignOn thisObj = SignOn.getSignOnInstance();
		
		if(useProperty || thisObj == null){
			String httpProxyHostName = System.getProperty("http.proxyHost");
			if(httpProxyHostName != null && !httpProxyHostName.equals(""))
			{
				proxyHost = httpProxyHostName;
				try {
					// Integer.getInteger returns null when the property is missing or not a
					// number, and unboxing that null throws, so the port becomes 0 while retVal
					// still becomes true.
					proxyPort = Integer.getInteger("http.proxyPort");
				} catch (Exception e) {
					proxyPort = 0;
				}
				retVal = true;
			}
		}else{
			try{
				proxyHost = Proxy.getHost(thisObj.getAndroidContext());
				proxyPort = Proxy.getPort(thisObj.getAndroidContext());
				if(proxyHost != null && !proxyHost.equals("") && proxyPort > 0){
					retVal = true;
				}
			}catch(Exception e){
				retVal = false;
			}
		}
		return retVal;
	}
	
	private String proxyIP(){
		return proxyHost;
	}
	
	private int proxyPort(){
		return proxyPort;
	}
	
	private boolean loadCertificates(ICPClientToAppInterface thisObj) {
		boolean sslSocket = thisObj.loadCertificates();
		return sslSocket;
	}
	
	/**
	 * clearCertificates returns true in every case, so this reports true even for a store that is
	 * already empty.
	 */
	private boolean unloadCertificates() {
		CertificateStore certstore = CertificateStore.getInstance();
		boolean sslSocket = certstore.clearCertificates();
		return sslSocket;
	}

	/**
	 * Package-visible so that the inner trust manager reads it on each server check; the default
	 * of false means validity dates are enforced.
	 */
	boolean certificateExpiryIgnored = false;
	private String proxyHost = null;
	private int proxyPort = 0;
}
