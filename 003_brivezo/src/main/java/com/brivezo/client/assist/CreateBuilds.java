package com.brivezo.client.assist;

import com.brivezo.schematic.compare.CopycatMaterials;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.model.BlockEntityData;
import com.telrario.common.compat.Nbt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Builds Create's multi-step parts: a belt isn't placed directly, you place shafts
 * at its ends and use a belt connector between them to lay the whole run.
 */
final class CreateBuilds {
    /**
     * Blocks are matched by registry id string. block() and item() return null for an id that
     * isn't registered, and every caller checks for that.
     */
    private static final String BELT = "create:belt";
    private static final String SHAFT = "create:shaft";
    private static final String CONNECTOR = "create:belt_connector";

    private CreateBuilds() {
    }

    /** Encased shaft/cogwheel/large cogwheel and pipes, placed bare then finished with an item. */
    private static final Map<String, String[]> UPGRADES = Map.of(
            "create:andesite_encased_shaft", new String[]{"create:shaft", "create:andesite_casing"},
            "create:brass_encased_shaft", new String[]{"create:shaft", "create:brass_casing"},
            "create:andesite_encased_cogwheel", new String[]{"create:cogwheel", "create:andesite_casing"},
            "create:brass_encased_cogwheel", new String[]{"create:cogwheel", "create:brass_casing"},
            "create:andesite_encased_large_cogwheel", new String[]{"create:large_cogwheel", "create:andesite_casing"},
            "create:brass_encased_large_cogwheel", new String[]{"create:large_cogwheel", "create:brass_casing"},
            "create:encased_fluid_pipe", new String[]{"create:fluid_pipe", "create:copper_casing"},
            "create:glass_fluid_pipe", new String[]{"create:fluid_pipe", "create:wrench"});

    /** Player tick of the last try per belt start, so a run isn't retried too soon. */
    private static final Map<Long, Integer> beltTried = new HashMap<>();
    /**
     * About 2 seconds at 20 ticks per second between connector tries on one run.
     */
    private static final int BELT_RETRY_TICKS = 40;

    /** True for a belt block inside a run, which the connector lays; the start and end are not. */
    static boolean laidByBelt(BlockState desired) {
        // A belt's "part" may be start, end, pulley or middle. Only start and end are placed as
        // shafts; every other part comes from the connector.
        if (!isBelt(desired)) return false; // shafts and the like follow normal rules
        String part = value(desired, "part");
        return !"start".equals(part) && !"end".equals(part);
    }

    /**
     * The plain block to place first for these multi-step cases, else {@code null}. A belt
     * is placed as an axis-matched shaft, which a connector later turns into the belt.
     */
    static BlockState baseFor(LocalPlayer player, BlockState desired) {
        String id = id(desired.getBlock());
        if (id.equals(BELT)) {
            Block shaft = block(SHAFT);
            // Returns null when no shaft is registered. For example, a belt facing north gets an
            // X-axis shaft.
            return shaft == null ? null : withAxis(shaft.defaultBlockState(), beltAxis(desired));
        }
        String[] up = UPGRADES.get(id);
        if (up == null) return null;
        // If the finished block itself is at hand, it is placed directly.
        Item own = desired.getBlock().asItem();
        // Returning null here means no base step: the finished block is placed as it is.
        if (own != Items.AIR && BlockAdjuster.canGetItem(player, own)) return null;
        Block base = block(up[0]);
        Item use = item(up[1]);
        // A base is offered only when both the base block and the finishing item exist and the
        // item can be had. copyShared carries over shared properties such as axis.
        return base != null && use != null && BlockAdjuster.canGetItem(player, use)
                ? copyShared(desired, base)
                : null;
    }

    /**
     * Runs after a placement: finishes an upgrade base into its wanted block, or fills
     * a freshly placed copycat with its saved material.
     */
    static void afterPlace(Minecraft mc, PlaceTargeter.Target target, BlockState desired) {
        if (mc.level == null || mc.player == null) return;
        BlockPos pos = target.pos();
        // Reads the real world state after placing, which may still be the bare base block.
        BlockState st = mc.level.getBlockState(pos);
        // Finishes only when the placed block is the upgrade's base and the finishing item is
        // available now.
        if (UPGRADES.containsKey(id(desired.getBlock())) && canFinish(mc, st, desired)) {
            finish(mc, pos, desired);
            return;
        }
        // Only a block that became the wanted type gets a copycat fill.
        if (!st.getBlock().equals(desired.getBlock())) return;
        BlockEntityData be = target.blockEntity();
        // The material comes from the schematic's saved NBT, not from the world.
        Item fill = be == null ? null : copycatFilling(be.nbt());
        if (fill == null || !BlockAdjuster.canGetItem(mc.player, fill)) return;
        // Skip when the block entity already holds a material.
        if (!CopycatMaterials.of(saved(mc.level, pos)).isEmpty()) return;
        BlockAdjuster.applyItem(mc, pos, fill);
        AssistSync.schedule(mc, pos);
    }

    /**
     * Lays a whole belt run with one belt connector use across its two end shafts,
     * once both ends stand and the cells between are free.
     */
    static PlaceExecutor.Result layBelt(Minecraft mc, BlockPos pos, BlockState desired) {
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) return PlaceExecutor.Result.NO_SPOT;
        BlockPos[] ends = beltEnds(mc, pos, desired);
        // Both ends must be found and ready; otherwise there is no spot to use the connector.
        if (ends == null || !beltReady(mc.level, ends, desired)) return PlaceExecutor.Result.NO_SPOT;
        Item connector = item(CONNECTOR);
        if (connector == null) return PlaceExecutor.Result.NO_ITEM;
        if (!BlockAdjuster.canGetItem(player, connector)) return PlaceExecutor.Result.MISSING_ITEM;
        // Don't retry the same run too soon.
        if (waiting(player, ends[0])) return PlaceExecutor.Result.NOT_YET;
        // The try is recorded before the connector is used, so a failed use still waits
        // BELT_RETRY_TICKS before another try.
        beltTried.put(ends[0].asLong(), PlayerClock.now(player));
        // The connector is applied to the start first, then the end.
        BlockAdjuster.applyItemAt(mc, connector, List.of(ends[0], ends[1]));
        // Both ends change with the connector, so both are resynced.
        AssistSync.schedule(mc, ends[0]);
        AssistSync.schedule(mc, ends[1]);
        return PlaceExecutor.Result.PLACED;
    }

    static boolean isBelt(BlockState state) {
        return state != null && id(state.getBlock()).equals(BELT);
    }

    /** True when {@code placed} still owes {@code desired}'s finishing step and it can be done now. */
    static boolean canFinish(Minecraft mc, BlockState placed, BlockState desired) {
        return canFinishAt(mc, null, placed, desired);
    }

    /**
     * Like {@code canFinish}, but with a position: needed for empty copycat fills and
     * for laying a belt from its shafts.
     */
    static boolean canFinishAt(Minecraft mc, BlockPos pos, BlockState placed, BlockState desired) {
        LocalPlayer player = mc.player;
        if (player == null || placed == null || desired == null) return false;
        // The copycat check needs a position and a block that already has the wanted type and a
        // block entity.
        if (pos != null && placed.getBlock() == desired.getBlock() && placed.hasBlockEntity()) {
            // An empty copycat that wants one material can be filled.
            Item fill = emptyCopycatFill(mc, pos);
            // When there is no single material to fill, the upgrade and belt checks below still
            // run.
            if (fill != null) return BlockAdjuster.canGetItem(player, fill);
        }
        String want = id(desired.getBlock());
        String have = id(placed.getBlock());
        String[] up = UPGRADES.get(want);
        if (up != null) {
            if (!have.equals(up[0])) return false;
            Item use = item(up[1]);
            return use != null
                    && BlockAdjuster.canGetItem(player, use)
                    && (!want.equals("create:glass_fluid_pipe") || straightAlong(placed, value(desired, "axis")));
        }
        if (!want.equals(BELT)) return false;
        if (have.equals(SHAFT)) {
            // A shaft stands where the belt goes: the connector can lay the run.
            Item connector = item(CONNECTOR);
            if (pos == null || connector == null || mc.level == null
                    || !BlockAdjuster.canGetItem(player, connector)) return false;
            BlockPos[] ends = beltEnds(mc, pos, desired);
            // A belt run is finishable only when both ends are found and ready, and the run isn't
            // in its retry wait.
            return ends != null && beltReady(mc.level, ends, desired) && !waiting(player, ends[0]);
        }
        if (!have.equals(BELT)) return false;
        // A placed belt needs its pulley shaft or casing, and the player must be able to get that
        // item.
        return beltStep(placed, desired) != null
                && BlockAdjuster.canGetItem(player, beltStep(placed, desired));
    }

    /** Applies the finishing step for the block at {@code pos}. */
    static void finish(Minecraft mc, BlockPos pos, BlockState desired) {
        if (mc.level == null) return;
        BlockState placed = mc.level.getBlockState(pos);
        // An empty copycat gets its material first.
        if (placed.getBlock() == desired.getBlock() && placed.hasBlockEntity()) {
            Item fill = emptyCopycatFill(mc, pos);
            if (fill != null) {
                BlockAdjuster.applyItem(mc, pos, fill);
                AssistSync.schedule(mc, pos);
                return;
            }
        }
        String want = id(desired.getBlock());
        String have = id(placed.getBlock());
        String[] up = UPGRADES.get(want);
        if (up != null) {
            BlockAdjuster.applyItem(mc, pos, item(up[1]));
            AssistSync.schedule(mc, pos);
            return;
        }
        if (!want.equals(BELT)) return;
        if (have.equals(SHAFT)) {
            layBelt(mc, pos, desired);
            return;
        }
        Item step = beltStep(placed, desired);
        if (step == null) return;
        // A belt saved with brass casing takes brass instead of andesite.
        if (step == item("create:andesite_casing")) {
            PlaceTargeter.Target tgt = PlaceTargeter.buildableAt(mc, pos);
            BlockEntityData be = tgt == null ? null : tgt.blockEntity();
            // The casing type is read from the schematic's block entity. A missing "Casing" value
            // keeps andesite.
            if (be != null && Nbt.string(be.nbt(), "Casing", "").equalsIgnoreCase("brass")) {
                Item brass = item("create:brass_casing");
                if (brass != null) step = brass;
            }
        }
        BlockAdjuster.applyItem(mc, pos, step);
        AssistSync.schedule(mc, pos);
    }

    /**
     * The item a placed belt block still needs: a shaft for a pulley, casing for a
     * cased belt; else {@code null}.
     */
    private static Item beltStep(BlockState placed, BlockState desired) {
        // A wanted pulley that was laid as a plain middle part gets a shaft.
        if ("pulley".equals(value(desired, "part")) && "middle".equals(value(placed, "part"))) {
            return item(SHAFT);
        }
        if ("true".equals(value(desired, "casing")) && "false".equals(value(placed, "casing"))) {
            return item("create:andesite_casing");
        }
        return null;
    }

    /** True when this belt start was tried within the last {@code BELT_RETRY_TICKS} ticks. */
    private static boolean waiting(LocalPlayer player, BlockPos start) {
        Integer last = beltTried.get(start.asLong());
        int now = PlayerClock.now(player);
        // Last try at tick 100: waiting for ticks 100 to 139, free again at 140. A recorded tick
        // later than now counts as not waiting.
        return last != null && now >= last.intValue() && now - last.intValue() < BELT_RETRY_TICKS;
    }

    /**
     * The run's two ends - the shaft blocks that anchor the belt connector - as start
     * then end, else {@code null}.
     */
    static BlockPos[] beltEnds(Minecraft mc, BlockPos pos, BlockState desired) {
        int[] step = beltStepVector(desired);
        if (step == null) return null;
        BlockPos a = walk(mc, pos, step, 1, desired);
        BlockPos b = walk(mc, pos, step, -1, desired);
        // The two walk ends are ordered by the schematic's wanted part, with start first, and are
        // rejected unless one is start and the other end.
        String pa = value(PlaceTargeter.desiredAt(mc, a), "part");
        String pb = value(PlaceTargeter.desiredAt(mc, b), "part");
        if ("start".equals(pa) && "end".equals(pb)) return new BlockPos[]{a, b};
        if ("start".equals(pb) && "end".equals(pa)) return new BlockPos[]{b, a};
        return null;
    }

    /** Slides from {@code pos} along the belt's step until the run's end. */
    private static BlockPos walk(Minecraft mc, BlockPos pos, int[] step, int dir, BlockState belt) {
        String facing = value(belt, "facing");
        String slope = value(belt, "slope");
        BlockPos cur = pos;
        // At most 64 steps each way, so a long or cyclic run of matching belts still ends.
        for (int i = 0; i < 64; i++) {
            BlockPos next = cur.offset(step[0] * dir, step[1] * dir, step[2] * dir);
            BlockState want = PlaceTargeter.desiredAt(mc, next);
            // The run continues only while the next wanted block is a belt with the same facing
            // and slope.
            if (!isBelt(want)
                    || !facing.equals(value(want, "facing"))
                    || !slope.equals(value(want, "slope"))) {
                break;
            }
            cur = next;
        }
        return cur;
    }

    /**
     * True when both ends are shafts on the belt's axis and the cells between are
     * air or replaceable.
     */
    private static boolean beltReady(Level level, BlockPos[] ends, BlockState desired) {
        String axis = beltAxis(desired).getName();
        for (BlockPos e : ends) {
            BlockState st = level.getBlockState(e);
            // Both ends must already be shafts turned to the belt's axis.
            if (!id(st.getBlock()).equals(SHAFT) || !axis.equals(value(st, "axis"))) return false;
        }
        int[] step = beltStepVector(desired);
        // A belt without facing or slope is never ready.
        if (step == null) return false;
        // The walk goes from start toward end one signum step at a time. For ends (0,70,0) and
        // (4,70,0), cells x=1..3 are checked, then the end is hit. Adjacent ends are ready at
        // once. An end not reached in 64 steps gives false.
        int dx = Integer.signum(ends[1].getX() - ends[0].getX());
        int dy = Integer.signum(ends[1].getY() - ends[0].getY());
        int dz = Integer.signum(ends[1].getZ() - ends[0].getZ());
        BlockPos.MutableBlockPos p = ends[0].mutable();
        for (int i = 0; i < 64; i++) {
            p.move(dx, dy, dz);
            if (p.equals(ends[1])) return true;
            BlockState st = level.getBlockState(p);
            if (!st.isAir() && !DiffScanner.placeableInto(st)) return false;
        }
        return false;
    }

    /**
     * The belt run's per-block step from its facing and slope: straight up when vertical,
     * rising or falling by one when sloped, else horizontal; {@code null} without them.
     */
    private static int[] beltStepVector(BlockState belt) {
        Direction f = facingOf(belt);
        String slope = value(belt, "slope");
        if (f == null || slope == null) return null;
        return switch (slope) {
            case "vertical" -> new int[]{0, 1, 0};
            // A belt facing east and sloped upward steps (1, 1, 0). The default case covers flat,
            // sideways and any unknown slope.
            case "upward" -> new int[]{f.getStepX(), 1, f.getStepZ()};
            case "downward" -> new int[]{f.getStepX(), -1, f.getStepZ()};
            default -> new int[]{f.getStepX(), 0, f.getStepZ()};
        };
    }

    /** The axis of a belt's shafts: Y for a sideways belt, else perpendicular to its facing. */
    static Direction.Axis beltAxis(BlockState belt) {
        if ("sideways".equals(value(belt, "slope"))) return Direction.Axis.Y;
        Direction f = facingOf(belt);
        // Facing north turns clockwise to east, giving axis X. A missing facing also gives X.
        return f == null ? Direction.Axis.X : f.getClockWise().getAxis();
    }

    /**
     * The item for the single material an empty copycat at {@code pos} calls for,
     * else {@code null} (not empty, or not wanting exactly one material).
     */
    private static Item emptyCopycatFill(Minecraft mc, BlockPos pos) {
        Map<String, String> want = PlaceTargeter.copycatWantedAt(mc, pos);
        // Only a want of exactly one entry under the blank key counts. Other shapes are left to
        // the normal checks.
        if (want == null || want.size() != 1 || !want.containsKey("")) return null;
        Map<String, String> have = DiffScanner.copycatAt(mc.level, pos);
        // An empty map means the copycat holds nothing. A null result means no copycat data was
        // read, so no fill is offered.
        return have != null && have.isEmpty() ? item(CopycatMaterials.block(want.get(""))) : null;
    }

    /** The client's saved block entity, else {@code null}. */
    private static CompoundTag saved(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return null;
        try {
            return be.saveWithFullMetadata(level.registryAccess());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The item a copycat's saved NBT is filled with, else {@code null} when it has no
     * material, no item id, or air.
     */
    private static Item copycatFilling(CompoundTag nbt) {
        // A "Material" compound must exist. The item id is read from the top-level "Item"
        // compound.
        if (nbt == null || Nbt.getCompound(nbt, "Material").isEmpty()) return null;
        String id = Nbt.getCompound(nbt, "Item")
                .map(i -> Nbt.string(i, "id", ""))
                .orElse("");
        return id.isEmpty() || id.equals("minecraft:air") ? null : item(id);
    }

    /** True when the pipe connects on exactly the two sides along {@code axis}. */
    private static boolean straightAlong(BlockState pipe, String axis) {
        if (axis == null) return false;
        Direction.Axis a = Direction.Axis.byName(axis);
        if (a == null) return false;
        // All six direction properties must be present, and exactly the two along the axis must be
        // true. For axis y, that means up and down are true and the other four are false.
        for (Direction d : Direction.values()) {
            String v = value(pipe, d.getName());
            if (v == null) return false;
            if (v.equals("true") != (d.getAxis() == a)) return false;
        }
        return true;
    }

    private static Direction facingOf(BlockState s) {
        for (Property<?> p : s.getProperties()) {
            // Takes the first property named facing whose value is a Direction.
            if (p.getName().equals("facing") && s.getValue(p) instanceof Direction d) return d;
        }
        return null;
    }

    /**
     * Gives the value's serialized name. Null when the state is null or has no such property.
     */
    static String value(BlockState s, String name) {
        if (s == null) return null;
        for (Property<?> p : s.getProperties()) {
            if (p.getName().equals(name)) return valueName(s, p);
        }
        return null;
    }

    private static <T extends Comparable<T>> String valueName(BlockState s, Property<T> p) {
        return p.getName(s.getValue(p));
    }

    private static BlockState withAxis(BlockState s, Direction.Axis axis) {
        for (Property<?> p : s.getProperties()) {
            // A state without an axis property is returned unchanged.
            if (p.getName().equals("axis")) return setByName(s, p, axis.getName());
        }
        return s;
    }

    /** {@code to}'s default carrying every state property it shares with {@code from}. */
    static BlockState copyShared(BlockState from, Block to) {
        BlockState s = to.defaultBlockState();
        for (Property<?> p : from.getProperties()) {
            for (Property<?> q : s.getProperties()) {
                // Matched by property name. A value the target property can't parse leaves the
                // default in place.
                if (q.getName().equals(p.getName())) s = setByName(s, q, valueName(from, p));
            }
        }
        return s;
    }

    private static <T extends Comparable<T>> BlockState setByName(BlockState s, Property<T> p, String value) {
        Optional<T> v = p.getValue(value);
        return v.isPresent() ? s.setValue(p, v.get()) : s;
    }

    static String id(Block b) {
        return BuiltInRegistries.BLOCK.getKey(b).toString();
    }

    /** {@code null} for an unknown id as well as air. */
    private static Block block(String id) {
        Identifier location = Identifier.tryParse(id);
        if (location == null || !BuiltInRegistries.BLOCK.containsKey(location)) return null;
        Block b = BuiltInRegistries.BLOCK.getValue(location);
        return b == Blocks.AIR ? null : b;
    }

    private static Item item(String id) {
        Identifier location = Identifier.tryParse(id);
        if (location == null || !BuiltInRegistries.ITEM.containsKey(location)) return null;
        Item i = BuiltInRegistries.ITEM.getValue(location);
        return i == Items.AIR ? null : i;
    }
}
