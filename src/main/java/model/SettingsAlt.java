package model;

/**
 * A fullscreen view that shows the movie alone, with its overlays and what a tap on it does.
 */
public class SettingsAlt {
    public OrientationMode orientationMode;
    public Boolean autoRotate;
    public Boolean keepScreenOn;
    public ElementSet elementSet;
    public LayoutMode layoutMode;
    public BannerConfig bannerConfig;
    public CloseButtonConfig closeButtonConfig;
    public SkipButtonConfig skipButtonConfig;
    public ControlOptions seekConfig;
}
