/*
 * Each creative kind carries an explicit integer code in value, 0 for not loaded.
 */
package com.five_corp.ad;

public enum CreativeType {
    NOT_LOADED(0),
    MOVIE(1),
    IMAGE(2);

    public final int value;

    CreativeType(int value) {
        this.value = value;
    }
}
