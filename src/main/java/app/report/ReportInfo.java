/*
 * Immutable value object that groups an app identifier, an installation id, build, display and
 * platform version strings and a numeric platform, along with an installationDetails value of type
 * u_2. Every field is public final and is set once by the constructor. The constructor takes
 * platform as its last argument even though platform is the first field.
 */
package app.report;

import com.google.firebase.crashlytics.internal.common.u_2;

public class ReportInfo {
	public final int platform;
	public final String appIdentifier;
	public final String installationId;
	public final String buildVersion;
	public final String displayVersion;
	public final u_2 installationDetails;
	public final String developmentPlatform;
	public final String developmentPlatformVersion;
	public final String platformVersion;
	
	public ReportInfo(String appIdentifier, String installationId, String buildVersion,
			String displayVersion, u_2 installationDetails,
			String developmentPlatform, String developmentPlatformVersion, String platformVersion, int platform) {
		this.appIdentifier = appIdentifier;
		this.installationId = installationId;
		this.buildVersion = buildVersion;
		this.displayVersion = displayVersion;
		this.installationDetails = installationDetails;
		this.developmentPlatform = developmentPlatform;
		this.developmentPlatformVersion = developmentPlatformVersion;
		this.platformVersion = platformVersion;
		this.platform = platform;
	}
}
