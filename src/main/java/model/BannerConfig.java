package model;

/**
 * How long an overlay stays shown before it fades out, in ms; null keeps it.
 */
public class BannerConfig {
    public Integer duration;
}
