/*
 * A plain data holder: every field is public, mutable and may be null, including autoRotate and
 * keepScreenOn, which are boxed Booleans rather than primitives.
 */
package model;

/**
 * A fullscreen view: its orientation, its overlays and what a tap on it does; shown alone, the
 * movie takes the tap event elementSet names.
 */
public class FullscreenViewSettings {
    public OrientationMode orientationMode;
    public Boolean autoRotate;
    public Boolean keepScreenOn;
    public MovieTapAction elementSet;
    public BackgroundTapAction layoutMode;
    public ElementAnimation bannerConfig;
    public CloseButtonConfig closeButtonConfig;
    public SkipButtonConfig skipButtonConfig;
    public ControlOptions seekConfig;
}
