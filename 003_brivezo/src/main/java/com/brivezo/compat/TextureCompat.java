/*
 * Registers an in-code NativeImage as a texture under an Identifier. It first looks for
 * TextureResources.from2dImage and falls back to the DynamicTexture constructor. The nested
 * Handles class binds the matching factory and TextureManager.register pair when it is first used.
 * Each register call then builds the texture object and hands it to the client's texture manager.
 */
package com.brivezo.compat;

import com.mojang.blaze3d.platform.NativeImage;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/** Registers a texture built in code, through whichever texture API this Minecraft has. */
public final class TextureCompat {

    private TextureCompat() {
    }

    /**
     * Registers {@code image} under {@code id}. The handles are bound on first
     * use, for the version actually running.
     */
    public static void register(Identifier id, String label, NativeImage image) {
        Handles.INSTANCE.register(id, label, image);
    }

    /**
     * This is a lazy holder: the JVM initialises this class on the first access to INSTANCE, so
     * binding happens on the first register call.
     */
    private static final class Handles {

        static final Handles INSTANCE = new Handles();

        private final MethodHandle make;
        private final MethodHandle register;

        /**
         * If neither API binds, the IllegalStateException escapes class initialisation. The first
         * call then gets ExceptionInInitializerError and later calls get NoClassDefFoundError.
         */
        Handles() {
            // A public lookup is enough here because only public classes, constructors and methods
            // are sought.
            MethodHandles.Lookup l = MethodHandles.publicLookup();
            MethodHandle make, register;
            try {
                Class<?> resources = Class.forName("net.minecraft.client.renderer.texture.TextureResources");
                make = l.findStatic(resources, "from2dImage",
                        MethodType.methodType(resources, Supplier.class, NativeImage.class));
                register = l.findVirtual(TextureManager.class, "register",
                        MethodType.methodType(void.class, Identifier.class, resources));
            } catch (ReflectiveOperationException e) {
                try {
                    Class<?> dynamic = Class.forName("net.minecraft.client.renderer.texture.DynamicTexture");
                    make = l.findConstructor(dynamic,
                            MethodType.methodType(void.class, Supplier.class, NativeImage.class));
                    // This register overload takes an AbstractTexture, which the DynamicTexture
                    // made above is passed as.
                    register = l.findVirtual(TextureManager.class, "register",
                            MethodType.methodType(void.class, Identifier.class,
                                    Class.forName("net.minecraft.client.renderer.texture.AbstractTexture")));
                } catch (ReflectiveOperationException e2) {
                    throw new IllegalStateException(
                            "no way to make a texture from an image in this Minecraft", e2);
                }
            }
            this.make = make;
            this.register = register;
        }

        void register(Identifier id, String label, NativeImage image) {
            try {
                // The cast fixes the lambda's target type, since invoke takes plain Object
                // arguments. The label is supplied lazily as a Supplier.
                Object texture = make.invoke((Supplier<String>) () -> label, image);
                register.invoke(Minecraft.getInstance().getTextureManager(), id, texture);
            } catch (Throwable t) {
                // Any failure is rethrown unchecked with the id attached to the message.
                throw new IllegalStateException("couldn't register " + id, t);
            }
        }
    }
}
