/*
 * Resolves once, in the static block, how to read a dye's texture colour: first a
 * getTextureDiffuseColor method on DyeColor, and only if that lookup fails a pick method on the
 * TEXTURE_TINT_COLORS object of CommonColors. textureColor then calls whichever handle exists and
 * answers 0xFFFFFFFF (-1 as an int) when neither was found or the call throws.
 */
package com.telrario.common.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.item.DyeColor;

/**
 * A dye's texture colour, from {@code DyeColor} itself or from {@code CommonColors.TEXTURE_TINT_COLORS},
 * whichever the running Minecraft has; -1 when neither works.
 */
public final class DyeColors {
    private static final MethodHandle OWN;
    private static final MethodHandle PICK;
    private static final Object TINTS;

    static {
        MethodHandle own = null;
        MethodHandle pick = null;
        Object tints = null;
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        try {
            own = lookup.findVirtual(DyeColor.class, "getTextureDiffuseColor", MethodType.methodType(int.class));
        } catch (ReflectiveOperationException e) {
            try {
                tints = Class.forName("net.minecraft.util.CommonColors").getField("TEXTURE_TINT_COLORS").get(null);
                pick = lookup.findVirtual(tints.getClass(), "pick",
                        MethodType.methodType(Object.class, DyeColor.class));
            } catch (ReflectiveOperationException e2) {
                // Clearing tints here means a partial find, with the field read but no pick
                // method, leaves both PICK and TINTS null.
                tints = null;
            }
        }
        OWN = own;
        PICK = pick;
        TINTS = tints;
    }

    private DyeColors() {}

    public static int textureColor(DyeColor dye) {
        try {
            if (OWN != null) {
                // invokeExact needs the call site to be exactly (DyeColor)int, as looked up; any
                // mismatch throws and lands on -1.
                return (int) OWN.invokeExact(dye);
            }
            if (PICK == null) {
                return 0xFFFFFFFF;
            }
            return (Integer) PICK.invoke(TINTS, dye);
        } catch (Throwable e) {
            return 0xFFFFFFFF;
        }
    }
}
