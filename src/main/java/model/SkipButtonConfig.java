/*
 * A close button configuration under its own type, adding no fields.
 */
package model;

public class SkipButtonConfig extends CloseButtonConfig {
}
