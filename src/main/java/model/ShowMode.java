package model;

/**
 * When a shown creative is held back from the next selections.
 */
public enum ShowMode {
    NONE,
    VIEW_THROUGH,
    START
}
