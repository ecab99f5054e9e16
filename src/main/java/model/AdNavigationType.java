/*
 * Four constants whose ordinals run from REDIRECT_IN_BROWSER at 0 to REDIRECT_TO_APP at 3.
 */
package model;

/**
 * What a click on the creative opens.
 */
public enum AdNavigationType {
    REDIRECT_IN_BROWSER,
    REDIRECT_IN_WEBVIEW,
    BEACON,
    REDIRECT_TO_APP
}
