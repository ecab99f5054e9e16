/*
 * Builds and parses HTTP range headers with static helpers.
 */
package download;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Range header of a ranged download and the Content-Range header of its answer, as in
 * "bytes 100-999/1000"; past the end of the file the range is "*".
 */
public class RangeHeaders {
    public static final Pattern contentRangePattern = Pattern.compile("bytes (\\d+)-(\\d+)/");
    public static final Pattern wholeLengthPattern = Pattern.compile("/(\\d+)$");

    /**
     * A negative to asks for all bytes from from on.
     */
    public static String rangeHeader(int from, int to) {
        // E.g. (100, -1) gives "bytes=100-" and (0, 99) gives "bytes=0-99"; in HTTP the end is
        // inclusive.
        return "bytes=" + from + "-" + (to < 0 ? "" : String.valueOf(to));
    }

    /**
     * The group as a number, negative when the header is missing or does not match.
     */
    public static int parseGroup(String headerValue, Pattern pattern, int group) {
        Matcher matcher = pattern.matcher(headerValue == null ? "" : headerValue.trim());
        if (!matcher.find()) {
            return -1;
        }
        try {
            return Integer.parseInt(matcher.group(group));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int parseWholeLength(String headerValue) {
        return parseGroup(headerValue, wholeLengthPattern, 1);
    }
}
