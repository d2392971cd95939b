// Stand-in for the game's banner pattern layers, saved as a list of {pattern, color}.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.DyeColor;

public record BannerPatternLayers(List<Layer> layers) {
    public static final BannerPatternLayers EMPTY = new BannerPatternLayers(List.of());

    public static final Codec<BannerPatternLayers> CODEC = Codec.of(NbtOps.INSTANCE, (ops, tag) -> {
        if (!(tag instanceof ListTag list)) return null;
        List<Layer> out = new ArrayList<>();
        for (Tag t : list) {
            if (!(t instanceof CompoundTag c)) return null;
            // Unlike the game, whose codec requires a known color, a layer with a missing or
            // unknown color is read as white here.
            out.add(new Layer(c.get("pattern").asString().orElse(""),
                    DyeColor.byName(c.get("color") == null ? "white" : c.get("color").asString().orElse("white"), DyeColor.WHITE)));
        }
        return new BannerPatternLayers(out);
    }, (ops, layers) -> {
        ListTag list = new ListTag();
        for (Layer l : layers.layers) {
            CompoundTag c = new CompoundTag();
            c.putString("pattern", l.pattern());
            c.putString("color", l.color().getSerializedName());
            list.add(c);
        }
        return (Tag) list;
    });

    /**
     * Unlike the game, the pattern is kept as a plain id string, not a registry holder.
     */
    public record Layer(String pattern, DyeColor color) {
        /** The layer's name, e.g. "block.minecraft.banner.stripe_top.red". */
        public net.minecraft.network.chat.MutableComponent description() {
            String path = pattern.substring(pattern.indexOf(':') + 1);
            return net.minecraft.network.chat.Component.translatable("block.minecraft.banner." + path + "." + color.getSerializedName());
        }
    }
}
