// Stand-in for the game's read-only score.
package net.minecraft.world.scores;

import net.minecraft.network.chat.numbers.NumberFormat;

public interface ReadOnlyScoreInfo {
    int value();

    NumberFormat numberFormat();
}
