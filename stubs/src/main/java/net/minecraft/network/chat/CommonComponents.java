// Stand-in for the game's shared texts (Done, Cancel, ON/OFF).
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");

    private CommonComponents() {}

    public static Component optionStatus(boolean on) { return on ? OPTION_ON : OPTION_OFF; }

    /** "Name: ON" / "Name: OFF". */
    public static MutableComponent optionStatus(Component name, boolean on) {
        return Component.translatable(on ? "options.on.composed" : "options.off.composed", name);
    }
}
