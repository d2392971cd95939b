/*
 * The three buttons that Input.press and Input.release take.
 */
package space.webgui.wmc.api;

public enum MouseButton {LEFT, MIDDLE, RIGHT}
