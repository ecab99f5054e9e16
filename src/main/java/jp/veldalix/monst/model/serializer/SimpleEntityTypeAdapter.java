/*
 * Gson adapter that builds a SimpleEntity from a JSON object's id and name fields.
 */
package jp.veldalix.monst.model.serializer;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import com.google.gson.TypeAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jp.veldalix.monst.model.entity.SimpleEntity;

public class SimpleEntityTypeAdapter extends TypeAdapter<SimpleEntity> {

  @Override
  public void write(JsonWriter out, SimpleEntity value) {
  }

  @Override
  public SimpleEntity read(JsonReader reader) {
    SimpleEntity ret = null;

    JsonParser parser = new JsonParser();
    // The whole next value is parsed, so the reader moves past it whatever its type.
    JsonElement json = parser.parse(reader);
    // Null, arrays and primitives produce a null entity.
    if (json.isJsonObject()) {
      ret = new SimpleEntity();
      JsonObject baseJson = json.getAsJsonObject();
      // Both keys must be present; get returns null for a missing key, and calling getAsInt on it
      // throws.
      ret.setId(baseJson.get("id").getAsInt());
      ret.setName(baseJson.get("name").getAsString());
    }
    return ret;
  }
}
