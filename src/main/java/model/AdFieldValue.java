/*
 * All three fields are final and set once in the constructor; the download tasks hand these same
 * objects to the bus.
 */
package model;

/**
 * A resource a creative uses: its name, where it is downloaded from, and whether it is kept across
 * ad lists.
 */
public class AdFieldValue {
    public final String name;
    public final String url;
    public final boolean permanent;

    public AdFieldValue(String name, String url, boolean permanent) {
        this.name = name;
        this.url = url;
        this.permanent = permanent;
    }
}
