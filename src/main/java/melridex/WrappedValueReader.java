/*
 * Exposes JsonValues.readWrapped as a ValueReader through one shared instance that getInstance
 * returns on every call.
 */
package melridex;

import android.util.JsonReader;

import java.io.IOException;

final class WrappedValueReader implements JsonValues.ValueReader {
  private static final WrappedValueReader INSTANCE = new WrappedValueReader();

  /**
   * Private constructor keeps INSTANCE the only object of this class.
   */
  private WrappedValueReader() {
  }

  public static JsonValues.ValueReader getInstance() {
    return INSTANCE;
  }

  @Override
  public Object readValue(JsonReader reader) throws IOException {
    return JsonValues.readWrapped(reader);
  }
}
