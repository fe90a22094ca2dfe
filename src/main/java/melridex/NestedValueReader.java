/*
 * Exposes JsonValues.readNested as a ValueReader through one shared instance that getInstance
 * returns on every call.
 */
package melridex;

import android.util.JsonReader;

import java.io.IOException;

final class NestedValueReader implements JsonValues.ValueReader {
  private static final NestedValueReader INSTANCE = new NestedValueReader();

  private NestedValueReader() {
  }

  public static JsonValues.ValueReader getInstance() {
    return INSTANCE;
  }

  @Override
  public Object readValue(JsonReader reader) throws IOException {
    // Any IOException from JsonValues.readNested propagates unchanged to the caller.
    return JsonValues.readNested(reader);
  }
}
