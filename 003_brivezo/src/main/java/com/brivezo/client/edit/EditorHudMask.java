package com.brivezo.client.edit;

/**
 * The editing HUD mask: while {@link EditorMode} is active the survival HUD is hidden and
 * overlays drawn above the toolbar are lifted clear of it.
 */
public final class EditorHudMask {
    /** Distance of the overlay's anchor from the bottom of the screen. */
    private static final int OVERLAY_ANCHOR = 68;
    /** Gap kept between the overlay and the toolbar text. */
    private static final int OVERLAY_BELOW = 12;
    /**
     * This is added to OVERLAY_BELOW, so the overlay ends 18 above the toolbar text.
     */
    private static final int OVERLAY_CLEARANCE = 6;

    private EditorHudMask() {}

    /** Whether the survival HUD should be suppressed; true while the editor is active. */
    public static boolean hidesSurvivalHud() {
        return EditorMode.isActive();
    }

    /**
     * Vertical translation for the overlay while the editor is active; 0 otherwise.
     */
    public static int overlayLift(int guiHeight) {
        return EditorMode.isActive() ? computeLift(guiHeight) : 0;
    }

    /** How far the overlay must move up to stay above the toolbar text: never positive,
     *  0 when it already fits. */
    private static int computeLift(int h) {
        int topY = EditorToolbar.textTop(h) - OVERLAY_CLEARANCE - OVERLAY_BELOW;
        // The result is negative or 0, meaning a lift upward. For example, if textTop(h) were h -
        // 70, topY would be h - 88 and the lift -20.
        return Math.min(0, topY - (h - OVERLAY_ANCHOR));
    }
}
