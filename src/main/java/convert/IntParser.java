/*
 * Wraps Integer.parseInt, so text that is not a decimal int throws NumberFormatException.
 */
package convert;

/**
 * Number parsing helpers.
 */
public class IntParser {

    /**
     * The decimal int that text spells, e.g. "3" gives 3.
     */
    public static int parse(String text) {
        return Integer.parseInt(text);
    }
}
