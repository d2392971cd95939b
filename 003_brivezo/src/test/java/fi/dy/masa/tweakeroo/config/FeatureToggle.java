/*
 * Named toggles, each holding an on/off state that is off until set.
 */
package fi.dy.masa.tweakeroo.config;

/** Test stand-in for the optional Tweakeroo mod's feature toggles. */
public enum FeatureToggle {
    TWEAK_REPAIR_MODE, TWEAK_HAND_RESTOCK, TWEAK_HOLD_USE, TWEAK_PERIODIC_USE, TWEAK_PERIODIC_HOLD_USE,
    TWEAK_FAST_RIGHT_CLICK, TWEAK_FREE_CAMERA, TWEAK_BREAK_REPLACE, TWEAK_BREAKING_RESTRICTION, TWEAK_BREAKING_GRID,
    TWEAK_BLOCK_TYPE_BREAK_RESTRICTION, TWEAK_AREA_SELECTOR, TWEAK_BLOCK_REACH_OVERRIDE;

    /**
     * Each constant is a single instance, so a set value lasts for the whole run, across tests,
     * until set back.
     */
    private boolean on;

    public boolean getBooleanValue() { return on; }

    public void setBooleanValue(boolean value) { on = value; }
}
