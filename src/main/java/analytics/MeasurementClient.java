package analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.Size;
import androidx.annotation.WorkerThread;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.internal.measurement.i0_2;

import java.util.List;
import java.util.Map;

/** Thin wrapper that forwards every call to the underlying measurement implementation. */
@KeepForSdk
public class MeasurementClient {

  /**
   * Set once in the constructor and never checked for null, so a null delegate fails on the first
   * forwarded call rather than at construction.
   */
  private final i0_2 delegate;

  /**
   * Constructor.
   *
   * @param delegate base implementation
   */
  public MeasurementClient(i0_2 delegate) {
    this.delegate = delegate;
  }

  /** Returns the client obtained from the implementation for the given context. */
  @RequiresPermission(
      allOf = {
        "android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.WAKE_LOCK"
      })
  @KeepForSdk
  public static MeasurementClient create(@NonNull Context context) {
    // This path skips the public constructor and takes the client from the implementation's own
    // factory. The permission annotation is a lint check, not a runtime check.
    return i0_2.d(context).f();
  }

  /** Returns the client obtained from the implementation for the given context and parameters. */
  @RequiresPermission(
      allOf = {
        "android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.WAKE_LOCK"
      })
  @KeepForSdk
  public static MeasurementClient createWithParams(
      @NonNull Context context,
      @NonNull String appId,
      @NonNull String appInstanceId,
      @NonNull String appVersion,
      Bundle defaultDownloadParams) {
    // The download bundle has no nullness annotation and is handed over unchanged.
    return i0_2.e(
            context, appId, appInstanceId, appVersion, defaultDownloadParams)
        .f();
  }

  /**
   * Sets the user Id.
   *
   * @param userId a user Id, at least 1 character
   */
  @KeepForSdk
  public void setUserId(@NonNull @Size(min = 1) String userId) {
    delegate.y(userId);
  }

  /**
   * Logs an event.
   *
   * @param name Name of the event. Limit: 1-24 characters.
   * @param origin Origin of the event.
   * @param params Parameter pairs in a Bundle.
   */
  @KeepForSdk
  public void logEvent(
      @NonNull @Size(min = 1, max = 24) String name, @Nullable String origin, @Nullable Bundle params) {
    // The @Size limits are lint checks only. Nothing is validated here, so out-of-range names
    // reach the delegate as given.
    delegate.z(name, origin, params);
  }

  /**
   * Clears an event.
   *
   * @param prefix at least 1 character
   */
  @KeepForSdk
  public void clearEvent(@NonNull @Size(min = 1) String prefix) {
    delegate.D(prefix);
  }

  /**
   * Gets a timestamp from the measurement implementation.
   *
   * @return the timestamp
   */
  @KeepForSdk
  public long getTimestamp() {
    return delegate.J();
  }

  /** Gets the app Id. */
  @KeepForSdk
  public String getAppId() {
    return delegate.P();
  }

  /** Gets the app instance Id. */
  @Nullable
  @KeepForSdk
  public String getAppInstanceId() {
    return delegate.H();
  }

  /**
   * Gets a list of conditional user properties.
   *
   * @param origin the app origin
   * @param prefix the name of the user property, 1-23 characters
   */
  @WorkerThread
  @KeepForSdk
  public List<Bundle> getConditionalUserProperties(
      @Nullable String origin, @Nullable @Size(min = 1, max = 23) String prefix) {
    // Marked for worker threads. A main-thread call is flagged by lint but not stopped here.
    return delegate.x(origin, prefix);
  }

  /**
   * Gets the current screen name.
   *
   * @return current screen name or null
   */
  @Nullable
  @KeepForSdk
  public String getCurrentScreenName() {
    return delegate.N();
  }

  /**
   * Gets the current screen class.
   *
   * @return current screen class or null
   */
  @Nullable
  @KeepForSdk
  public String getCurrentScreenClass() {
    return delegate.K();
  }

  /**
   * Gets the google app id.
   *
   * @return the google app id string or null
   */
  @Nullable
  @KeepForSdk
  public String getGmpAppId() {
    return delegate.B();
  }

  /**
   * Gets the maximum number of user properties.
   *
   * @return the maximum number of user properties
   */
  @WorkerThread
  @KeepForSdk
  public int getMaxUserProperties(@NonNull @Size(min = 1) String packageName) {
    return delegate.G(packageName);
  }

  /**
   * Gets user properties.
   *
   * @param origin the source of the user property
   * @param name the name of the user property, 1-24 characters
   * @param getAllProperties flag passed through to the implementation
   * @return a {@link Map} of user properties
   */
  @WorkerThread
  @KeepForSdk
  public Map<String, Object> getUserProperties(
      @Nullable String origin, @Nullable @Size(min = 1, max = 24) String name, boolean getAllProperties) {
    return delegate.h(origin, name, getAllProperties);
  }

  /**
   * Logs an event from the origin provided.
   *
   * @param origin the origin of the event
   * @param name the event name
   * @param param the event parameters
   */
  @KeepForSdk
  public void recordEvent(String origin, String name, Bundle param) {
    // Argument order is origin then name, the reverse of logEvent. Swapping them still compiles
    // because both are strings.
    delegate.p(origin, name, param);
  }

  /**
   * Sets the default event parameters.
   *
   * @param params the default event parameters
   */
  @KeepForSdk
  public void setDefaultEventParameters(Bundle params) {
    // This is the same delegate call as formatConditionalUserProperty, but with false, and the
    // returned Bundle is dropped.
    delegate.a(params, false);
  }

  /**
   * Formats a conditional user property.
   *
   * @param params the data needed to create the user property.
   */
  @KeepForSdk
  public Bundle formatConditionalUserProperty(Bundle params) {
    // Only the true flag and the kept return value set this apart from setDefaultEventParameters.
    return delegate.a(params, true);
  }

  /**
   * Unregisters a conditional user property.
   *
   * @param conditionalUserProperty the user property
   */
  @KeepForSdk
  public void unregisterConditionalUserProperty(@NonNull Bundle conditionalUserProperty) {
    delegate.k(conditionalUserProperty);
  }

  /**
   * Sets the current screen.
   *
   * @param activity Current activity. Must not be null.
   * @param screenName Name of the screen. Limit: 1-36 characters.
   * @param screenClassOverride Name of the screen class. Limit: 1-36 characters.
   */
  @KeepForSdk
  public void setCurrentScreen(
      @NonNull Activity activity,
      @Nullable @Size(min = 1, max = 36) String screenName,
      @Nullable @Size(min = 1, max = 36) String screenClassOverride) {
    delegate.j(activity, screenName, screenClassOverride);
  }

  /**
   * Sets a user property for the given name and value.
   *
   * @param name Name of the user property.
   * @param prefix Origin of the user property.
   * @param value Value of the user property.
   */
  @KeepForSdk
  public void setUserProperty(String name, String prefix, Object value) {
    // The value is an untyped Object, and no type check happens here before it reaches the
    // delegate.
    delegate.r(name, prefix, value);
  }
}
