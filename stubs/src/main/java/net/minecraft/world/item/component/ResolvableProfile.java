// Stand-in for the game's player-head profile component, saved as a compound with an optional name.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public record ResolvableProfile(Optional<String> name, Optional<UUID> id) {
    public static final Codec<ResolvableProfile> CODEC = Codec.of(NbtOps.INSTANCE, (ops, tag) -> {
        if (tag instanceof StringTag s) return new ResolvableProfile(Optional.of(s.value()), Optional.empty());
        if (!(tag instanceof CompoundTag c)) return null;
        // Any id in the tag is dropped, unlike the game's codec, which reads it.
        return new ResolvableProfile(c.get("name") == null ? Optional.empty() : c.get("name").asString(), Optional.empty());
    }, (ops, p) -> {
        CompoundTag c = new CompoundTag();
        p.name.ifPresent(n -> c.putString("name", n));
        return (Tag) c;
    });
}
