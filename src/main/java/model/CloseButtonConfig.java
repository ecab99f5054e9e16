/*
 * Mutable holder of four parts, each null until set.
 */
package model;

/**
 * An overlay button: what it shows, its size, where and when.
 */
public class CloseButtonConfig {
    public ElementConfig element;
    public LayoutSizes sizes;
    public Position position;
    public ViewMode mode;
}
