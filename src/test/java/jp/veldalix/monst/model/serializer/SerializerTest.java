/*
 * Checks two Gson type adapters through one Gson instance: strings are read in Unicode NFC form,
 * and any JSON value that is not a string is read as an empty string. SimpleEntity is built only
 * from a JSON object and is otherwise null.
 */
package jp.veldalix.monst.model.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import jp.veldalix.monst.model.entity.SimpleEntity;
import org.junit.Test;

public class SerializerTest {
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(String.class, new NormalizerStringTypeAdapter())
            .registerTypeAdapter(SimpleEntity.class, new SimpleEntityTypeAdapter())
            .create();

    @Test
    public void stringsAreReadInNfcAndNonStringsAsEmpty() {
        String[] read = gson.fromJson("[\"\u304b\u3099\", null, 5, {\"a\":1}]", String[].class);
        assertEquals("\u304c", read[0]);
        assertEquals("", read[1]);
        assertEquals("", read[2]);
        assertEquals("", read[3]);
    }

    @Test
    public void simpleEntityIsReadFromObjectOnly() {
        SimpleEntity entity = gson.fromJson("{\"id\":3,\"name\":\"fire\"}", SimpleEntity.class);
        assertEquals(3, entity.getId());
        assertEquals("fire", entity.getName());
        // A JSON array given where an object is expected yields null, not an exception.
        assertNull(gson.fromJson("[1]", SimpleEntity.class));
    }
}
