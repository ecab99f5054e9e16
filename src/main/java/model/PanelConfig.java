/*
 * A plain holder of the sound panel's two elements, its size fractions, its placement and its
 * visibility mode.
 */
package model;

/**
 * The sound panel: primaryElement shows while sound is on, secondaryElement while it is off.
 */
public class PanelConfig {
    public ElementConfig primaryElement;
    public ElementConfig secondaryElement;
    public LayoutSizes sizes;
    public Position position;
    public ViewMode mode;
}
