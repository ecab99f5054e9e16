/*
 * Three hold-back rules for shown creatives; NONE has ordinal zero.
 */
package model;

/**
 * When a shown creative is held back from being shown again: never, after its view-through, or
 * from its start.
 */
public enum ShowMode {
    NONE,
    VIEW_THROUGH,
    START
}
