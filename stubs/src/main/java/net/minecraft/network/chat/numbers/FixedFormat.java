// Stand-in for the game's fixed score format: shows the same text whatever the value.
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public record FixedFormat(Component value) implements NumberFormat {
    @Override
    public MutableComponent format(int number) { return value.copy(); }
}
