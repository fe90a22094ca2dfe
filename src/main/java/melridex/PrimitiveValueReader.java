/*
 * Exposes JsonValues.readPrimitive as a ValueReader through one shared instance that getInstance
 * returns on every call.
 */
package melridex;

import android.util.JsonReader;

import java.io.IOException;

final class PrimitiveValueReader implements JsonValues.ValueReader {
  private static final PrimitiveValueReader INSTANCE = new PrimitiveValueReader();

  /**
   * Private constructor keeps INSTANCE the only object; no per-instance state exists.
   */
  private PrimitiveValueReader() {
  }

  public static JsonValues.ValueReader getInstance() {
    return INSTANCE;
  }

  @Override
  public Object readValue(JsonReader reader) throws IOException {
    return JsonValues.readPrimitive(reader);
  }
}
