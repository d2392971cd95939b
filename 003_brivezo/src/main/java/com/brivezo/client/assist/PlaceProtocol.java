package com.brivezo.client.assist;

import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.telrario.common.hooks.ClientHooks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CopperGolemStatueBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ComparatorMode;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Which way the current server accepts placement hints, and how to encode
 * a desired state for that way.
 *
 * <p>Servux (v3) and Carpet (v2) read the state from the hit position's X
 * coordinate sent with the vanilla place packet. Effect policy uses a
 * payload instead, and singleplayer applies the state locally.
 */
public final class PlaceProtocol {
    public enum Kind { NONE, LOCAL, POLICY, SERVUX, CARPET }

    // A server listening on any of these channels is treated as Servux.
    private static final Identifier[] SERVUX_CHANNELS = {
        Identifier.parse("servux:litematics"), Identifier.parse("servux:tweaks"),
        Identifier.parse("servux:entity_data"), Identifier.parse("servux:structures"),
        Identifier.parse("servux:hud_metadata"),
    };

    /** Properties the Servux v3 encoding carries. */
    private static final Set<Property<?>> V3 = v3();

    /** Set by tests to turn every way off. */
    public static volatile boolean offForTests;

    private static Set<Property<?>> v3() {
        Set<Property<?>> s = new HashSet<>(List.of(
            BlockStateProperties.INVERTED,
            BlockStateProperties.OPEN,
            BlockStateProperties.BELL_ATTACHMENT,
            BlockStateProperties.AXIS,
            BlockStateProperties.HALF,
            BlockStateProperties.ATTACH_FACE,
            BlockStateProperties.CHEST_TYPE,
            BlockStateProperties.MODE_COMPARATOR,
            BlockStateProperties.DOOR_HINGE,
            BlockStateProperties.FACING,
            BlockStateProperties.FACING_HOPPER,
            BlockStateProperties.HORIZONTAL_FACING,
            BlockStateProperties.ORIENTATION,
            BlockStateProperties.RAIL_SHAPE,
            BlockStateProperties.RAIL_SHAPE_STRAIGHT,
            BlockStateProperties.SLAB_TYPE,
            BlockStateProperties.STAIRS_SHAPE,
            BlockStateProperties.BITES,
            BlockStateProperties.DELAY,
            BlockStateProperties.NOTE,
            BlockStateProperties.ROTATION_16
        ));
        s.add(CopperGolemStatueBlock.POSE);
        return s;
    }

    private PlaceProtocol() {}

    public static Kind current(Minecraft mc) {
        if (offForTests || mc.player == null || mc.getConnection() == null) {
            return Kind.NONE;
        }
        // This client runs the server and can apply the state itself.
        if (mc.getSingleplayerServer() != null) {
            return Kind.LOCAL;
        }
        // Once policy rules know this feature, their answer decides, and a denial gives NONE even
        // if Servux or Carpet is present.
        if (PolicyRules.knows(PolicyFeature.PLACEMENT_HINTS)) {
            return PolicyRules.allows(PolicyFeature.PLACEMENT_HINTS) ? Kind.POLICY : Kind.NONE;
        }
        // Servux is checked before Carpet, so a server offering both gets the v3 encoding.
        for (Identifier c : SERVUX_CHANNELS) {
            if (ClientHooks.serverListens(c)) {
                return Kind.SERVUX;
            }
        }
        return CarpetHello.accuratePlacement() ? Kind.CARPET : Kind.NONE;
    }

    /** Whether the given way can express every hinted property of this desired state. */
    static boolean covers(Kind kind, BlockState desired) {
        // Only Carpet has gaps. Every other way reports full coverage here.
        if (kind != Kind.CARPET) {
            return true;
        }
        // Carpet cannot express door hinge, orientation or 16-step rotation.
        return !desired.hasProperty(BlockStateProperties.DOOR_HINGE)
            && !desired.hasProperty(BlockStateProperties.ORIENTATION)
            && !desired.hasProperty(BlockStateProperties.ROTATION_16);
    }

    /** Whether the given way can set this property to this value. */
    static boolean settable(Kind kind, Property<?> p, String value, boolean slab) {
        // HintProps filtering applies to every way before the per-way rules.
        if (!HintProps.settable(p.getName(), value, slab)) {
            return false;
        }
        return switch (kind) {
            case NONE -> false;
            case LOCAL, POLICY -> true;
            case SERVUX -> V3.contains(p);
            // Carpet: axis, repeater delay, comparator mode, any direction,
            // and the top half of stairs/trapdoors and slabs.
            case CARPET ->
                p == BlockStateProperties.AXIS
                || p == BlockStateProperties.DELAY
                || p == BlockStateProperties.MODE_COMPARATOR
                || p.getValueClass() == Direction.class
                || (p == BlockStateProperties.HALF || p == BlockStateProperties.SLAB_TYPE)
                    && value.equals("top");
        };
    }

    /**
     * The hit to send: unchanged unless the way is Servux or Carpet, in which
     * case its X coordinate is replaced by one encoding the desired state.
     */
    static BlockHitResult hit(Minecraft mc, Kind kind, BlockHitResult hit, BlockPos cell, BlockState desired) {
        if (kind != Kind.SERVUX && kind != Kind.CARPET) {
            return hit;
        }
        // The state the block would take from the plain hit, used for properties
        // that cannot be hinted; falls back to the desired state.
        BlockState raw = raw(mc, hit, desired.getBlock());
        BlockState from = raw == null ? desired : raw;
        boolean slab = desired.getBlock() instanceof SlabBlock;
        Property<?> facing = facing(desired);
        int value;

        if (kind == Kind.SERVUX) {
            // -1 means no separate facing is encoded. VERTICAL_DIRECTION is not in V3, so it is
            // left out altogether.
            int f = facing == null || facing == BlockStateProperties.VERTICAL_DIRECTION
                ? -1 : ((Direction) desired.getValue(facing)).get3DDataValue();
            List<AccuratePlacement.Prop> props = new ArrayList<>();
            for (Property<?> p : desired.getProperties()) {
                // The facing is encoded on its own when present.
                if (p == facing && f >= 0) {
                    continue;
                }
                if (!V3.contains(p)) {
                    continue;
                }
                // Properties this way cannot set take the raw state's value, so the encoded value
                // matches what placement would produce anyway.
                BlockState source = settable(kind, p, name(desired, p), slab) ? desired : from;
                props.add(prop(source, p));
            }
            value = AccuratePlacement.v3(f, props);
        } else {
            int f;
            if (facing != null) {
                f = ((Direction) desired.getValue(facing)).get3DDataValue();
            } else if (desired.hasProperty(BlockStateProperties.AXIS)) {
                // Axis is encoded by enum ordinal: X=0, Y=1, Z=2.
                f = desired.getValue(BlockStateProperties.AXIS).ordinal();
            } else {
                f = 0;
            }
            // Only one extra property is encoded; the first present one wins.
            int extra = 0;
            if (desired.hasProperty(BlockStateProperties.DELAY)) {
                // A repeater delay is sent as its raw value, 1 to 4.
                extra = desired.getValue(BlockStateProperties.DELAY);
            } else if (desired.hasProperty(BlockStateProperties.MODE_COMPARATOR)) {
                extra = desired.getValue(BlockStateProperties.MODE_COMPARATOR) == ComparatorMode.SUBTRACT ? 1 : 0;
            } else if (desired.hasProperty(BlockStateProperties.HALF)) {
                extra = desired.getValue(BlockStateProperties.HALF) == Half.TOP ? 1 : 0;
            } else if (desired.hasProperty(BlockStateProperties.SLAB_TYPE)) {
                extra = desired.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.TOP ? 1 : 0;
            }
            value = AccuratePlacement.v2(f, extra);
        }

        // Only X is rewritten. Y, Z, the face, the clicked block and the inside flag are kept from
        // the original hit.
        Vec3 at = hit.getLocation();
        return new BlockHitResult(
            new Vec3(AccuratePlacement.hitX(cell.getX(), value, kind == Kind.CARPET), at.y, at.z),
            hit.getDirection(), hit.getBlockPos(), hit.isInside());
    }

    private static Property<?> facing(BlockState state) {
        for (Property<?> p : state.getProperties()) {
            // Returns the first Direction-valued property in the state's property order, so a
            // state with several uses only one.
            if (p.getValueClass() == Direction.class) {
                return p;
            }
        }
        return null;
    }

    private static <T extends Comparable<T>> AccuratePlacement.Prop prop(BlockState state, Property<T> p) {
        // Index of the value among the property's values in sorted order.
        List<T> values = new ArrayList<>(p.getPossibleValues());
        values.sort(null);
        return new AccuratePlacement.Prop(values.indexOf(state.getValue(p)), values.size());
    }

    private static <T extends Comparable<T>> String name(BlockState state, Property<T> p) {
        return p.getName(state.getValue(p));
    }

    /**
     * The state the block would take when placed with the main-hand item at
     * this hit, or null if it cannot be computed.
     */
    private static BlockState raw(Minecraft mc, BlockHitResult hit, Block block) {
        if (mc.player == null) {
            return null;
        }
        // Any runtime failure in getStateForPlacement gives null, and the caller then uses the
        // desired state.
        try {
            return block.getStateForPlacement(new BlockPlaceContext(
                mc.player, InteractionHand.MAIN_HAND, mc.player.getMainHandItem(), hit));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
