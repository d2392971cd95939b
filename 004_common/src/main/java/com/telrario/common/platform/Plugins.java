package com.telrario.common.platform;

import com.telrario.common.TelraRioCommon;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;

/**
 * Finds the plugins other mods declare. On Fabric they are the entrypoints listed under
 * {@code name}; on NeoForge they are the classes of a mod file carrying the annotation named
 * {@code annotationClass}. Each must implement {@code type} and have a no-argument constructor; one
 * that fails to load is logged and skipped.
 */
public final class Plugins {
    private Plugins() {}

    public static <T> List<Plugin<T>> find(String name, Class<T> type, String annotationClass) {
        return Platform.isNeoForge() ? annotated(type, annotationClass) : entrypoints(name, type);
    }

    private static <T> List<Plugin<T>> annotated(Class<T> type, String annotationClass) {
        List<Plugin<T>> out = new ArrayList<>();
        for (IModFileInfo file : FMLLoader.getCurrent().getLoadingModList().getModFiles()) {
            if (file.getMods().isEmpty()) continue;
            String modId = file.getMods().getFirst().getModId();
            for (ModFileScanData.AnnotationData a : file.getFile().getScanResult().getAnnotations()) {
                if (!a.annotationType().getClassName().equals(annotationClass)) continue;
                String cls = a.clazz().getClassName();
                try {
                    Object instance = Class.forName(cls, true, Plugins.class.getClassLoader()).getDeclaredConstructor().newInstance();
                    out.add(new Plugin<>(modId, type.cast(instance)));
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    TelraRioCommon.LOGGER.error("Couldn't load the {} plugin {} of {}", type.getSimpleName(), cls, modId, e);
                }
            }
        }
        return out;
    }

    /** Fabric's entrypoint containers, reached by name so this class does not link to Fabric. */
    private static <T> List<Plugin<T>> entrypoints(String name, Class<T> type) {
        List<Plugin<T>> out = new ArrayList<>();
        try {
            Class<?> loader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object fabric = loader.getMethod("getInstance").invoke(null);
            for (Object c : (List<?>) loader.getMethod("getEntrypointContainers", String.class, Class.class).invoke(fabric, name, type)) {
                try {
                    Object provider = c.getClass().getMethod("getProvider").invoke(c);
                    Object meta = provider.getClass().getMethod("getMetadata").invoke(provider);
                    String modId = (String) meta.getClass().getMethod("getId").invoke(meta);
                    out.add(new Plugin<>(modId, type.cast(c.getClass().getMethod("getEntrypoint").invoke(c))));
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    TelraRioCommon.LOGGER.error("Couldn't load a {} entrypoint", name, e);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            TelraRioCommon.LOGGER.error("Couldn't list the {} entrypoints", name, e);
        }
        return out;
    }
}
