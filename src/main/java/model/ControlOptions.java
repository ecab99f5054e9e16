/*
 * Mutable holder; both booleans start false, and the left and right button lists use different
 * enum types.
 */
package model;

import java.util.List;

/**
 * The seek bar: its buttons on each side, whether dragging seeks, its colour and when it shows.
 */
public class ControlOptions {
    public boolean customIcons;
    public boolean seekable;
    public List<ControlButton> leftButtons;
    public List<ControlType> rightButtons;
    public String backgroundColor;
    public ViewMode mode;
}
