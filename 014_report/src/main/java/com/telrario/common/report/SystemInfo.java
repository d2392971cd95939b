/*
 * Gathers what a report says about the game, the machine and the loaded mods, and renders it as
 * text. system fills an ordered map from the platform, JVM properties, OSHI hardware data, the
 * graphics device read by reflection, and the game window. Each probe is wrapped, so a failure
 * only leaves its keys out; summary and text render that map. mods and shaderPack list the loaded
 * mods and the Iris pack in use, and modsText formats them. context gathers the player name and
 * profile id, the home directory, the save folder names and the known server addresses and names
 * into a LogScrubber.Context.
 */
package com.telrario.common.report;

import com.mojang.blaze3d.platform.Window;
import com.telrario.common.platform.ModInfo;
import com.telrario.common.platform.Platform;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;

import oshi.hardware.HardwareAbstractionLayer;

/** What the report records about the system, and the mods running on it. */
final class SystemInfo {
    private SystemInfo() {
    }

    /** Each probe guards itself; this never throws. */
    static Map<String, Object> system(Minecraft mc) {
        // Insertion order is kept, and text prints the entries in that order.
        Map<String, Object> fields = new LinkedHashMap<>();
        put(fields, "minecraft", Platform.modVersion("minecraft").orElse(null));
        put(fields, "loader", Platform.loader());
        put(fields, "loaderVersion", Platform.loaderVersion());
        put(fields, "java", System.getProperty("java.version"));
        put(fields, "os", System.getProperty("os.name"));
        put(fields, "osVersion", System.getProperty("os.version"));
        put(fields, "arch", System.getProperty("os.arch"));
        try {
            HardwareAbstractionLayer hardware = new oshi.SystemInfo().getHardware();
            put(fields, "cpu", hardware.getProcessor().getProcessorIdentifier().getName().trim());
            fields.put("cores", hardware.getProcessor().getLogicalProcessorCount());
            // Bytes to MiB; for example, 17179869184 bytes gives 16384.
            fields.put("ramMb", hardware.getMemory().getTotal() / (1024 * 1024));
        } catch (Throwable t) {
            // Only the core count has a fallback; ramMb is then absent, and cpu is kept only if it
            // was put before the failure.
            fields.put("cores", Runtime.getRuntime().availableProcessors());
        }
        fields.put("heapMb", Runtime.getRuntime().maxMemory() / (1024 * 1024));
        gpu(fields);
        try {
            Window window = mc.getWindow();
            // Recorded as, for example, "1920x1080".
            put(fields, "window", window.getWidth() + "x" + window.getHeight());
            fields.put("guiScale", window.getGuiScale());
        } catch (Throwable ignored) {
        }
        return fields;
    }

    // Skip what isn't there, so a failed probe never records "null".
    private static void put(Map<String, Object> m, String key, String value) {
        if (value != null && !value.isBlank()) {
            m.put(key, value);
        }
    }

    private static void gpu(Map<String, Object> fields) {
        try {
            // The device is found by reflection; a missing class or method lands in the catch
            // below and leaves every GPU key out.
            Method get = Class.forName("com.mojang.blaze3d.systems.RenderSystem").getMethod("tryGetDevice");
            Object device = get.invoke(null);
            if (device == null) {
                return;
            }
            Class<?> type = get.getReturnType(); // the device's declared type
            // When getDeviceInfo returns an object, its accessors are read; when it is missing or
            // fails, the device's own getters are used instead.
            Object info = callObject(type, device, "getDeviceInfo");
            String renderer, vendor, driver, backend;
            if (info != null) {
                renderer = call(info.getClass(), info, "name");
                vendor = call(info.getClass(), info, "vendorName");
                driver = call(info.getClass(), info, "driverInfo");
                backend = call(info.getClass(), info, "backendName");
            } else {
                renderer = call(type, device, "getRenderer");
                vendor = call(type, device, "getVendor");
                driver = call(type, device, "getVersion");
                backend = call(type, device, "getBackendName");
            }
            put(fields, "gpu", renderer);
            // Vendor and renderer are matched together, so a brand name in either counts;
            // gpuVendor is always set and is "other" when nothing matches.
            fields.put("gpuVendor", vendor(vendor + " " + renderer));
            put(fields, "driver", driver);
            if (backend != null) {
                String name = backend.toLowerCase(Locale.ROOT);
                // Any backend name that mentions neither vulkan nor metal is recorded as opengl.
                put(fields, "backend", name.contains("vulkan") ? "vulkan" : name.contains("metal") ? "metal" : "opengl");
            }
        } catch (Throwable ignored) {
            // no device, or the methods aren't there
        }
    }

    private static Object callObject(Class<?> type, Object target, String method) {
        try {
            return type.getMethod(method).invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Any reflective failure becomes null, and a value is recorded as its trimmed toString.
     */
    private static String call(Class<?> type, Object target, String method) {
        try {
            Object value = type.getMethod(method).invoke(target);
            return value == null ? null : value.toString().trim();
        } catch (Throwable t) {
            return null;
        }
    }

    static String vendor(String s) {
        // The checks run in order, so the first brand found wins: "Mesa Intel(R) UHD" gives Intel,
        // not Mesa. A null input gives "other".
        String lower = s == null ? "" : s.toLowerCase(Locale.ROOT);
        if (lower.contains("nvidia") || lower.contains("geforce")) {
            return "NVIDIA";
        }
        if (lower.contains("amd") || lower.contains("radeon") || lower.contains("ati technologies")) {
            return "AMD";
        }
        if (lower.contains("intel")) {
            return "Intel";
        }
        if (lower.contains("apple")) {
            return "Apple";
        }
        if (lower.contains("mesa") || lower.contains("llvmpipe")) {
            return "Mesa";
        }
        return "other";
    }

    /** Every loaded mod as {id, version}, sorted by id. */
    static List<String[]> mods() {
        List<String[]> out = new ArrayList<>();
        for (ModInfo c : Platform.mods()) {
            out.add(new String[]{c.id(), c.version()});
        }
        // Ids are sorted with String.compareTo, so the order is case-sensitive.
        out.sort((a, b) -> a[0].compareTo(b[0]));
        return out;
    }

    /**
     * Iris's shader pack name while a pack is in use, else null. Reflective,
     * so a missing or mismatched API reads as none.
     */
    static String shaderPack() {
        // Returns before any reflection when Iris isn't loaded.
        if (!Platform.isModLoaded("iris")) {
            return null;
        }
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object iris = api.getMethod("getInstance").invoke(null);
            // The returned Boolean is unboxed; a null or non-Boolean result throws and is caught
            // as "no pack".
            if (!(boolean) api.getMethod("isShaderPackInUse").invoke(iris)) {
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
        // The current pack name first, then the configured one.
        return packName(irisCall("getCurrentPackName"), irisConfigPackName());
    }

    /** The first of the given name-shaped values that has a name, else a phrase that still tells the truth. */
    static String packName(Object current, Object configured) {
        // An empty Optional counts as no name, and so does a value whose toString is blank.
        for (Object name : new Object[] {current, configured}) {
            if (name instanceof Optional<?> o) {
                name = o.orElse(null);
            }
            if (name != null && !name.toString().isBlank()) {
                return name.toString();
            }
        }
        // Reached when a pack is in use but neither source yields a name.
        return "in use (name unknown)";
    }

    /**
     * Calls a static no-argument method on the Iris class; any failure, including a missing class,
     * gives null.
     */
    private static Object irisCall(String method) {
        try {
            return Class.forName("net.irisshaders.iris.Iris").getMethod(method).invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object irisConfigPackName() {
        try {
            Object config = irisCall("getIrisConfig");
            return config == null ? null : config.getClass().getMethod("getShaderPackName").invoke(config);
        } catch (Throwable t) {
            return null;
        }
    }

    static LogScrubber.Context context(Minecraft mc) {
        String player = null, uuid = null;
        try {
            // Both reads share one try, so if the name can't be read, the profile id is skipped
            // too.
            player = mc.getUser().getName();
            uuid = mc.getUser().getProfileId().toString();
        } catch (Throwable ignored) {
        }

        List<String> worlds = new ArrayList<>();
        // Every subfolder of the game's saves directory counts as a world name.
        Path saves = Platform.gameDir().resolve("saves");
        if (Files.isDirectory(saves)) {
            try (Stream<Path> dirs = Files.list(saves)) {
                dirs.filter(Files::isDirectory).map(p -> p.getFileName().toString()).forEach(worlds::add);
            } catch (IOException ignored) {
            }
        }

        List<String> servers = new ArrayList<>();
        try {
            ServerData current = mc.getCurrentServer();
            if (current != null) {
                servers.add(current.ip);
                servers.add(current.name);
            }
            // Reads the saved multiplayer list; any failure keeps the servers already collected.
            ServerList list = new ServerList(mc);
            list.load();
            for (int i = 0; i < list.size(); i++) {
                servers.add(list.get(i).ip);
                servers.add(list.get(i).name);
            }
        } catch (Throwable ignored) {
        }
        // Null and blank entries are removed, so the context never holds an empty server string.
        servers.removeIf(s -> s == null || s.isBlank());
        // Longest first
        servers.sort((a, b) -> b.length() - a.length());
        worlds.sort((a, b) -> b.length() - a.length());

        return new LogScrubber.Context(player, uuid, System.getProperty("user.home"), worlds, servers);
    }

    /** A one-line summary: GPU, else CPU, else OS, with the RAM when known. */
    static String summary(Map<String, Object> m) {
        // Falls back from gpu to cpu to os; when none is a String, the result is the text "null".
        String gpu = m.get("gpu") instanceof String s ? s : m.get("cpu") instanceof String c ? c : String.valueOf(m.get("os"));
        Object ram = m.get("ramMb");
        // MiB are rounded to whole GB; for example, 15871 MiB is 15.5 and gives "16 GB".
        return ram instanceof Number n ? gpu + " \u00b7 " + Math.round(n.doubleValue() / 1024) + " GB" : gpu;
    }

    static String text(Map<String, Object> m) {
        StringBuilder b = new StringBuilder();
        // One "key: value" line per entry; stripTrailing then removes the final newline.
        m.forEach((k, v) -> b.append(k).append(": ").append(v).append('\n'));
        return b.toString().stripTrailing();
    }

    static String modsText(List<String[]> mods, String shaderPack) {
        StringBuilder b = new StringBuilder();
        for (String[] mod : mods) {
            // One "id version" line per mod, in the order given.
            b.append(mod[0]).append(' ').append(mod[1]).append('\n');
        }
        if (shaderPack != null) {
            // A blank line sets it apart from the mod list.
            b.append("\nshader pack: ").append(shaderPack).append('\n');
        }
        return b.toString().stripTrailing();
    }
}
