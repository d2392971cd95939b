/*
 * Routes custom-payload registration and sending through one lazily chosen Glue. The four static
 * methods only delegate, so the first call to any of them triggers the lookup in glue(). That
 * lookup tries each class name in GLUE in order and creates the first one that loads through its
 * no-arg constructor. The result is cached for every later call.
 */
package com.telrario.common.edit;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Custom-payload networking with one API. The play channels differ per loader; a {@code Glue}
 * carries them. The first glue class found on the classpath is used.
 */
public final class EditNet {
    /**
     * Order matters: the first name that loads wins and later names are never tried.
     */
    private static final String[] GLUE = {
            "com.telrario.common.edit.fabric.FabricEditNet",
            "com.telrario.common.edit.neoforge.NeoForgeEditNet"
    };

    /**
     * Set once by glue() and only read or written under the class lock that glue() holds.
     */
    private static Glue glue;

    private EditNet() {}

    /** Loader-specific networking, created reflectively through its no-arg constructor. */
    public interface Glue {
        <T extends CustomPacketPayload> void toClient(
                CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                Consumer<T> onClient);

        <T extends CustomPacketPayload> void toServer(
                CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec);

        boolean canSend(CustomPacketPayload.Type<?> type);

        void send(CustomPacketPayload payload);
    }

    static <T extends CustomPacketPayload> void toClient(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Consumer<T> onClient) {
        glue().toClient(type, codec, onClient);
    }

    static <T extends CustomPacketPayload> void toServer(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        glue().toServer(type, codec);
    }

    static boolean canSend(CustomPacketPayload.Type<?> type) {
        return glue().canSend(type);
    }

    static void send(CustomPacketPayload payload) {
        glue().send(payload);
    }

    /**
     * Synchronized so that concurrent first calls create a single Glue instead of racing to assign
     * the field.
     */
    private static synchronized Glue glue() {
        if (glue != null) return glue;
        ClassLoader loader = EditNet.class.getClassLoader();
        for (String name : GLUE) {
            try {
                // NoClassDefFoundError is caught too, so a glue class that loads but links against
                // classes this loader lacks is skipped like a missing one.
                glue = (Glue) Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
                return glue;
            } catch (ClassNotFoundException | NoClassDefFoundError missing) {
                // not this loader's glue; try the next
            } catch (ReflectiveOperationException broken) {
                // Any other reflective failure stops the search instead of falling through to the
                // next name. Examples are a missing no-arg constructor or a constructor that
                // throws.
                throw new IllegalStateException("TelraRio edit could not start " + name, broken);
            }
        }
        // Reached only when no name in GLUE could be loaded.
        throw new IllegalStateException("TelraRio edit has no network glue; the jar is broken");
    }
}
