/*
 * Selects one of two movie player kinds; FULL_CACHE_PLAYER has ordinal zero.
 */
package model;

public enum PlayerType {
    FULL_CACHE_PLAYER,
    PARTIAL_CACHE_PLAYER
}
