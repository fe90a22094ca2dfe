/*
 * Exposes JsonValues.readList as a ValueReader through one shared instance that getInstance
 * returns on every call.
 */
package melridex;

import android.util.JsonReader;

import java.io.IOException;

final class ListValueReader implements JsonValues.ValueReader {
  private static final ListValueReader INSTANCE = new ListValueReader();

  private ListValueReader() {
  }

  public static JsonValues.ValueReader getInstance() {
    return INSTANCE;
  }

  @Override
  public Object readValue(JsonReader reader) throws IOException {
    // Any IOException from JsonValues.readList propagates unchanged to the caller.
    return JsonValues.readList(reader);
  }
}
