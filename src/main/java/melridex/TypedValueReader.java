/*
 * Exposes JsonValues.readTyped as a ValueReader through one shared instance that getInstance
 * returns on every call.
 */
package melridex;

import android.util.JsonReader;

import java.io.IOException;

final class TypedValueReader implements JsonValues.ValueReader {
  private static final TypedValueReader INSTANCE = new TypedValueReader();

  private TypedValueReader() {
  }

  public static JsonValues.ValueReader getInstance() {
    return INSTANCE;
  }

  @Override
  public Object readValue(JsonReader reader) throws IOException {
    // Any IOException from JsonValues.readTyped propagates unchanged to the caller.
    return JsonValues.readTyped(reader);
  }
}
