// Stand-in for the game's listed score: holder name, value, and optional shown name and number format.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public record PlayerScoreEntry(String owner, int value, Component display, NumberFormat numberFormatOverride) {
    /** Holders starting with '#' are hidden from displays. */
    public boolean isHidden() { return owner.startsWith("#"); }

    public Component ownerName() { return display != null ? display : Component.literal(owner); }
}
