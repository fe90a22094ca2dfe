package app.http;

import android.content.Context;

import java.util.TimeZone;

public class TimeZoneHttpClient extends HttpClient2 {

  /**
   * Keeps all base defaults; configureClient and checkIdentity are not overridden.
   */
  public TimeZoneHttpClient(Context context, String userAgent) {
    super(context, userAgent);

    // Initialises the default time zone; the result is not used.
    TimeZone.getDefault();
  }
}
