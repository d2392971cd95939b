package com.telrario.common.hooks;

import com.telrario.common.TelraRioCommon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** The lists behind the {@link ClientHooks} events, plus the toast placement next to the HUD panels. */
public final class GameEvents {
    /**
     * Copy-on-write lists let a listener be added while an event is being sent out. Each loop
     * walks a snapshot, so it never throws ConcurrentModificationException.
     */
    static final List<BiConsumer<ClientLevel, LevelChunk>> CHUNK_UNLOADS = new CopyOnWriteArrayList<>();
    static final List<ClientHooks.BlockChanged> BLOCK_CHANGES = new CopyOnWriteArrayList<>();
    static final List<Consumer<LocalPlayer>> DEATHS = new CopyOnWriteArrayList<>();
    static final List<ClientHooks.Respawn> RESPAWNS = new CopyOnWriteArrayList<>();
    static final List<ClientHooks.ChatFilter> CHAT = new CopyOnWriteArrayList<>();
    static final List<Consumer<ClientHooks.LevelArrival>> ARRIVALS = new CopyOnWriteArrayList<>();
    static final List<Consumer<String>> COMMANDS_SENT = new CopyOnWriteArrayList<>();

    private GameEvents() {}

    /**
     * True only while at least one block listener is registered. Callers can use this to skip
     * gathering the before and after states.
     */
    public static boolean wantsBlockChanges() {
        return !BLOCK_CHANGES.isEmpty();
    }

    /**
     * Unlike chat, arrivals and sent commands, a throwing listener is not caught here. It stops
     * the listeners after it and reaches the caller.
     */
    public static void blockChanged(ClientLevel level, BlockPos pos, BlockState before, BlockState after) {
        for (ClientHooks.BlockChanged listener : BLOCK_CHANGES)
            listener.changed(level, pos, before, after);
    }

    public static void chunkUnloaded(ClientLevel level, LevelChunk chunk) {
        for (BiConsumer<ClientLevel, LevelChunk> listener : CHUNK_UNLOADS)
            listener.accept(level, chunk);
    }

    public static void died(LocalPlayer player) {
        for (Consumer<LocalPlayer> l : DEATHS)
            l.accept(player);
    }

    /** A failing filter is logged and the message goes on as it was; a null result keeps it unchanged. */
    public static Component chat(Component message, ClientHooks.ChatSource source) {
        // Filters run in registration order, and each one sees the message as the previous filter
        // left it.
        Component current = message;
        for (ClientHooks.ChatFilter filter : CHAT) {
            try {
                Component out = filter.filter(current, source);
                if (out != null)
                    current = out;
            } catch (RuntimeException e) {
                TelraRioCommon.LOGGER.error("A chat listener failed; the message is shown as it was", e);
            }
        }
        return current;
    }

    public static boolean wantsRespawns() {
        return !RESPAWNS.isEmpty();
    }

    public static void respawned(LocalPlayer before, LocalPlayer after,
            boolean afterDeath) {
        for (ClientHooks.Respawn l : RESPAWNS)
            l.respawned(before, after, afterDeath);
    }

    /** {@code CommonPlayerSpawnInfo#seed()}, looked up by name; null when it isn't there. */
    private static final MethodHandle HASHED_SEED = hashedSeedHandle();

    private static MethodHandle hashedSeedHandle() {
        try {
            return MethodHandles.publicLookup().findVirtual(CommonPlayerSpawnInfo.class,
                "seed", MethodType.methodType(long.class));
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Returns 0 both when the accessor is missing and when the call throws, so a real seed of 0
     * reads the same.
     */
    private static long hashedSeed(CommonPlayerSpawnInfo info) {
        if (HASHED_SEED == null)
            return 0;
        try {
            // invokeExact needs the call-site type to match (CommonPlayerSpawnInfo)long exactly.
            // The cast to long is what supplies that type.
            return (long) HASHED_SEED.invokeExact(info);
        } catch (Throwable t) {
            return 0;
        }
    }

    /** The seed reads 0 where it can't be read; a failing listener is logged and the rest still run. */
    public static void arrived(CommonPlayerSpawnInfo info, boolean login) {
        // With no listeners the arrival record is never built, so the seed is not read either.
        if (ARRIVALS.isEmpty())
            return;
        ClientHooks.LevelArrival a = new ClientHooks.LevelArrival(info.dimension().identifier().toString(),
            hashedSeed(info), info.isFlat(), info.seaLevel(), login);
        for (Consumer<ClientHooks.LevelArrival> l : ARRIVALS) {
            try {
                l.accept(a);
            } catch (RuntimeException e) {
                TelraRioCommon.LOGGER.error("A level arrival listener failed", e);
            }
        }
    }

    public static void commandSent(String command) {
        for (Consumer<String> listener : COMMANDS_SENT) {
            try {
                listener.accept(command);
            } catch (RuntimeException e) {
                TelraRioCommon.LOGGER.error("A sent command listener failed", e);
            }
        }
    }

    // HudPanels is reached by name, so this class has no compile-time link to it; if it can't be found or
    // called, the toasts stay where they are.

    /** Height of one toast slot. */
    private static final int TOAST_SLOT = 32;

    /** Width of the toast column. */
    private static final int TOASTS_W = 160;
    private static int toastSlots = 1;

    /** How many toast slots the offset has to leave room for; never less than one. */
    public static void toastSlots(int slots) {
        // A zero or negative count becomes 1, so the space asked for is at least one 32-pixel
        // slot.
        toastSlots = Math.max(1, slots);
    }

    /**
     * This sentinel stands for "lookup failed", while null still means "not looked up yet". Both
     * checks compare by identity.
     */
    private static final MethodHandle NO_HUD = MethodHandles.constant(Object.class, null);
    private static MethodHandle hudToasts;
    /** When the cached offset was worked out; it is reused for four milliseconds. */
    private static long toastOffsetAt;

    private static int[] toastOffset;
    private static int toastW, toastH;
    private static int toastSlotsFor = 1;

    /**
     * How far to move the toasts so they clear the HUD panels, or null when they stay where they are. The
     * result is cached briefly for the same GUI size and slot count.
     */
    public static int[] toastOffset(int guiWidth, int guiHeight) {
        if (hudToasts == null) {
            try {
                // Loaded by name with initialize set to false, so the lookup itself does not run
                // HudPanels' static initializer.
                Class<?> panels = Class.forName("com.telrario.common.ui.hud.HudPanels", false,
                    GameEvents.class.getClassLoader());
                hudToasts = MethodHandles.publicLookup().findStatic(panels, "toastOffset",
                    MethodType.methodType(int[].class, int.class, int.class, int.class, int.class));
            } catch (ReflectiveOperationException | LinkageError e) {
                hudToasts = NO_HUD;
            }
        }
        if (hudToasts == NO_HUD)
            return null;

        long now = System.nanoTime();
        // 4_000_000 ns is 4 ms. The cache is reused only for the same GUI size and slot count. A
        // null result is never reused, so it is asked for again on every call.
        if (toastOffset != null && now - toastOffsetAt < 4_000_000L && guiWidth == toastW && guiHeight == toastH
            && toastSlots == toastSlotsFor)
            return toastOffset;

        int[] out = null;
        try {
            // Asks for a column 160 wide and slots × 32 high, for example 3 slots → 96.
            out = (int[]) hudToasts.invokeExact(guiWidth, guiHeight, TOASTS_W,
                (int) (toastSlots * TOAST_SLOT));
        } catch (Throwable e) {
            // After one failed call the handle becomes NO_HUD. Every later call returns null
            // without trying again, so the error is logged only once.
            hudToasts = NO_HUD;
            TelraRioCommon.LOGGER.error(
                "TelraRio: couldn't place the toasts clear of the HUD; they stay in the corner", e);
        }
        // The cached array itself is returned to callers, so a caller that writes into it changes
        // what later calls within 4 ms get.
        toastOffset = out;
        toastOffsetAt = now;
        toastSlotsFor = toastSlots;
        toastW = guiWidth;
        toastH = guiHeight;
        return out;
    }
}
