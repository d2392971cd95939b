package com.telrario.common.compat;

import com.telrario.common.TelraRioCommon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityProcessor;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Loads a saved entity into a level through {@code EntityType.loadEntityRecursive}, whose third parameter
 * is an {@code EntitySpawnRequest} where that class exists and an {@code EntitySpawnReason} otherwise.
 * The handle is resolved once, with the third parameter widened to {@link Object}.
 */
public final class EntityLoad {
    private static final MethodHandle LOAD;
    private static final MethodHandle REQUEST;

    static {
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        MethodHandle load = null;
        MethodHandle request = null;
        try {
            Class<?> paramType;
            try {
                // A missing class throws here, so this lookup is the whole version question.
                paramType = Class.forName("net.minecraft.world.entity.EntitySpawnRequest");
                // The constructor is only looked up when the class exists, so a non-null REQUEST
                // marks the newer signature.
                request = lookup.findConstructor(paramType,
                        MethodType.methodType(void.class, EntitySpawnReason.class, boolean.class));
            } catch (ClassNotFoundException older) {
                paramType = EntitySpawnReason.class;
            }
            // asType widens the third parameter to Object so one call works on both versions. A
            // wrong argument then fails with ClassCastException at call time, not here.
            load = lookup.findStatic(EntityType.class, "loadEntityRecursive",
                    MethodType.methodType(Entity.class, CompoundTag.class, Level.class, paramType, EntityProcessor.class))
                    .asType(MethodType.methodType(
                            Entity.class, CompoundTag.class, Level.class, Object.class, EntityProcessor.class));
        } catch (ReflectiveOperationException e) {
            // LOAD stays null, and every load() then answers null instead of throwing.
            TelraRioCommon.LOGGER.error("Can't load saved entities on this Minecraft", e);
        }
        LOAD = load;
        REQUEST = request;
    }

    private EntityLoad() {}

    public static Entity load(CompoundTag tag, Level level, EntitySpawnReason reason, boolean ignoreChecks) {
        if (LOAD == null) {
            return null;
        }
        try {
            // Newer versions wrap the reason and flag in a request. Older ones take the reason
            // alone, and ignoreChecks is dropped.
            Object how = REQUEST != null ? REQUEST.invoke(reason, ignoreChecks) : reason;
            return (Entity) LOAD.invoke(tag, level, how, EntityProcessor.NOP);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }
}
