package com.brivezo.client.assist;

import com.brivezo.compat.SignCompat;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.model.BlockEntityData;
import com.telrario.common.compat.Nbt;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Writes schematic sign text into placed signs.
 *
 *  <ol>
 *  <li>At place (or on a queued edit): capture the SignText of the wanted
 *  faces from the schematic block-entity NBT and remember it per position.</li>
 *  <li>Editor opens for that position: on a singleplayer world the captured
 *  text is written into the integrated server's block entity and
 *  re-broadcast; on a remote server the captured text goes out as a
 *  ServerboundSignUpdatePacket.</li>
 *  </ol>
 */
public final class SignSupport {

    private SignSupport() {
    }

    /** Tick window for placement -> editor-open pairing. */
    private static final int WINDOW = 60;

    /** Captured sign text for one position, stamped at capture tick. */
    private record Pending(SignText front, SignText back, boolean waxed, int tick) {
    }

    private static final Map<Long, Pending> PENDING = new ConcurrentHashMap<>();

    /** Captures the schematic sign's text for the position just placed. */
    static void onPlaced(Minecraft mc, PlaceTargeter.Target target) {
        if (mc.player == null || mc.level == null) return;
        if (!ConfigManager.get().assistWriteSigns) return;
        if (!(target.desired().getBlock() instanceof SignBlock)) return;
        SignText front = null;
        SignText back = null;
        BlockEntityData data = target.blockEntity();
        if (data != null) {
            RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, mc.level.registryAccess());
            front = decode(data.nbt(), "front_text", ops);
            back = decode(data.nbt(), "back_text", ops);
        }
        int now = PlayerClock.now(mc.player);
        PENDING.values().removeIf(p -> now - p.tick() > WINDOW);
        boolean waxed = data != null && Nbt.getBooleanOr(data.nbt(), "is_waxed", false);
        PENDING.put(target.pos().asLong(),
                new Pending(hasContent(front) ? front : null,
                        hasContent(back) ? back : null, waxed, now));
    }

    private static SignText decode(CompoundTag nbt, String key, RegistryOps<Tag> ops) {
        Optional<CompoundTag> side = Nbt.getCompound(nbt, key);
        if (side.isEmpty()) return null;
        return SignCompat.codec().parse(ops, side.get()).result().orElse(null);
    }

    private static boolean hasContent(SignText text) {
        if (text == null) return false;
        for (int i = 0; i < 4; i++) {
            if (!line(text, i).isEmpty()) return true;
        }
        return text.hasGlowingText() || text.getColor() != DyeColor.BLACK;
    }


    /** Whether a write is still owed for this position. */
    static boolean pending(Minecraft mc, BlockPos pos) {
        Pending p = PENDING.get(pos.asLong());
        return p != null && mc.player != null && PlayerClock.now(mc.player) - p.tick() <= WINDOW;
    }

    /** Queues the write of one face without a placement. */
    static boolean queueEdit(Minecraft mc, BlockPos pos, PlaceTargeter.Target target, boolean front) {
        if (mc.player == null || mc.level == null) return false;
        if (!ConfigManager.get().assistWriteSigns) return false;
        BlockEntityData data = target.blockEntity();
        if (data == null) return false;
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, mc.level.registryAccess());
        SignText text = decode(data.nbt(), front ? "front_text" : "back_text", ops);
        if (text == null) return false;
        PENDING.put(pos.asLong(), new Pending(front ? text : null, front ? null : text, false,
                PlayerClock.now(mc.player)));
        return true;
    }

    /**
     * Editor open for this position: if a capture is pending for it, writes
     * the captured text. Returns true when consumed.
     */
    public static boolean handleEditorOpen(BlockPos pos) {
        if (pos == null) return false;
        Minecraft mc = Minecraft.getInstance();
        Pending cur = PENDING.remove(pos.asLong());
        if (cur == null || mc.player == null || PlayerClock.now(mc.player) - cur.tick() > WINDOW) {
            return false;
        }
        SignText front = cur.front();
        SignText back = cur.back();
        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null && mc.level != null) {
            ResourceKey<Level> dim = mc.level.dimension();
            boolean waxed = cur.waxed();
            server.execute(() -> writeServerSign(server, dim, pos, front, back, waxed));
        } else if (mc.getConnection() != null) {
            // Remote server: send one face as a sign update, front first.
            if (hasContent(front)) {
                mc.getConnection().send(update(pos, true, front));
            } else if (hasContent(back)) {
                mc.getConnection().send(update(pos, false, back));
            }
        }
        return true;
    }

    private static ServerboundSignUpdatePacket update(BlockPos pos, boolean front, SignText text) {
        return SignCompat.updatePacket(pos, front, List.of(
                line(text, 0), line(text, 1), line(text, 2), line(text, 3)));
    }

    private static void writeServerSign(IntegratedServer server, ResourceKey<Level> dim,
                                        BlockPos pos, SignText front, SignText back, boolean waxed) {
        ServerLevel level = server.getLevel(dim);
        if (level == null || !(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) return;
        if (front != null) SignCompat.setText(sign, front, true);
        if (back != null) SignCompat.setText(sign, back, false);
        // Fill first, wax after.
        if (waxed) sign.setWaxed(true);
        sign.setChanged();
        // Syncs the block entity to watching clients.
        BlockState st = level.getBlockState(pos);
        level.sendBlockUpdated(pos, st, st, 3);
    }

    private static String line(SignText text, int i) {
        return SignCompat.line(text, i);
    }

}
