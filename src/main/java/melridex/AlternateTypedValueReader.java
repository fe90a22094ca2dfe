/*
 * Exposes JsonValues.readTyped as a ValueReader through a single instance created when the class
 * loads.
 */
package melridex;

import android.util.JsonReader;

import java.io.IOException;

/**
 * Reads values with the same method as {@link TypedValueReader}.
 */
final class AlternateTypedValueReader implements JsonValues.ValueReader {
  private static final AlternateTypedValueReader INSTANCE = new AlternateTypedValueReader();

  /**
   * Private, so INSTANCE remains the only object; callers go through getInstance.
   */
  private AlternateTypedValueReader() {
  }

  public static JsonValues.ValueReader getInstance() {
    return INSTANCE;
  }

  @Override
  public Object readValue(JsonReader reader) throws IOException {
    return JsonValues.readTyped(reader);
  }
}
