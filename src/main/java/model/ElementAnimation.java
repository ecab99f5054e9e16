/*
 * enable starts false and duration null until set.
 */
package model;

/**
 * Whether on-tap overlays show at first, and how long an overlay stays shown before it fades out,
 * in ms; null keeps it.
 */
public class ElementAnimation {
    public boolean enable;
    public Integer duration;
}
