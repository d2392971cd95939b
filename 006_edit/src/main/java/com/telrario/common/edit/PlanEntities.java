package com.telrario.common.edit;

import com.telrario.common.compat.Nbt;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;

/**
 * Entity plumbing shared by the creative backends.
 *
 * An entity's position is treated as a {@code double[3]} and written in
 * shortest-round-trip form.
 *
 * Block-attached entities are placed at, and answer to, their block rather than
 * some float-precise point near it; see {@link #blockPos}.
 */
final class PlanEntities {

    /** Command length ceiling. */
    static final int MAX_COMMAND = 32000;
    /** Height that removed entities are teleported to. */
    static final int VOID_Y = -10000;

    /** Entities that hang on a block and are identified by that block. */
    private static final Set<String> BLOCK_ATTACHED = Set.of(
            "minecraft:item_frame", "minecraft:glow_item_frame",
            "minecraft:painting", "minecraft:cushion");

    /** Entities a paste may carry; anything else is left behind. */
    private static final Set<String> ALLOWED;
    static {
        // Block-attached ids go into the allowed set as well, so everything in BLOCK_ATTACHED is
        // also allowed.
        Set<String> ids = new HashSet<>(BLOCK_ATTACHED);
        ids.add("minecraft:armor_stand");
        for (String m : new String[] {
                "minecart", "chest_minecart", "furnace_minecart",
                "hopper_minecart", "tnt_minecart" }) {
            ids.add("minecraft:" + m);
        }
        for (String wood : new String[] {
                "oak", "spruce", "birch", "jungle", "acacia", "cherry",
                "dark_oak", "pale_oak", "mangrove", "poplar" }) {
            ids.add("minecraft:" + wood + "_boat");
            ids.add("minecraft:" + wood + "_chest_boat");
        }
        ids.add("minecraft:bamboo_raft");
        ids.add("minecraft:bamboo_chest_raft");
        // Set.copyOf makes the allowed set unmodifiable after it is built.
        ALLOWED = Set.copyOf(ids);
    }

    private PlanEntities() {}

    /** "zombie" and "minecraft:zombie" are the same entity; a bare id gets the minecraft namespace. */
    static String normalize(String id) {
        // Null and empty both become "", which is in neither set, so allowed() and blockAttached()
        // are false for them.
        if (id == null || id.isEmpty()) return "";
        // Any id that already has a colon is kept exactly as given, so a namespace other than
        // minecraft stays and is not allowed.
        return id.indexOf(':') >= 0 ? id : "minecraft:" + id;
    }

    static boolean allowed(String id) {
        return ALLOWED.contains(normalize(id));
    }

    static boolean blockAttached(String id) {
        return BLOCK_ATTACHED.contains(normalize(id));
    }

    /** Copy with id normalized and UUID/Passengers dropped; null if not allowed or without a usable position. */
    static CompoundTag accept(CompoundTag nbt) {
        if (nbt == null) return null;
        // A missing id reads as "" and is rejected by the next check.
        String id = normalize(Nbt.string(nbt, "id", ""));
        if (!ALLOWED.contains(id)) return null;
        double[] pos = pos(nbt);
        if (pos == null) return null;
        CompoundTag out = nbt.copy();
        out.putString("id", id);
        // The UUID is dropped so a copy never reuses the source entity's identity, and Passengers
        // is dropped so riders are never carried along.
        out.remove("UUID");
        out.remove("Passengers");
        // Record the block: from the Tile* fields where present, else derived from the position.
        if (BLOCK_ATTACHED.contains(id) && blockPos(out) == null) {
            int[] bp;
            // The Tile fields are used only when all three are present; a partial set falls back
            // to the position.
            if (out.contains("TileX") && out.contains("TileY") && out.contains("TileZ")) {
                bp = new int[] { Nbt.intOr(out, "TileX", 0), Nbt.intOr(out, "TileY", 0), Nbt.intOr(out, "TileZ", 0) };
            } else {
                // A missing facing gives -1, which skips the painting offset and plainly floors
                // the position.
                bp = blockPosFromPos(id, pos[0], pos[1], pos[2], Nbt.intOr(out, "facing", -1));
            }
            out.putIntArray("block_pos", bp);
        }
        return out;
    }

    /** {@code Pos} as doubles; null if it is not a finite 3-vector. */
    static double[] pos(CompoundTag nbt) {
        ListTag list = Nbt.list(nbt, "Pos");
        if (list.size() != 3) return null;
        double[] p = new double[3];
        for (int i = 0; i < 3; i++) {
            // NaN as the default makes a missing or non-numeric element fail the finite check.
            p[i] = Nbt.doubleAt(list, i, Double.NaN);
            if (!Double.isFinite(p[i])) return null;
        }
        return p;
    }

    /** null for anything that floats free. Read, never defaulted: a valid block is 0,0,0. */
    static int[] blockPos(CompoundTag nbt) {
        int[] bp = Nbt.intArray(nbt, "block_pos");
        // A block_pos of any other length counts as absent.
        return bp != null && bp.length == 3 ? bp : null;
    }

    /**
     * Where that block lies, from where the entity floats.
     *
     * A painting's {@code Pos} is offset from its block in the direction it
     * faces and upwards, so that offset is taken back before flooring.
     */
    static int[] blockPosFromPos(String id, double x, double y, double z, int facing) {
        // Facing outside 0..3 gets no offset. For example, facing 2 with x=9.75 gives 10.0 and
        // block 10; a plain floor would give 9.
        if ("minecraft:painting".equals(normalize(id)) && facing >= 0 && facing <= 3) {
            // Indexed by facing; each pair is the x and z step of the offset.
            int[][] ccw = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };
            x -= 0.25D * ccw[facing][0];
            z -= 0.25D * ccw[facing][1];
            y -= 0.25D;
        }
        return new int[] { floor(x), floor(y), floor(z) };
    }

    private static int floor(double v) {
        // Math.floor rounds toward negative infinity, so -0.5 gives -1, where a plain cast would
        // give 0.
        return (int) Math.floor(v);
    }

    /**
     * One command that brings the entity back where it was.
     * Null when it will not fit.
     */
    static String summon(CompoundTag entity, UUID uuid) {
        String id = normalize(Nbt.string(entity, "id", ""));
        double[] pos = pos(entity);
        if (pos == null || id.isEmpty()) return null;
        int[] bp = blockAttached(id) ? blockPos(entity) : null;
        // A block-attached entity is summoned at its block's centre, so block 10,64,5 becomes 10.5
        // 64.5 5.5.
        double[] where = bp != null ? new double[] { bp[0] + 0.5, bp[1] + 0.5, bp[2] + 0.5 } : pos;
        String at = coord(where[0]) + " " + coord(where[1]) + " " + coord(where[2]);

        CompoundTag data = entity.copy();
        // The id goes into the command itself, not into the tag.
        data.remove("id");
        ListTag posTag = new ListTag();
        for (double v : where) posTag.add(DoubleTag.valueOf(v));
        // Pos is rewritten to match the command coordinates, so the two never disagree.
        data.put("Pos", posTag);
        // Motion is dropped so the summoned entity does not drift off.
        data.remove("Motion");
        data.remove("UUID");
        data.remove("Passengers");
        // With no uuid, the summoned entity has no UUID in its data.
        if (uuid != null) {
            data.putIntArray("UUID", UUIDUtil.uuidToIntArray(uuid));
        }
        String command = "summon " + id + " " + at + " " + data;
        // A command over the length limit gives null rather than a truncated command.
        return DataCommands.fits(command, CommandPace.maxCommand()) ? command : null;
    }

    /** Into the void when the executor may run {@code execute}, else a plain kill. */
    static String remove(UUID uuid, boolean canExecute) {
        // The teleport keeps x and z and only moves y to VOID_Y.
        return canExecute
                ? "execute as " + uuid + " at @s run tp @s ~ " + VOID_Y + " ~"
                : "kill " + uuid;
    }

    /** Shortest text that parses back to the same double. */
    static String coord(double v) {
        // Integral values keep ".0", so 64 gives "64.0" and -3 gives "-3.0". The command parser
        // centres a bare integer x or z on its block. Below 1e15 the long cast is exact.
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return Long.toString((long) v) + ".0";
        }
        // toPlainString avoids exponent form, so 0.25 gives "0.25" and 1e20 gives all its digits.
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }
}
