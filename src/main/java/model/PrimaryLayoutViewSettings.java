/*
 * Inherits every layout view field and adds panelConfig, which may be null.
 */
package model;

/**
 * The primary fullscreen view's settings: those of a secondary view and the sound panel.
 */
public class PrimaryLayoutViewSettings extends LayoutViewSettings {
    public PanelConfig panelConfig;
}
