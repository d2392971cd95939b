package com.brivezo.client.assist;

import com.brivezo.schematic.PotSherds;
import com.mojang.serialization.Codec;
import com.telrario.common.compat.Nbt;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DecoratedPotBlock;
import net.minecraft.world.level.block.PlayerHeadBlock;
import net.minecraft.world.level.block.PlayerWallHeadBlock;
import net.minecraft.world.level.block.entity.PotDecorations;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blocks whose look lives in their block-entity data: banners (patterns), decorated pots (sherds)
 * and player heads (profile).
 *
 * <p>Works out which stack is needed to place such a block as saved ({@link #need}), and whether a
 * placed block already matches the saved data ({@link #differs}, {@link #look}).
 */
public final class DataBlocks {

    private DataBlocks() {
    }

    /**
     * The item that places the block, a test for a stack that matches the saved data, the stack to
     * hand over in creative, and the kind's name.
     */
    record Need(Item item, Predicate<ItemStack> fits, ItemStack creative, String what) {
    }

    /** A mismatch: the kind's name, the wanted stack, and a stack built from the block in the world. */
    public record Look(String what, ItemStack want, ItemStack have) {
    }

    /** What the target's desired block needs, using its saved block-entity data if any; null if nothing. */
    static Need need(Minecraft mc, PlaceTargeter.Target t) {
        // Without a level there are no registries to decode the saved data, so nothing is asked
        // for.
        if (mc.level == null) return null;
        var be = t.blockEntity();
        return need(mc.level, t.desired(), be == null ? null : be.nbt());
    }

    /**
     * True exactly when look reports a mismatch. Blocks with no look, or no block entity, never
     * count as differing.
     */
    public static boolean differs(Level level, BlockPos pos, BlockState world, CompoundTag nbt) {
        return look(level, pos, world, nbt) != null;
    }

    /**
     * Compares the block entity at {@code pos} with the saved data. Returns null when the block
     * carries no look, has no block entity, or already matches.
     */
    public static Look look(Level level, BlockPos pos, BlockState world, CompoundTag nbt) {
        var n = need(level, world, nbt);
        if (n == null) return null;
        var be = level.getBlockEntity(pos);
        if (be == null) return null;
        // The placed block is turned into a stack so that the same fits test that judges inventory
        // stacks also judges the block.
        var have = new ItemStack(n.item());
        have.applyComponents(be.collectComponents());
        // The creative stack is what gets reported as wanted. For unparsable saved data this is
        // EMPTY.
        return n.fits().test(have) ? null : new Look(n.what(), n.creative(), have);
    }

    private static Need need(Level level, BlockState desired, CompoundTag saved) {
        Block block = desired.getBlock();
        boolean banner = block instanceof AbstractBannerBlock;
        boolean pot = block instanceof DecoratedPotBlock;
        boolean head = block instanceof PlayerHeadBlock || block instanceof PlayerWallHeadBlock;
        if (!banner && !pot && !head) return null;
        Item item = block.asItem();
        // A block with no item cannot be handed to the player, so nothing is asked for.
        if (item == Items.AIR) return null;

        // Missing saved data is read as an empty compound, so every kind falls back to the item's
        // default look.
        CompoundTag nbt = saved == null ? new CompoundTag() : saved;
        RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        if (banner) return same(item, DataComponents.BANNER_PATTERNS,
                Optional.ofNullable(nbt.get("patterns")), ops, "banner");
        // "shards" is read only when "sherds" is absent.
        if (pot) return same(item, DataComponents.POT_DECORATIONS,
                Optional.ofNullable(nbt.get("sherds")).or(() -> Optional.ofNullable(nbt.get("shards"))).map(PotSherds::forThisVersion),
                ops, "pot");
        return head(item, nbt, ops);
    }

    /**
     * Requires the component to equal the saved {@code data}, or the item's default when nothing is
     * saved. Saved data that cannot be parsed matches no stack.
     */
    private static <T> Need same(Item item, DataComponentType<T> type,
                                 Optional<Tag> data, RegistryOps<Tag> ops, String what) {
        Codec<T> codec = type.codecOrThrow();
        T wanted = data.flatMap(d -> codec.parse(ops, d).result()).orElse(null);
        // Saved data that fails to parse is not replaced by the default. The result fits no stack
        // and offers no creative stack.
        if (data.isPresent() && wanted == null) return new Need(item, s -> false, ItemStack.EMPTY, what);
        ItemStack plain = new ItemStack(item);
        T plainValue = plain.get(type);
        T want = wanted != null ? wanted : plainValue;
        ItemStack creative = plain.copy();
        // want is null only when nothing is saved and the item has no default; the creative stack
        // then stays plain.
        if (want != null) creative.set(type, want);
        // A missing component counts as the item's default value.
        Predicate<ItemStack> fits = s -> s.is(item)
                && Objects.equals(orPlain(s.get(type), plainValue), orPlain(want, plainValue));
        return new Need(item, fits, creative, what);
    }

    private static <T> T orPlain(T v, T plain) {
        return v == null ? plain : v;
    }

    private static Need head(Item item, CompoundTag nbt, RegistryOps<Tag> ops) {
        DataComponentType<ResolvableProfile> type = DataComponents.PROFILE;
        Codec<ResolvableProfile> codec = type.codecOrThrow();
        Optional<Tag> data = Optional.ofNullable(nbt.get("profile"));
        ResolvableProfile wanted = data.flatMap(d -> codec.parse(ops, d).result()).orElse(null);
        ItemStack creative = new ItemStack(item);
        if (wanted == null) {
            // Unparsable profile data matches nothing; no saved profile wants a head without one.
            if (data.isPresent()) return new Need(item, s -> false, ItemStack.EMPTY, "head");
            // With no saved profile, only a head stack with no profile component fits.
            return new Need(item, s -> s.is(item) && s.get(type) == null, creative, "head");
        }

        creative.set(type, wanted);
        // Profiles are compared in encoded form so that sameOwner can match by id or by name. A
        // failed encode reads as nobody.
        var want = profile(codec.encodeStart(ops, wanted).result().orElse(null));
        Predicate<ItemStack> fits = s -> s.is(item) && s.get(type) != null
                && DataMatch.sameOwner(want, profile(codec.encodeStart(ops, s.get(type)).result().orElse(null)));
        return new Need(item, fits, creative, "head");
    }

    /** Reads an encoded profile: a compound with {@code id} and {@code name}, or a bare name. */
    private static DataMatch.Profile profile(Tag tag) {
        if (tag == null) return new DataMatch.Profile(null, null);
        if (tag instanceof CompoundTag c) {
            // The id is stored as four ints and turned into a UUID string. A missing or malformed
            // id gives null.
            String id = Nbt.getIntArray(c, "id").map(DataMatch::uuid).orElse(null);
            return new DataMatch.Profile(id, Nbt.getString(c, "name").orElse(null));
        }
        // A bare string tag prints as quoted text, so the quotes are stripped to get the name.
        return new DataMatch.Profile(null, DataMatch.unquote(tag.toString()));
    }

    /** Face names in the order {@link #potSides} returns them. */
    public static final String[] POT_SIDES = {"back", "left", "right", "front"};

    /**
     * The item id on each face of a pot stack, in {@link #POT_SIDES} order, with
     * {@code minecraft:brick} for faces without one. Reads both the list and the map encoding.
     */
    public static String[] potSides(Level level, ItemStack stack) {
        String[] s = {"minecraft:brick", "minecraft:brick", "minecraft:brick", "minecraft:brick"};
        PotDecorations pot = stack.get(DataComponents.POT_DECORATIONS);
        if (pot == null) return s;
        var ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        Tag tag = DataComponents.POT_DECORATIONS.codecOrThrow().encodeStart(ops, pot).result().orElse(null);
        // In the list form, entries map to faces in POT_SIDES order. A list shorter than four
        // leaves brick on the remaining faces. The map form is keyed by face name.
        if (tag instanceof ListTag l) for (int i = 0; i < 4 && i < l.size(); i++) s[i] = itemId(l.get(i), s[i]);
        else if (tag instanceof CompoundTag e) for (int i = 0; i < 4; i++) s[i] = itemId(e.get(POT_SIDES[i]), s[i]);
        return s;
    }

    /** An entry's item id, written either as {@code {id:"…"}} or bare. */
    private static String itemId(Tag t, String dflt) {
        if (t == null) return dflt;
        if (t instanceof CompoundTag c) return Nbt.getString(c, "id").orElse(dflt);
        // A bare string tag prints with quotes, which are stripped here.
        return DataMatch.unquote(t.toString());
    }

    /**
     * This is the same block set that need recognises; the two must list the same kinds.
     */
    public static boolean carriesLook(BlockState st) {
        Block b = st.getBlock();
        return b instanceof AbstractBannerBlock || b instanceof DecoratedPotBlock
                || b instanceof PlayerHeadBlock || b instanceof PlayerWallHeadBlock;
    }

    /** Whether the player has a matching stack in a usable inventory slot or the offhand, or is in creative. */
    static boolean canHold(LocalPlayer player, Need n) {
        // Creative always counts, because hold then hands over the creative stack.
        if (player.isCreative()) return true;
        var inv = player.getInventory();
        // Slots 0 to 35 are the hotbar and the main inventory. The offhand is checked on its own
        // below, without the usable-slot test.
        for (int i = 0; i < 36; i++)
            if (n.fits().test(inv.getItem(i)) && HotbarSlots.usable(inv, i)) return true;
        return n.fits().test(player.getOffhandItem());
    }

    /** Puts a matching stack in hand, or the creative stack in creative. */
    static boolean hold(Minecraft mc, LocalPlayer player, Need n) {
        return HeldMatch.equip(mc, player, n.fits(), n.creative());
    }
}
