/*
 * Immutable instruction made of a type, a target AdKey and a nullable Long; each type carries an
 * explicit code, 1 or 2, which differs from its ordinal, 0 or 1.
 */
package model;

/**
 * An instruction in the ad list for one cached creative; value is the time for
 * SET_NEXT_PLAYABLE_TIMESTAMP_MS.
 */
public class CacheOperation {
    public enum Type {
        SET_NEXT_PLAYABLE_TIMESTAMP_MS(1),
        DELETE(2);

        public final int code;

        Type(int code) {
            this.code = code;
        }
    }

    public final Type type;
    public final AdKey key;
    public final Long value;

    public CacheOperation(Type type, AdKey key, Long value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }
}
