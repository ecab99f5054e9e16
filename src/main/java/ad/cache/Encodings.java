/*
 * Holds one shared UTF-8 Charset instance for byte and string conversions.
 */
package ad.cache;

import java.nio.charset.Charset;

public abstract class Encodings {
    public static final Charset utf8Charset = Charset.forName("UTF-8");
}
