/*
 * Turns a NativeImage into a texture registered with the game's TextureManager under an
 * identifier. It resolves the needed methods once by reflection: first a factory that builds a
 * texture from an image, then a public constructor taking a name supplier and the image. The two
 * handles found are cached and reused for every later call.
 */
package com.telrario.common.ui;

import com.mojang.blaze3d.platform.NativeImage;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

public final class Textures {
    private Textures() {}

    public static void register(Identifier id, String label, NativeImage image) {
        Calls.INSTANCE.register(id, label, image);
    }

    /**
     * Held in a nested class so the lookup runs on the first register call, and a failure to find
     * either route surfaces there as an IllegalStateException.
     */
    private static final class Calls {
        static final Calls INSTANCE = new Calls();

        private final MethodHandle make;
        private final MethodHandle register;

        // prefer TextureResources.from2dImage, fall back to the DynamicTexture constructor
        Calls() {
            MethodHandles.Lookup lk = MethodHandles.publicLookup();
            MethodHandle make, register;
            // Both handles come from the same route, so make's result type always matches the
            // parameter type of the register handle.
            try {
                Class<?> resources = Class.forName(
                        "net.minecraft.client.renderer.texture.TextureResources");
                make = lk.findStatic(resources, "from2dImage",
                        MethodType.methodType(resources, Supplier.class, NativeImage.class));
                register = lk.findVirtual(TextureManager.class, "register",
                        MethodType.methodType(void.class, Identifier.class, resources));
            } catch (ReflectiveOperationException e) {
                try {
                    Class<?> tex = Class.forName(
                            "net.minecraft.client.renderer.texture.DynamicTexture");
                    make = lk.findConstructor(tex, MethodType.methodType(
                            void.class, Supplier.class, NativeImage.class));
                    register = lk.findVirtual(TextureManager.class, "register",
                            MethodType.methodType(void.class, Identifier.class,
                                    Class.forName(
                                            "net.minecraft.client.renderer.texture.AbstractTexture")));
                } catch (ReflectiveOperationException e2) {
                    throw new IllegalStateException(
                            "no way to make a texture from an image in this Minecraft", e2);
                }
            }
            this.make = make;
            this.register = register;
        }

        /**
         * The label is wrapped as a name supplier for the texture. The casts fix the call-site
         * types that MethodHandle.invoke adapts from, and any failure is rethrown with the
         * identifier attached.
         */
        void register(Identifier id, String label, NativeImage image) {
            try {
                Supplier<String> name = () -> label;
                register.invoke((TextureManager) Minecraft.getInstance().getTextureManager(), id,
                        (Object) make.invoke((Supplier<String>) name, image));
            } catch (Throwable t) {
                throw new IllegalStateException("couldn't register " + id, t);
            }
        }
    }
}
