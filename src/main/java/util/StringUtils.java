/*
 * Null-tolerant string helpers for emptiness and blankness checks, default substitution, left
 * padding and joining. The checks treat null like an empty value, so callers can pass unchecked
 * input to them.
 */
package util;

import java.util.Collection;

/**
 * 文字列処理ユーティリティ
 */
public abstract class StringUtils {

    /**
     * @return true when {@code text} is null or has no characters.
     */
    public static boolean isEmpty(final CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(final CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * @return true when {@code text} is null, empty or only whitespace.
     */
    public static boolean isBlank(final CharSequence text) {
        // trim() strips every char up to U+0020, so control characters count as blank too, while
        // wider spaces such as U+3000 do not.
        return text == null || text.toString().trim().isEmpty();
    }

    public static String nullToEmpty(final String text) {
        return defaultIfNull(text, "");
    }

    public static String defaultIfNull(final String text, final String defaultText) {
        return text == null ? defaultText : text;
    }

    public static String defaultIfEmpty(final String text, final String defaultText) {
        // Unlike defaultIfNull, an empty string is replaced as well.
        return isEmpty(text) ? defaultText : text;
    }

    /**
     * Prepends {@code pad} until {@code text} is at least {@code length} long, e.g. ("7", 2, "0") gives "07".
     */
    public static String padLeft(final String text, final int length, final String pad) {
        StringBuilder sb = new StringBuilder(text);
        // Whole copies of pad are inserted, so a multi-character pad can overshoot: ("7", 4, "ab")
        // gives "ab7" of length 3, then "abab7" of length 5. Text already at least length long
        // comes back unchanged.
        while (sb.length() < length) {
            sb.insert(0, pad);
        }
        return sb.toString();
    }

    /**
     * Joins the items' strings with {@code separator}, e.g. (["a", "b"], ",") gives "a,b".
     */
    public static String join(final Collection collection, final String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : collection) {
            // The flag puts the separator only before the second and later items; an empty
            // collection gives "", and a null item appends as "null".
            sb.append(first ? "" : separator).append(item);
            first = false;
        }
        return sb.toString();
    }
}
