package com.telrario.common.hooks;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.telrario.common.TelraRioCommon;
import com.telrario.common.config.Resettable;
import com.telrario.common.world.WorldSign;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Client-side hooks with one implementation per loader, picked at runtime.
 */
public final class ClientHooks {
    /**
     * Tried in this order and the first class that loads wins, so the Fabric backend is picked
     * whenever both could load.
     */
    private static final String[] BACKENDS = {
        "com.telrario.common.hooks.fabric.FabricHooks",
        "com.telrario.common.hooks.neoforge.NeoForgeHooks"
    };

    /**
     * Volatile so the unlocked read in backend() never sees a backend that is only partly built.
     */
    private static volatile HooksBackend backend;
    /**
     * Kept here as well as in the backend so openConfigScreen and the reset command can build the
     * screen themselves; a later registration for the same mod id replaces the earlier one.
     */
    private static final Map<String, UnaryOperator<Screen>> CONFIG_SCREENS = new ConcurrentHashMap<>();

    private ClientHooks() {
    }

    /** Fires after the client's own tick, once per tick. */
    public static void onTick(Consumer<Minecraft> listener) {
        backend().onTick(listener);
    }

    /** Fires before the client's own tick, once per tick. */
    public static void onStartTick(Consumer<Minecraft> listener) {
        backend().onStartTick(listener);
    }

    /** Runs when a world is entered. */
    public static void onJoin(Consumer<Minecraft> listener) {
        backend().onJoin(listener);
    }

    /** Runs when the world is left. */
    public static void onLeave(Consumer<Minecraft> listener) {
        backend().onLeave(listener);
    }

    /** Fires when the client receives a chunk. */
    public static void onChunkLoad(BiConsumer<ClientLevel, LevelChunk> listener) {
        backend().onChunkLoad(listener);
    }

    /** Fires when the client unloads a chunk. */
    public static void onChunkUnload(BiConsumer<ClientLevel, LevelChunk> listener) {
        // Goes into GameEvents rather than the backend, so registering this never triggers the
        // backend lookup.
        GameEvents.CHUNK_UNLOADS.add(listener);
    }

    /** Fires when one block changes in a loaded chunk; the old and new states are both given. */
    @FunctionalInterface
    public interface BlockChanged {
        void changed(ClientLevel level, BlockPos pos, BlockState oldState, BlockState newState);
    }

    /** Fires when one block changes on the client. */
    public static void onBlockChanged(BlockChanged listener) {
        GameEvents.BLOCK_CHANGES.add(listener);
    }

    /** Fires when the local player dies. */
    public static void onDeath(Consumer<LocalPlayer> listener) {
        GameEvents.DEATHS.add(listener);
    }

    /** Fires when the local player is replaced. */
    @FunctionalInterface
    public interface Respawn {
        void respawned(LocalPlayer oldPlayer, LocalPlayer newPlayer, boolean deathRespawn);
    }

    /** Fires when the local player is replaced. */
    public static void onRespawn(Respawn listener) {
        GameEvents.RESPAWNS.add(listener);
    }

    /** Where a chat message came from. */
    public enum ChatSource {
        PLAYER,
        SERVER,
        CLIENT
    }

    /** Rewrites a chat message before it is shown. */
    @FunctionalInterface
    public interface ChatFilter {
        Component filter(Component message, ChatSource source);
    }

    /** Offers a message to every {@link ChatFilter} that wants to change it. */
    public static void onChatMessage(ChatFilter filter) {
        GameEvents.CHAT.add(filter);
    }

    /** What the local player arrives somewhere with. */
    public record LevelArrival(String dimension, long hashedSeed, boolean flat, int seaLevel, boolean login) {
        /** The seed, flatness and sea level together. */
        public WorldSign sign() {
            // The dimension and login flag are left out, so arrivals in different dimensions of
            // one world give equal signs.
            return new WorldSign(hashedSeed, flat, seaLevel);
        }
    }

    /** Fires when the local player arrives in a level, logging in included. */
    public static void onLevelArrival(Consumer<LevelArrival> listener) {
        GameEvents.ARRIVALS.add(listener);
    }

    /** Fires when a command is sent to the server. */
    public static void onSendCommand(Consumer<String> listener) {
        GameEvents.COMMANDS_SENT.add(listener);
    }

    /** A block used by a player. */
    @FunctionalInterface
    public interface UseBlock {
        void used(Player player, Level level, InteractionHand hand, BlockHitResult hit);
    }

    /** Fires when a player uses a block. */
    public static void onUseBlock(UseBlock listener) {
        backend().onUseBlock(listener);
    }

    /** An entity used by a player. */
    @FunctionalInterface
    public interface UseEntity {
        void used(Player player, Level level, InteractionHand hand, Entity entity);
    }

    /** Fires when a player uses an entity. */
    public static void onUseEntity(UseEntity listener) {
        backend().onUseEntity(listener);
    }

    /** Called when the player presses a key inside a screen. */
    @FunctionalInterface
    public interface ScreenKey {
        boolean keyPressed(Screen screen, int key);
    }

    /** Registers a listener for keys pressed inside a screen. */
    public static void onScreenKey(ScreenKey listener) {
        backend().onScreenKey(listener);
    }

    /** Draws over a screen. */
    @FunctionalInterface
    public interface ScreenOverlay {
        void draw(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY);
    }

    /** Draws the overlay after a screen has been drawn. */
    public static void afterScreen(ScreenOverlay overlay) {
        backend().afterScreen(overlay);
    }

    /** Fires when a block entity is unloaded on the client. */
    public static void onBlockEntityUnload(BiConsumer<BlockEntity, ClientLevel> listener) {
        backend().onBlockEntityUnload(listener);
    }

    /** Registers client commands. */
    public static void commands(CommandRegistrar registrar) {
        backend().commands(registrar);
    }

    /** Registers a key mapping. */
    public static void keyMapping(KeyMapping key) {
        backend().keyMapping(key);
    }

    /** Adds lines to the F3 screen under the mod's id, shown by default. */
    public static void debugLines(String modId, Supplier<List<String>> lines) {
        debugLines(modId, modId, true, lines);
    }

    /** Adds a named section of lines to the F3 screen. */
    public static void debugLines(String modId, String name, boolean shownByDefault, Supplier<List<String>> lines) {
        DebugLines.register(modId, name, shownByDefault, lines);
        // Registering first and starting second installs each source exactly once: the first call
        // is installed by start(), and later ones by the installer that start() set.
        DebugScreenLines.start();
    }

    /** Adds a HUD layer. */
    public static void hudLayer(Identifier id, HudLayer layer) {
        backend().hudLayer(id, layer);
    }

    /** Adds a HUD layer drawn below the chat. */
    public static void hudLayerUnderChat(Identifier id, HudLayer layer) {
        backend().hudLayerUnderChat(id, layer);
    }

    /** Hides the given vanilla HUD parts while {@code when} holds. */
    public static void hideVanillaHud(BooleanSupplier when, VanillaHud... parts) {
        // Each part is registered on its own with the same condition; an empty list does nothing.
        for (var part : parts) backend().hideVanillaHud(part, when);
    }

    /** Moves a vanilla HUD element by the given offset. */
    public static void moveVanillaHud(VanillaHud part, VanillaHud.Offset by) {
        backend().moveVanillaHud(part, by);
    }

    /** Lifts the overlay message by the amount the operator gives. */
    public static void liftOverlayMessage(IntUnaryOperator lift) {
        backend().liftOverlayMessage(lift);
    }

    /** Registers a payload the server sends to the client. */
    public static <T extends CustomPacketPayload> void clientboundPayload(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Consumer<T> handler) {
        backend().clientboundPayload(type, codec, handler);
    }

    /** Registers a payload exchanged during configuration; {@code send} builds it from the server. */
    public static <T extends CustomPacketPayload> void configurationPayload(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec,
            Function<MinecraftServer, T> send, Consumer<T> receive) {
        backend().configurationPayload(type, codec, send, receive);
    }

    /** Registers one channel and accepts it from either side. */
    public static <T extends CustomPacketPayload> void payloadBothWays(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Consumer<T> handler) {
        backend().payloadBothWays(type, codec, handler);
    }

    /** Accepts a payload on a channel somebody else owns. */
    public static <T extends CustomPacketPayload> void foreignPayload(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Consumer<T> handler, Runnable opened) {
        backend().foreignPayload(type, codec, handler, opened);
    }

    /**
     * Like {@link #foreignPayload}, but only for servers told apart by at least one of the given sign channels.
     */
    public static <T extends CustomPacketPayload> void quietPayload(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<T> handler, Runnable opened,
            Identifier... signs) {
        // Rejected before the backend is reached; Set.of then throws on a duplicate or null sign.
        if (signs.length == 0) {
            throw new IllegalArgumentException("quietPayload needs at least one channel that tells the server apart");
        }
        backend().quietPayload(type, codec, handler, opened, Set.of(signs));
    }

    /** Sends a payload to the server; returns whether it was sent. */
    public static boolean sendToServer(CustomPacketPayload payload) {
        return backend().sendToServer(payload);
    }

    /** Whether the server speaks this channel. */
    public static boolean serverListens(Identifier channel) {
        return backend().serverListens(channel);
    }

    /** Runs after resources reload. */
    public static void onResourceReload(Identifier id, Runnable listener) {
        backend().onResourceReload(id, listener);
    }

    /** Runs when tags are loaded. */
    public static void onTagsLoaded(Runnable listener) {
        backend().onTagsLoaded(listener);
    }

    /** Registers where this mod's settings screen comes from; the factory takes the parent screen, which may be null. */
    public static void configScreen(String modId, UnaryOperator<Screen> factory) {
        // The map is filled before the backend call, so the screen stays openable here even if the
        // backend throws.
        CONFIG_SCREENS.put(modId, factory);
        backend().configScreen(modId, factory);
    }

    /** Opens a mod's settings screen; false if none is registered. */
    public static boolean openConfigScreen(String modId) {
        var screen = CONFIG_SCREENS.get(modId);
        if (screen == null) return false;
        // Opened from the client's own thread.
        var client = Minecraft.getInstance();
        // The factory runs later on the client thread with a null parent, so true only means a
        // factory exists, not that the screen opened.
        client.schedule(() -> ScreenOpener.open(screen.apply(null)));
        return true;
    }

    /** A {@code config} subcommand that opens the settings screen. */
    public static <S> LiteralArgumentBuilder<S> configCommand(String modId) {
        // Command result is 1 when a screen is scheduled, 0 when the mod has none.
        return LiteralArgumentBuilder.<S>literal("config").executes(c -> openConfigScreen(modId) ? 1 : 0);
    }

    /** A {@code reset} subcommand, for the whole settings or for one part. */
    public static <S> LiteralArgumentBuilder<S> resetCommand(String modId, CommandOutput<S> out) {
        return LiteralArgumentBuilder.<S>literal("reset")
            .executes(c -> reset(modId, null, c.getSource(), out))
            .then(RequiredArgumentBuilder.<S, String>argument("part", StringArgumentType.word())
                .suggests((c, b) -> {
                    // Suggestions build a new settings screen each time; with no screen, or one
                    // that isn't Resettable, nothing is suggested.
                    var r = resettable(modId);
                    return SharedSuggestionProvider.suggest(r == null ? List.of() : r.parts(), b);
                })
                .executes(c -> reset(modId, StringArgumentType.getString(c, "part"), c.getSource(), out)));
    }

    /**
     * A null part resets everything. Returns 1 on success and 0 otherwise, as a command result.
     */
    private static <S> int reset(String modId, @Nullable String part, S source, CommandOutput<S> out) {
        var r = resettable(modId);
        if (r == null) {
            // This case only logs; nothing is sent through out to the command's source.
            TelraRioCommon.LOGGER.warn("/{} reset: its settings screen can't be reset by part", modId);
            return 0;
        }
        var result = r.reset(part);
        if (result.ok()) out.feedback(source, result.message());
        else out.error(source, result.message());
        return result.ok() ? 1 : 0;
    }

    /** Builds the screen to ask whether it can be reset by part. */
    private static @Nullable Resettable resettable(String modId) {
        var factory = CONFIG_SCREENS.get(modId);
        // The factory is called with a null parent just to test the screen's type; every call
        // builds a new screen.
        return factory != null && factory.apply(null) instanceof Resettable r ? r : null;
    }

    /** Registers a picture-in-picture renderer for a render state class. */
    public static <S extends PictureInPictureRenderState> void pictureInPicture(Class<S> stateClass,
            Supplier<? extends PictureInPictureRenderer<S>> factory) {
        pictureInPicture(stateClass, factory, null);
    }

    /** State classes that already have a renderer registered. */
    private static final Set<Class<?>> PIP_STATES = ConcurrentHashMap.newKeySet();

    /** Registers a picture-in-picture renderer for a render state class, once per class. */
    public static <S extends PictureInPictureRenderState> void pictureInPicture(Class<S> stateClass,
            Supplier<? extends PictureInPictureRenderer<S>> factory,
            @Nullable Function<Object, ? extends PictureInPictureRenderer<S>> on261) {
        // A repeat registration for a class is dropped even if its factory differs. The class is
        // marked before the backend call, so a backend that throws still leaves it marked.
        if (!PIP_STATES.add(stateClass)) return;
        backend().pictureInPicture(stateClass, factory, on261);
    }

    /**
     * Double-checked locking: the volatile read skips the lock once set. If find() throws, backend
     * stays null and the next call searches again.
     */
    private static HooksBackend backend() {
        var b = backend;
        if (b != null) return b;
        synchronized (ClientHooks.class) {
            if (backend == null) backend = find();
            return backend;
        }
    }

    /**
     * Loading with initialize set to true runs the backend's static setup here, inside the try.
     */
    private static HooksBackend find() {
        var loader = ClientHooks.class.getClassLoader();
        for (var name : BACKENDS) {
            try {
                // NoClassDefFoundError covers a backend class that is present but refers to
                // classes of the other loader.
                return (HooksBackend) Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
                // Not the loader this is running on. The other one is next.
            } catch (ReflectiveOperationException e) {
                // Any other reflective failure, such as a missing no-arg constructor or one that
                // throws, ends the search instead of trying the next name.
                throw new IllegalStateException("TelraRio hooks could not start " + name, e);
            }
        }
        // Reached only when no name in BACKENDS could be loaded.
        throw new IllegalStateException("TelraRio hooks has no loader backend; the jar is broken");
    }
}
