/*
 * Adds per-orientation frames and poster images to the inherited fullscreen options; all four
 * fields are public and may be null.
 */
package model;

import render.FrameSize;

/**
 * A fullscreen view laid out from frames, one per orientation, with a poster image behind each; a
 * missing landscape track or image takes the portrait one.
 */
public class LayoutViewSettings extends FullscreenViewSettings {
    public FrameSize portraitTrack;
    public FrameSize landscapeTrack;
    public AdFieldValue portraitImage;
    public AdFieldValue landscapeImage;
}
