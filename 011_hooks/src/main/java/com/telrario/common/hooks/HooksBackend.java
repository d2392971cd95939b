/*
 * Declares the registration calls a backend implements: listeners for client ticks, joining and
 * leaving, chunk and block-entity events, block and entity use, screen keys and overlays, resource
 * reloads and tag loads, plus registration of commands, key mappings, HUD layers, vanilla HUD
 * changes, payload codecs, config screens and picture-in-picture renderers. Every method registers
 * something and returns nothing, except sendToServer and serverListens, which answer with a
 * boolean. Payload registrations pair a CustomPacketPayload type with a StreamCodec and a handler;
 * configurationPayload instead takes a FriendlyByteBuf codec and a factory that builds the payload
 * from the MinecraftServer.
 */
package com.telrario.common.hooks;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/** What each loader provides behind {@link ClientHooks}. */
public interface HooksBackend {
    void onTick(Consumer<Minecraft> listener);

    void onStartTick(Consumer<Minecraft> listener);

    void onJoin(Consumer<Minecraft> listener);

    void onLeave(Consumer<Minecraft> listener);

    void onChunkLoad(BiConsumer<ClientLevel, LevelChunk> listener);

    void onBlockEntityUnload(BiConsumer<BlockEntity, ClientLevel> listener);

    void onUseBlock(ClientHooks.UseBlock listener);

    void onUseEntity(ClientHooks.UseEntity listener);

    void onScreenKey(ClientHooks.ScreenKey listener);

    void afterScreen(ClientHooks.ScreenOverlay overlay);

    void commands(CommandRegistrar registrar);

    void keyMapping(KeyMapping mapping);

    void hudLayer(Identifier id, HudLayer layer);

    void hudLayerUnderChat(Identifier id, HudLayer layer);

    /**
     * Hidden is a BooleanSupplier rather than a fixed flag, so whether the element is hidden can
     * differ from one call of the supplier to the next.
     */
    void hideVanillaHud(VanillaHud hud, BooleanSupplier hidden);

    /**
     * An offset gives {x, y} or null; VanillaHud.Offset.first shows one way to combine several,
     * keeping the first that returns two numbers not both zero and skipping any that throw.
     */
    void moveVanillaHud(VanillaHud hud, VanillaHud.Offset offset);

    void liftOverlayMessage(IntUnaryOperator lift);

    <T extends CustomPacketPayload> void clientboundPayload(CustomPacketPayload.Type<T> type,
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
        Consumer<T> handler);

    <T extends CustomPacketPayload> void payloadBothWays(CustomPacketPayload.Type<T> type,
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
        Consumer<T> handler);

    <T extends CustomPacketPayload> void foreignPayload(CustomPacketPayload.Type<T> type,
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
        Consumer<T> handler, Runnable fallback);

    <T extends CustomPacketPayload> void quietPayload(CustomPacketPayload.Type<T> type,
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
        Consumer<T> handler, Runnable fallback, Set<Identifier> channels);

    <T extends CustomPacketPayload> void configurationPayload(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec,
            Function<MinecraftServer, T> factory, Consumer<T> handler);

    /**
     * The payload goes through this backend's channel; the result is only a boolean, with no
     * reason given when it is false.
     */
    boolean sendToServer(CustomPacketPayload payload);

    boolean serverListens(Identifier channel);

    void onResourceReload(Identifier id, Runnable reload);

    void onTagsLoaded(Runnable listener);

    void configScreen(String modId, UnaryOperator<Screen> factory);

    <S extends PictureInPictureRenderState> void pictureInPicture(Class<S> type, Supplier<? extends PictureInPictureRenderer<S>> rendererSupplier,
        Function<Object, ? extends PictureInPictureRenderer<S>> rendererFor);
}
