package client.utils;

/**
 * Where a dialog is placed on screen.
 */
public enum Position {
    /**
     * Centred over its parent window, or on the screen when there is none.
     */
    DEFAULT
}
