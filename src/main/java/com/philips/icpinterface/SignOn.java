/*
 * Holds the single sign-on client object over the native ICPClient library. getOrCreateInstance
 * builds it once from a ConfigurationParameters object, whose values loadConfiguration copies into
 * private fields; later calls only swap the callback handler. init and startSignOn call into
 * native code, and callbackFunction records success in the static isSignOnSuccess flag and
 * forwards status and handle to the handler. As the ICPClientToAppInterface implementation, it
 * supplies its certificate to CertificateStore and checks the network through the Android context,
 * and it keeps a key#value line cache in a private app file.
 */
package com.philips.icpinterface;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.philips.icpinterface.data.ErrorDetails;
import com.philips.icpinterface.data.NVMComponentInfo;
import com.philips.icpinterface.data.NVMDeviceProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.StringTokenizer;

import configuration.BootStrapConfiguration;
import configuration.ConfigurationParameters;
import configuration.DeviceConfiguration;
import configuration.ExtendedConfiguration;
import configuration.GeneralConfiguration;

/**
 * 
 * This class defines the properties and functions for SignOn
 * 
 */
public class SignOn extends CallbackBase  implements ICPClientToAppInterface {
	static {
		// A load failure only prints a warning, so the class still initializes and the first
		// native call then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("ICPClient");
		} catch (UnsatisfiedLinkError e) {
			System.out.println("WARNING: Could not load ICPClient");
		}
	}

	enum InstanceTye {
		NO_INSTANCE, SIGNON_DIRECT_INSTANCE_TYPE, ACL_INSTANCE_TYPE
	}

	/**
	 * When this is ACL_INSTANCE_TYPE, getOrCreateInstance returns null, init returns 2 and
	 * startSignOn throws.
	 */
	private static InstanceTye createdInstanceType = InstanceTye.NO_INSTANCE;

	/**
	 * 
	 * @param callbackHandler
	 *            Object that implements {@link CallbackHandler}.
	 * @param configurationParameters
	 *            Instance as indicated by {@link ConfigurationParameters}
	 * @param certificate
	 *            Array of bytes indicating the certificate
	 * @return the {@link SignOn} instance, or null for an ACL instance.
	 */
	public synchronized static SignOn getOrCreateInstance(
			
			CallbackHandler callbackHandler,
			ConfigurationParameters configurationParameters, Context androidContext,
			byte[] certificate) {
		if (createdInstanceType == InstanceTye.ACL_INSTANCE_TYPE) {
			return null;
		}
		// The first call with a non-null configuration creates the instance and clears the static
		// success flag, while a null configuration returns null without creating one. Once the
		// instance exists, later calls only replace the callback handler and ignore the
		// configuration, context and certificate they pass.
		if (signOn == null) {
			isSignOnSuccess = false;
			if (configurationParameters == null) {
			} else
				signOn = new SignOn(callbackHandler, configurationParameters,androidContext,
						certificate);
		} else {
			signOn.callbackHandler = callbackHandler;
		}
		return signOn;
	}

	/**
	 * Returns null until getOrCreateInstance has created the instance;
	 * SSLConnectivity.loadProxyDetails uses that null case to fall back to system properties.
	 */
	static SignOn getSignOnInstance() {
		return signOn;
	}

	// Private constructor, called only by getOrCreateInstance()
	private SignOn(CallbackHandler callbackHandler,
			ConfigurationParameters configurationParameters, Context androidContext, byte[] certificate) 
	{
		this.callbackHandler = callbackHandler;
		this.configurationParameters = configurationParameters;
		// loadConfiguration reads configurationParameters, so the assignment above must come
		// first.
		loadConfiguration();
		isSignOnSuccess = false;
		this.certificate = certificate;
		this.androidContext = androidContext;
		this.clientToAppInterfaceHandler = this;
	}

	
	/**
	 * A status of 0 with handle 0 marks success, and a status of 0 with any other handle clears
	 * it; a non-zero status leaves the flag as it was.
	 */
	private void callbackFunction(int status, int nodeHandle) {
		if (status == 0) {
			if (nodeHandle == 0) {
				isSignOnSuccess = true;
			} else {
				isSignOnSuccess = false;
			}
		}
		if (callbackHandler != null) {
			callbackHandler.onCallback(status, nodeHandle, this);
		} else {
			System.out.println("SignOn Callback Handler is NULL");
		}
	}
	
	@Override
	public boolean loadCertificates(){
		boolean retVal = false;
		CertificateStore certstore = CertificateStore.getInstance();
		// A null certificate throws NullPointerException here, and an empty one adds nothing. Each
		// successful call appends the same array again, so two calls leave two entries in
		// CertificateStore.
		int certLen = certificate.length;
		if(certLen == 0){
			return false;
		}
		certstore.addCertificate(certificate);
		retVal = true;
		return retVal;
	}

	@Override
	public void checkNetworkState() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) androidContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// A missing active network and one that is neither connected nor connecting give the same
		// exception message.
		if (networkInfo == null) {
			throw new Exception("No Network Exist");
		} else if (!networkInfo.isConnectedOrConnecting()) {
			throw new Exception("No Network Exist");
		}
	}
	


	/**
	 * This function returns true if the SignOn succeeded. Or else it
	 * returns false.
	 * 
	 * @return boolean
	 */
	public boolean isSignedOn() {
		return isSignOnSuccess;
	}

	/**
	 * Initializes the native SignOn module.
	 * 
	 * @return int result code of the native initialization, 2 for an ACL instance.
	 */
	public synchronized int init() 
	{
		if (createdInstanceType == InstanceTye.ACL_INSTANCE_TYPE) {
			return 2; 
		}
		return nativeInit();
	}

	/**
	 * Starts the SignOn. When the configuration asks for service portals, a
	 * {@link ServicePortal} is prepared for the request first.
	 * @return int result code of the native SignOn
	 */
	public synchronized int startSignOn() {
		if (createdInstanceType == InstanceTye.ACL_INSTANCE_TYPE) {
			throw new UnsupportedOperationException("Hi, This is ACL interface");
		}
		// Only an ExtendedConfiguration with a positive portal count gets a ServicePortal. signOn
		// is the instance built by getOrCreateInstance, the only path to the private constructor,
		// so the portal lands on this object.
		if (configurationParameters instanceof ExtendedConfiguration) {
			ExtendedConfiguration config =  (ExtendedConfiguration) configurationParameters;
			if (config.maxNumberOfServicePortals > 0) {
				ServicePortal servicePortal = new ServicePortal(null,
						config.maxNumberOfServicePortals, config.maxNumberOfServiceParams);
				servicePortal.setFromIndexRequested(config.servicePortalFromIndex);
				signOn.setServicePortal(servicePortal);
			}
		}
		return nativeSignOn();
		
	}

	/**
	 * Returns the whole file from the app's files directory, or null when there is no context, the
	 * file does not exist or reading fails. Once a context exists, the name is stored even if the
	 * file is missing, and createCacheFile writes to the last name stored here.
	 */
	private byte[] readCacheFileData(String cacheFileName) {
		byte[] buffer = null;
		if (androidContext == null) {
			return null;
		}

		this.cacheFileName = cacheFileName;

		try {
			File file = new File(this.androidContext.getFilesDir(),
					this.cacheFileName);
			if (file.exists()) {
				buffer = new byte[(int) file.length()];
				FileInputStream in = new FileInputStream(file);
				try {
					in.read(buffer);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			return null;
		}
		return buffer;
	}

	/**
	 * Replaces the file's contents in private mode. It returns true only when both the write and
	 * the close succeed, since a close failure also lands in the catch.
	 */
	private boolean createCacheFile(byte[] data) {
		if (androidContext == null) {
			return false;
		}
		boolean retVal = false;
		try {
			FileOutputStream os = androidContext.openFileOutput(
					cacheFileName, Context.MODE_PRIVATE);
			try {
				os.write(data);
			} finally {
				os.close();
			}
			retVal = true;
		} catch (Exception e) {
			retVal = false;
		}
		return retVal;
	}

	private static final String NEW_LINE = "\n";
	private static final String TOKEN_DELIMIT = "#";

	/**
	 * Rebuilds the cache text as key#value lines with one key set or removed. Example: lines a#1
	 * and b#2 with (b, 9) become a#1 and b#9; with (b, null) only a#1 remains; with (c, 3), c#3 is
	 * added at the end. Every line carrying the key is rewritten.
	 */
	private byte[] getUpdatedByteArray(String key, String value) {
		byte[] retVal = null;
		// With no cache loaded, the result is just the one key#value line.
		if (cacheData == null) {
			String temp = key + TOKEN_DELIMIT + value + NEW_LINE;
			return temp.getBytes();
		}
		try {
			StringBuilder appStr = new StringBuilder();
			boolean bAddString = true;

			// Bytes are decoded here and encoded again below with the platform default charset.
			String data = new String(cacheData);
			StringTokenizer cacheTokenizer = new StringTokenizer(data, NEW_LINE);
			while (cacheTokenizer.hasMoreTokens()) {
				String tokens = cacheTokenizer.nextToken();
				StringTokenizer tokenizerEleBuf = new StringTokenizer(tokens,
						TOKEN_DELIMIT);
				while (tokenizerEleBuf.hasMoreTokens()) {
					String keyVal = tokenizerEleBuf.nextToken();
					// A line with no # part makes this call throw, so the whole result becomes
					// null.
					String valVal = tokenizerEleBuf.nextToken();
					if (keyVal.equals(key) && value == null) {
						continue;
					}
					appStr.append(keyVal + TOKEN_DELIMIT);
					if (keyVal.equals(key)) {
						appStr.append(value + NEW_LINE);
						bAddString = false;
					} else {
						appStr.append(valVal + NEW_LINE);
					}
				}
			}
			if (bAddString && value != null) {
				appStr.append(key + TOKEN_DELIMIT);
				appStr.append(value + NEW_LINE);
			}
			retVal = appStr.toString().getBytes();
		} catch (Exception e) {
			retVal = null;
		}
		return retVal;
	}

	@SuppressWarnings("unused")
	private String getValueForKey(String key) {
		String retVal = null;
		if (cacheData == null) {
			return retVal;
		}
		try {
			String data = new String(cacheData);
			StringTokenizer cacheTokenizer = new StringTokenizer(data, NEW_LINE);
			while (cacheTokenizer.hasMoreTokens()) {
				String tokens = cacheTokenizer.nextToken();
				StringTokenizer tokenizerEleBuf = new StringTokenizer(tokens,
						TOKEN_DELIMIT);
				while (tokenizerEleBuf.hasMoreTokens()) {
					String keyVal = tokenizerEleBuf.nextToken();
					String valVal = tokenizerEleBuf.nextToken();
					if (keyVal.equals(key)) {
						retVal = valVal;
						break;
					}
				}
				if (retVal != null) {
					return retVal;
				}
			}
		} catch (Exception e) {
			retVal = null;
		}
		return retVal;
	}

	/**
	 * This method is used to get the client version.
	 * 
	 * @return {@link String} of client version
	 *
	 */
	public synchronized String getClientVersion() {
		return nativeClientVersion();
	}

	/**
	 * This function returns true if the given service is enabled in the
	 * native client. Or else it returns false.
	 * 
	 * @return boolean.
	 */
	public static synchronized boolean isServiceEnabled(int serviceType) {
		return nativeIsServiceEnabled(serviceType);
	}

	@SuppressWarnings("unused")
	private static native boolean nativeIsTLSEnabled();

	private static native boolean nativeIsServiceEnabled(int serviceType);

	private native String nativeClientVersion();

	private native void nativeSetLocale();

	private native int nativeInit();

	private native int nativeSignOn();

	@SuppressWarnings("unused")
	private native int nativeGetErrorDetails();

	@SuppressWarnings("unused")
	private native int nativeComponentUpdate();

	@SuppressWarnings("unused")
	private native int nativeDevicePropertiesUpdate();

	private native int nativeClose();

	/* Declaration for Common */
	private boolean isFirstTime = true;
	private int priority;
	private int stackSize;
	private int httpTimeout;
	private int dCSTimeout;

	private String Eui64 = null;
	private String PrivateKey = null;
	private String productId = null;

	private String bootStrapID = null;
	private String bootStrapKey = null;
	private String bootStrapProductId = null;

	private String devicePortalURL1 = null;
	private String devicePortalURL2 = null;
	private String devicePortalURL3 = null;
	private String devicePortalURL4 = null;
	private String productCountry = null;
	private String productLanguage = null;
	private int maxNrofRetry = 0;
	private String eventFilter;
	private int nvmComponentCount = 0;
	private NVMComponentInfo[] nvmComponentInfo;
	private int nvmDevicePropertyCount = 0;
	private NVMDeviceProperty[] nvmDevicePropertyInfo;
	private int productVersion = 0;

	private ICPClientToAppInterface clientToAppInterfaceHandler = null;
	private ErrorDetails errorDetailsInfo = null;

	/* Declarations For SignOn */

	private static boolean isSignOnSuccess = false;
	private byte[] certificate;
	private String cacheFileName = null;
	private byte[] cacheData = null;

	/**
	 * Assigned only in getOrCreateInstance, so at most one SignOn exists per class loader.
	 */
	private static SignOn signOn = null;

	/**
	 * Any object that does not implement ICPClientToAppInterface, including null, clears the
	 * handler rather than keeping the old one.
	 */
	public void setClientToAppInterfaceHandler(Object obj) {
		if (obj instanceof ICPClientToAppInterface)
			clientToAppInterfaceHandler = (ICPClientToAppInterface) obj;
		else
			clientToAppInterfaceHandler = null;
	}

	public void setFirstTime(boolean firstTime) {
		isFirstTime = firstTime;
	}

	public synchronized void setLocale(String contry, String language) {

		productCountry = contry;
		productLanguage = language;
		nativeSetLocale();

	}

	private byte[] ssoToken;
	private byte[] sessionKey;

	/* Declar for Service Portal */
	private int servicePortalRequestStatus;
	/**
	 * Null until startSignOn or setServicePortal assigns a portal.
	 */
	ServicePortal servicePortal = null;

	/* Declar for Date Time */
	private int dateTimeRequestStatus;
	DateTimeInfo dateTimeInfo = null;

	/* Declar for TimeZones */
	private int timeZonesRequestStatus;
	TimeZones timeZones = null;

	public void setServicePortal(ServicePortal servicePortal) {
		this.servicePortal = servicePortal;
	}

	ConfigurationParameters configurationParameters;

	private void loadConfiguration() {
		if (configurationParameters instanceof GeneralConfiguration) {
			GeneralConfiguration config = (GeneralConfiguration) configurationParameters;
			priority = config.priority;
			stackSize = config.stackSize;
			httpTimeout = config.httpTimeout;
			dCSTimeout = config.dcsTimeout;
			eventFilter = config.eventFilter;
			maxNrofRetry = config.maxNrofRetry;
			productVersion = config.productVersion;
			devicePortalURL1 = config.devicePortalUrl;
			productCountry = config.productCountry;
			productLanguage = config.productLanguage;
			nvmComponentCount = config.nvmComponentCount;
			// Null entries are dropped and the rest are packed to the front, e.g. a count of 3
			// with entries A, null and C gives A and C in slots 0 and 1, slot 2 null, and a count
			// of 2. The config array must hold at least nvmComponentCount entries, and fields are
			// copied into new objects.
			if ((nvmComponentCount > 0) && (config.nvmComponentInfo != null)) {
				nvmComponentInfo = new NVMComponentInfo[nvmComponentCount];
				int availableInfoCount = 0;
				for (int p = 0; p < nvmComponentCount; p++) {
					if (config.nvmComponentInfo[p] != null) {
						nvmComponentInfo[availableInfoCount] = new NVMComponentInfo();
						nvmComponentInfo[availableInfoCount].componentID = config.nvmComponentInfo[p].componentID;
						nvmComponentInfo[availableInfoCount].componentVersion = config.nvmComponentInfo[p].componentVersion;
						nvmComponentInfo[availableInfoCount].componentDescription = config.nvmComponentInfo[p].componentDescription;
						availableInfoCount++;
					}
				}
				nvmComponentCount = availableInfoCount;
			}
			nvmDevicePropertyCount = config.nvmDevicePropertyCount;
			// Device properties are packed the same way, with the count lowered to the number of
			// non-null entries.
			if ((nvmDevicePropertyCount > 0) && (config.nvmDevicePropertyInfo != null)) {
				nvmDevicePropertyInfo = new NVMDeviceProperty[nvmDevicePropertyCount];
				int availableInfoCount = 0;
				for (int p = 0; p < nvmDevicePropertyCount; p++) {
					if (config.nvmDevicePropertyInfo[p] != null) {
						nvmDevicePropertyInfo[availableInfoCount] = new NVMDeviceProperty();
						nvmDevicePropertyInfo[availableInfoCount].deviceName = config.nvmDevicePropertyInfo[p].deviceName;
						nvmDevicePropertyInfo[availableInfoCount].deviceValue = config.nvmDevicePropertyInfo[p].deviceValue;
						availableInfoCount++;
					}
				}
				nvmDevicePropertyCount = availableInfoCount;
			}

		}

		// The instanceof checks are independent rather than chained, so every group that the
		// object's type matches is applied, in this order.
		if (configurationParameters instanceof DeviceConfiguration) {
			DeviceConfiguration deviceConfiguration = (DeviceConfiguration) configurationParameters;
			Eui64 = deviceConfiguration.id;
			PrivateKey = deviceConfiguration.key;
			productId = deviceConfiguration.productId;
		}

		if (configurationParameters instanceof BootStrapConfiguration) {
			BootStrapConfiguration bootStrapConfiguration = (BootStrapConfiguration) configurationParameters;
			bootStrapID = bootStrapConfiguration.id;
			bootStrapKey = bootStrapConfiguration.key;
			bootStrapProductId = bootStrapConfiguration.productId;
		}

		if (configurationParameters instanceof ExtendedConfiguration) {
			ExtendedConfiguration extendedConfiguration = (ExtendedConfiguration) configurationParameters;

			// With service 14 enabled the credentials are taken as bootstrap
			// credentials, otherwise as device credentials.
			if (isServiceEnabled(14)) {
				bootStrapID = extendedConfiguration.id;
				bootStrapKey = extendedConfiguration.key;
				bootStrapProductId = extendedConfiguration.productId;
			} else {
				Eui64 = extendedConfiguration.id;
				PrivateKey = extendedConfiguration.key;
				productId = extendedConfiguration.productId;

			}

		}

	}

	/**
	 * loadProxyDetails uses this for the android.net.Proxy lookup on releases before Ice Cream
	 * Sandwich.
	 */
	Context getAndroidContext() {
		return androidContext;
	}

	private Context androidContext = null;

}
