/*
 * No-op callback pair for a string result or an error message; subclasses override what they need.
 */
package device;

/**
 * String Sink
 */
public class StringSink {
  public void onSuccess(String data) {
  }
  public void onError(String error) {
  }
}
