package model;

import render.FrameSize;

/**
 * A fullscreen view laid out from frames, one per orientation, with its overlays; a missing
 * landscape track or image takes the portrait one.
 */
public class SettingsFourth {
    public OrientationMode orientationMode;
    public Boolean autoRotate;
    public Boolean keepScreenOn;
    public LayoutMode layoutMode;
    public BannerConfig bannerConfig;
    public CloseButtonConfig closeButtonConfig;
    public SkipButtonConfig skipButtonConfig;
    public ControlOptions seekConfig;
    public FrameSize portraitTrack;
    public FrameSize landscapeTrack;
    public AdFieldValue portraitImage;
    public AdFieldValue landscapeImage;
}
