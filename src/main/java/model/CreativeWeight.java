/*
 * Immutable pairing of a creative's AdKey with an int weight.
 */
package model;

public class CreativeWeight {
    public final AdKey adKey;
    public final int weight;

    public CreativeWeight(AdKey adKey, int weight) {
        this.adKey = adKey;
        this.weight = weight;
    }
}
