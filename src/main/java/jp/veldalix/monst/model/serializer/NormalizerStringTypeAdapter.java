/*
 * Gson adapter that reads JSON strings in Unicode NFC form and writes strings unchanged.
 */
package jp.veldalix.monst.model.serializer;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.text.Normalizer;

import util.StringUtils;

public class NormalizerStringTypeAdapter extends TypeAdapter<String> {

  @Override
  public void write(JsonWriter out, String value) throws IOException {
    out.value(value);
  }

  @Override
  public String read(JsonReader in) throws IOException {
    // Numbers, nulls, objects and arrays are skipped and read as an empty string, so a read never
    // yields null.
    if (in.peek() == JsonToken.STRING) {
      String value = in.nextString();
      if (!StringUtils.isEmpty(value)) {
        // NFC merges a base character and a separate combining mark into one composed code point.
        return Normalizer.normalize(value, Normalizer.Form.NFC);
      }
      return value;
    }

    in.skipValue();
    return "";
  }
}
