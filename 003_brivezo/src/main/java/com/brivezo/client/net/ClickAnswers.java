package com.brivezo.client.net;

import com.brivezo.mixin.client.ClientLevelAccessor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Watching the server answer the client's clicks.
 *
 * <p>Tracks the client's block-prediction sequence and how far the
 * server has acknowledged it. Where the prediction handler cannot be
 * read, every click counts as answered.
 */
public final class ClickAnswers {

    /** The prediction handler click ids are currently numbered against. */
    private static BlockStatePredictionHandler current;

    /**
     * Bumped whenever the handler changes, so click ids from an older
     * handler read as answered.
     */
    private static int epoch;
    /** The greatest sequence in the current epoch that has been heard. */
    private static int answeredUpTo = -1;
    /** Set once reading the handler has failed; it is not tried again. */
    private static boolean broken;

    /**
     * How long to wait for an answer before accepting that there is
     * not going to be one.
     */
    static final long GIVE_UP_NANOS = 3_000_000_000L;

    /** When each click in the current epoch was handed to the socket. */
    private static final Map<Long, Long> sentAt = new HashMap<>();
    /** When the server was last seen frozen, or 0 if never. */
    private static long frozenAt;

    private ClickAnswers() {}

    /**
     * Records that the server has answered up to {@code sequence}.
     */
    public static void answered(BlockStatePredictionHandler from, int sequence) {
        // Following first means a new handler resets answeredUpTo before this sequence is
        // recorded.
        follow(from);
        // The mark only ever rises, so repeated or late answers never lower it.
        if (sequence > answeredUpTo) answeredUpTo = sequence;
    }

    /**
     * The current sequence as a click id, remembering when it was first
     * seen.
     *
     * @return the click id, or -1 when no handler can be read
     */
    public static long latest(Level level) {
        BlockStatePredictionHandler handler = handler(level);
        if (handler == null) return -1;
        follow(handler);
        // The click id packs the epoch into the high 32 bits and the sequence, unsigned, into the
        // low 32. Example: epoch 2, sequence 5 gives 0x2_0000_0005.
        long click = ((long) epoch << 32) | (handler.currentSequence() & 0xffff_ffffL);
        long now = System.nanoTime();
        // Old entries are only aged out while the server is not frozen.
        if (!ServerLag.frozen()) sentAt.values().removeIf(t -> now - t > GIVE_UP_NANOS);
        // The first-seen time is kept, so calling again does not push the give-up deadline out.
        sentAt.putIfAbsent(click, now);
        return click;
    }

    /**
     * The current sequence as a click id.
     *
     * @return the click id, or -1 when nothing has been sent or no
     *         handler can be read
     */
    public static long newest(Level level) {
        BlockStatePredictionHandler handler = handler(level);
        if (handler == null) return -1;
        follow(handler);
        int seq = handler.currentSequence();
        // A sequence of 0 or below means this handler has predicted nothing yet.
        return seq <= 0 ? -1 : (((long) epoch << 32) | (seq & 0xffff_ffffL));
    }

    /** @return whether this click has been answered, or no check exists. */
    public static boolean isAnswered(Level level, long click) {
        // The -1 returned by latest, newest and probe reads as answered.
        if (click < 0) return true;
        BlockStatePredictionHandler handler = handler(level);
        if (handler == null) return true;
        follow(handler);
        // A click from an earlier handler can never be answered by this one, so it counts as
        // answered.
        if ((int) (click >>> 32) != epoch) return true;
        // Only the low 32 bits, the sequence, are compared.
        if (answeredUpTo >= (int) click) return true;
        long now = System.nanoTime();
        // frozenAt stays set once the freeze ends. This gives a further GIVE_UP_NANOS of waiting
        // afterwards.
        if (ServerLag.frozen()) frozenAt = now;
        // Keep waiting for a while after the server was last seen frozen.
        if (frozenAt != 0 && now - frozenAt < GIVE_UP_NANOS) return false;
        // A click never recorded, or sent too long ago, counts as answered.
        Long sentAt = ClickAnswers.sentAt.get(click);
        return sentAt == null || now - sentAt > GIVE_UP_NANOS;
    }

    /**
     * @return ticks to wait for an answer: the ping rounded up to ticks
     *         plus one, or 0 in singleplayer or without a connection
     */
    public static int roundTripTicks(Minecraft mc) {
        if (mc.player == null || mc.getConnection() == null
                || mc.hasSingleplayerServer()) {
            return 0;
        }
        PlayerInfo info = mc.getConnection().getPlayerInfo(mc.player.getUUID());
        int ping = info == null ? 0 : Math.max(0, info.getLatency());
        // At 50 ms per tick, +49 rounds up. Example: a 120 ms ping gives (120 + 49) / 50 = 3, plus
        // 1 = 4 ticks.
        return (ping + 49) / 50 + 1;
    }

    /**
     * Sends a use-item packet whose only purpose is to be acknowledged:
     * its answer covers every click that came before.
     *
     * @return the probe's own click id, or -1 if none could be sent
     */
    public static long probe(LocalPlayer player, float yRot, float xRot) {
        if (player == null || player.connection == null
                || !Float.isFinite(yRot) || !Float.isFinite(xRot)) {
            return -1;
        }
        // Only with a held item whose use can do nothing.
        if (!harmlessToUse(player.getMainHandItem())) return -1;
        BlockStatePredictionHandler handler = handler(player.level());
        if (handler == null) return -1;
        follow(handler);
        long click;
        // The sequence is read inside the predicting block, so the packet carries the one this
        // prediction opened.
        try (BlockStatePredictionHandler ignored = handler.startPredicting()) {
            int seq = handler.currentSequence();
            player.connection.send((Packet<?>) new ServerboundUseItemPacket(
                    InteractionHand.MAIN_HAND, seq, yRot, xRot));
            click = ((long) epoch << 32) | (seq & 0xffff_ffffL);
        }
        UseLimit.sent();
        long now = System.nanoTime();
        sentAt.putIfAbsent(click, now);
        return click;
    }

    /** Components that give an item a use of its own. */
    private static final Set<String> USES = Set.of(
            "consumable",
            "equippable",
            "blocks_attacks",
            "kinetic_weapon",
            "food");

    /**
     * Whether using this stack is safe to send as a probe: a plain block
     * item carrying no component that gives it a use.
     */
    static boolean harmlessToUse(ItemStack stack) {
        // The exact class is compared, so every subclass of BlockItem is refused.
        if (stack.isEmpty() || stack.getItem().getClass() != BlockItem.class) return false;
        for (TypedDataComponent<?> component : stack.getComponents()) {
            Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(component.type());
            // An unregistered component counts as unsafe too.
            if (id != null && !USES.contains(id.getPath())) continue;
            return false;
        }
        return true;
    }

    /** Whether there is anything to ask; a client that cannot predict cannot probe. */
    public static boolean readable(Level level) {
        return handler(level) != null;
    }

    private static void follow(BlockStatePredictionHandler handler) {
        // Handlers are compared by identity.
        if (handler == current) return;
        current = handler;
        // Raising the epoch makes every click id from the old handler read as answered.
        epoch++;
        answeredUpTo = -1;
    }

    private static BlockStatePredictionHandler handler(Level level) {
        if (broken || !(level instanceof ClientLevel client)) return null;
        try {
            return ((ClientLevelAccessor) client).buildprint$predictions();
        } catch (Throwable t) {
            // The flag is static, so once set every later call returns null.
            broken = true;
            return null;
        }
    }
}
