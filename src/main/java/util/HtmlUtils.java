/*
 * Converts HTML markup into styled text through HtmlCompat's legacy mode, where block elements are
 * separated by blank lines.
 */
package util;

import androidx.core.text.HtmlCompat;

/**
 * HTML text helpers.
 */
public class HtmlUtils {

    /**
     * The HTML string as styled text, e.g. "a&lt;b&gt;b&lt;/b&gt;" gives "ab" with "b" in bold.
     */
    public static CharSequence fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }
}
