/*
 * Exposes JsonValues.readLong as a ValueReader through one shared instance that getInstance
 * returns on every call.
 */
package melridex;

import android.util.JsonReader;

import java.io.IOException;

final class LongValueReader implements JsonValues.ValueReader {
  private static final LongValueReader INSTANCE = new LongValueReader();

  /**
   * Private constructor keeps INSTANCE the only object of this class.
   */
  private LongValueReader() {
  }

  public static JsonValues.ValueReader getInstance() {
    return INSTANCE;
  }

  @Override
  public Object readValue(JsonReader reader) throws IOException {
    return JsonValues.readLong(reader);
  }
}
