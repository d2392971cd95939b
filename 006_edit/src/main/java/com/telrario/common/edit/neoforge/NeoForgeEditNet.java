package com.telrario.common.edit.neoforge;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.edit.EditNet;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Implements the shared edit network glue for NeoForge. Channel declarations
 *  are collected here and registered from {@link RegisterPayloadHandlersEvent}
 *  ({@link #register}). Declaring after that registration throws. */
public final class NeoForgeEditNet implements EditNet.Glue {

    /** A declared channel awaiting registration. {@code toServer} marks a channel
     *  that is sent to the server; with a receiver as well it is bidirectional. */
    private record Channel<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Consumer<T> receiver,
            boolean toServer) {}

    /**
     * Kept in insertion order, so channels register in first-declared order; merging into an
     * existing type keeps its original position.
     */
    private static final Map<CustomPacketPayload.Type<?>, Channel<?>> PENDING = new LinkedHashMap<>();
    private static boolean registered;

    @Override
    public <T extends CustomPacketPayload> void toClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Consumer<T> receiver) {
        add(type, codec, receiver, false);
    }

    @Override
    public <T extends CustomPacketPayload> void toServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        add(type, codec, null, true);
    }

    /** Records a declaration. The same type may arrive from both {@code toClient}
     *  and {@code toServer}; those are merged into one channel. Any declaration
     *  after registration is rejected. */
    private static synchronized <T extends CustomPacketPayload> void add(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Consumer<T> receiver, boolean toServer) {
        // Checked before merging, so a late declaration never changes the pending set.
        if (registered) {
            throw new IllegalStateException("TelraRio edit: channel " + type.id()
                    + " declared after NeoForge's registration");
        }
        // The cast holds because each entry is stored under its own type key.
        Channel<T> prev = (Channel<T>) PENDING.get(type);
        if (prev != null) {
            // Merge rule: a receiver once given is kept, toServer stays true once set, and the
            // latest codec wins. For example, toClient(t, c1, r) then toServer(t, c2) yields (c2,
            // r, true), a bidirectional channel.
            receiver = receiver != null ? receiver : prev.receiver();
            toServer = toServer || prev.toServer();
        }
        PENDING.put(type, new Channel<>(type, codec, receiver, toServer));
    }

    /** Registers every collected channel and freezes further declarations. Runs
     *  from the {@link RegisterPayloadHandlersEvent} listener added in the mod
     *  constructor. */
    static synchronized void register(RegisterPayloadHandlersEvent event) {
        // Set before the loop, so a declaration made while channels register is rejected rather
        // than silently missed.
        registered = true;
        // Optional channels do not block connecting to a server that lacks them; canSend reports
        // whether one is usable.
        PayloadRegistrar r = event.registrar("1").optional();
        for (Channel<?> c : PENDING.values()) {
            register(r, c);
        }
    }

    private static <T extends CustomPacketPayload> void register(PayloadRegistrar r, Channel<T> c) {
        try {
            // No receiver means server-bound only, whatever toServer says. Server-side handlers
            // are empty because this mod runs only on the client.
            if (c.receiver() == null) {
                r.playToServer(c.type(), c.codec(), (p, ctx) -> {});
            } else if (c.toServer()) {
                r.playBidirectional(c.type(), c.codec(),
                        (p, ctx) -> {},
                        (p, ctx) -> c.receiver().accept(p));
            } else {
                r.playToClient(c.type(), c.codec(),
                        (p, ctx) -> c.receiver().accept(p));
            }
        } catch (RuntimeException e) {
            // A channel that fails to register is logged rather than fatal.
            TelraRioCommon.LOGGER.warn("TelraRio edit: could not register channel {}", c.type().id(), e);
        }
    }

    @Override
    public boolean canSend(CustomPacketPayload.Type<?> type) {
        // True only while connected and the server has this channel; since channels are optional,
        // check this before send.
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        return conn != null && conn.hasChannel(type);
    }

    @Override
    public void send(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }
}
