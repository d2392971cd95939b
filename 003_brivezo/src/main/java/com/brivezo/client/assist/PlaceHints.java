package com.brivezo.client.assist;

import com.brivezo.client.net.PlaceHintWire;
import com.telrario.common.hooks.ClientHooks;

import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Placement assist: tells the server which state was wanted for a placed
 * block. Which way is used depends on what the server speaks:
 *
 * <ul>
 *   <li>with effect policy, a payload names the cell and the state</li>
 *   <li>with Servux or Carpet accurate placement, the aimed position on the
 *       face encodes the state (see {@link PlaceProtocol})</li>
 *   <li>singleplayer applies the state locally</li>
 * </ul>
 */
public final class PlaceHints {
    private PlaceHints() {}

    /**
     * The UUID stops another player's placement at the same cell from picking up this hint, and
     * the way is kept so the overlay uses the way in force when the hint was sent.
     */
    private record Pending(BlockPos pos, BlockState state, UUID player, long at, PlaceProtocol.Kind kind) {}
    // One entry per cell: a newer place at the same cell replaces the older one.
    private static final Map<Long, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Two seconds in nanoseconds. Older entries are ignored on placement and pruned on the next
     * send.
     */
    private static final long LIFE_NANOS = 2_000_000_000L;
    private static boolean registered;

    /** Registers the hint payload and the Carpet handshake, once. */
    public static void init() {
        if (registered) {
            return;
        }
        registered = true;
        // The empty handler drops inbound payloads of this type. Registering the type and codec is
        // what lets the client send it.
        ClientHooks.foreignPayload(Payload.TYPE, Payload.CODEC, p -> {}, null);
        CarpetHello.init();
    }

    /** Whether any way to send the state exists against this server. */
    static boolean available(Minecraft mc) {
        return PlaceProtocol.current(mc) != PlaceProtocol.Kind.NONE;
    }

    /**
     * True if a way to send hints exists and that way can express the
     * properties of this block.
     */
    static boolean available(Minecraft mc, BlockState desired) {
        PlaceProtocol.Kind kind = PlaceProtocol.current(mc);
        return kind != PlaceProtocol.Kind.NONE
                && PlaceProtocol.covers(kind, desired);
    }

    /**
     * The state {@code got} with each property from {@code desired} copied in
     * that the given way can set; all other properties keep {@code got}'s value.
     */
    static BlockState apply(BlockState got, BlockState desired) {
        return apply(got, desired, PlaceProtocol.current(Minecraft.getInstance()));
    }

    static BlockState apply(BlockState got, BlockState desired, PlaceProtocol.Kind kind) {
        // A hint for a different block never applies, so the computed state is returned as is.
        if (got == null || desired == null || got.getBlock() != desired.getBlock()) {
            return got;
        }
        boolean slab = got.getBlock() instanceof SlabBlock;
        BlockState res = got;
        // Properties are iterated from got, so any property only desired has is ignored.
        for (Property<?> p : got.getProperties()) {
            if (!desired.hasProperty(p)) {
                continue;
            }
            String value = valueName(desired, p);
            if (PlaceProtocol.settable(kind, p, value, slab)) {
                res = copy(res, desired, p);
            }
        }
        return res;
    }

    /** Whether any property of this state can be set by the current way. */
    static boolean setsAny(BlockState desired) {
        PlaceProtocol.Kind kind = PlaceProtocol.current(Minecraft.getInstance());
        boolean slab = desired.getBlock() instanceof SlabBlock;
        for (Property<?> p : desired.getProperties()) {
            if (PlaceProtocol.settable(kind, p, valueName(desired, p), slab)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the intent, sends the policy payload when that way applies, and
     * returns the hit as it must be sent (re-aimed for Servux and Carpet).
     */
    static BlockHitResult send(Minecraft mc, BlockPos pos, BlockState desired, BlockHitResult hit) {
        if (mc.player == null) {
            return hit;
        }
        PlaceProtocol.Kind kind = PlaceProtocol.current(mc);
        long now = System.nanoTime();
        // Stale entries are only pruned here, so the map holds at most the cells placed within the
        // last two seconds.
        pending.values().removeIf(it -> now - it.at() > LIFE_NANOS);
        pending.put(
                pos.asLong(),
                new Pending(pos.immutable(), apply(desired, desired, kind), mc.player.getUUID(), now, kind));
        if (kind == PlaceProtocol.Kind.POLICY) {
            String hint = hintString(desired);
            ClientHooks.sendToServer(new Payload(PlaceHintWire.encode(pos.getX(), pos.getY(), pos.getZ(), hint)));
        }
        return PlaceProtocol.hit(mc, kind, hit, pos, desired);
    }

    /**
     * Called after {@code Block.getStateForPlacement} computes {@code result};
     * returns it with the pending hinted state's properties overlaid where the
     * result can survive, or {@code result} unchanged.
     */
    public static BlockState onPlacementState(BlockPlaceContext ctx, BlockState result) {
        // This runs on every placement, so an empty map returns at once.
        if (result == null || pending.isEmpty()) {
            return result;
        }
        Pending p = pending.get(ctx.getClickedPos().asLong());
        if (p == null) {
            return result;
        }
        Player player = ctx.getPlayer();
        // Placements without a player, or by another player, never use the hint.
        if (player == null || !player.getUUID().equals(p.player())) {
            return result;
        }
        // Expired entries are skipped here but left for send to prune.
        if (System.nanoTime() - p.at() > LIFE_NANOS) {
            return result;
        }
        // The server side only applies hints when it is this client's own integrated server.
        if (!player.level().isClientSide() && Minecraft.getInstance().getSingleplayerServer() == null) {
            return result;
        }
        BlockState hinted = apply(result, p.state(), p.kind());
        // On the client's own prediction the entry is kept, so the integrated server's placement
        // can still use it.
        if (!player.level().isClientSide()) {
            // The server-side placement consumes the hint.
            pending.remove(ctx.getClickedPos().asLong(), p);
        }
        // Falls back to the plain result when the overlay changed nothing or the hinted state
        // cannot stand at this cell.
        return hinted != result && hinted.canSurvive(ctx.getLevel(), ctx.getClickedPos()) ? hinted : result;
    }

    public static void clear() {
        pending.clear();
        CarpetHello.reset();
    }

    /** Registry id followed by the hintable properties, e.g. "minecraft:comparator[facing=south,mode=subtract]". */
    static String hintString(BlockState state) {
        boolean slab = state.getBlock() instanceof SlabBlock;
        // With no hintable property, no "[]" is appended and only the id is sent, e.g.
        // "minecraft:stone".
        StringJoiner props = new StringJoiner(",", "[", "]").setEmptyValue("");
        for (Property<?> p : state.getProperties()) {
            String value = valueName(state, p);
            // This filters through HintProps alone, which matches the policy way, where every
            // HintProps-settable property is settable.
            if (HintProps.settable(p.getName(), value, slab)) {
                props.add(p.getName() + "=" + value);
            }
        }
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()) + props.toString();
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> p) {
        return p.getName(state.getValue(p));
    }

    private static <T extends Comparable<T>> BlockState copy(BlockState to, BlockState from, Property<T> p) {
        return to.setValue(p, from.getValue(p));
    }

    record Payload(byte[] data) implements CustomPacketPayload {
        static final Type<Payload> TYPE = new Type<>(Identifier.parse("telrario:place_hint"));
        static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = CustomPacketPayload.codec(
                (payload, buf) -> buf.writeBytes(payload.data()),
                buf -> {
                    // Reads at most 1024 bytes and discards the rest.
                    byte[] d = new byte[Math.min(buf.readableBytes(), 1024)];
                    buf.readBytes(d);
                    // Bytes beyond the 1024 kept are skipped so the buffer ends fully read.
                    buf.skipBytes(buf.readableBytes());
                    return new Payload(d);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
