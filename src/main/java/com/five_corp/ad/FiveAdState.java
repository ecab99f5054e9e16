/*
 * Stages of an ad's life: not loaded, loading, loaded, closed or failed.
 */
package com.five_corp.ad;

public enum FiveAdState {
    NOT_LOADED,
    LOADING,
    LOADED,
    CLOSED,
    ERROR
}
