/*
 * Answers the loader questions from NeoForge's loading mod list, which every lookup scans anew by
 * mod id through find. Single-mod lookups, the mod list and the loader version all turn IModInfo
 * into ModInfo through info, while the icon lookup reads a declared file out of the mod's owning
 * jar and yields empty on any failure.
 */
package com.telrario.common.platform.neoforge;

import com.telrario.common.platform.LoaderBridge;
import com.telrario.common.platform.ModInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforgespi.language.IModInfo;

public final class NeoForgeBridge implements LoaderBridge {
    @Override public String loader() { return "neoforge"; }

    @Override public String loaderVersion() {
        // The loader version is the version of the mod listed as "neoforge"; null when no such mod
        // is listed.
        return mod("neoforge").map(ModInfo::version).orElse(null);
    }

    @Override public boolean isNeoForge() { return true; }

    @Override public boolean isModLoaded(String modId) {
        return find(modId) != null;
    }

    @Override public Optional<ModInfo> mod(String modId) {
        return Optional.ofNullable(find(modId)).map(NeoForgeBridge::info);
    }

    @Override public List<ModInfo> mods() {
        List<ModInfo> out = new ArrayList<>();
        for (var m : list().getMods()) out.add(info(m));
        return out;
    }

    @Override public Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    private static LoadingModList list() {
        return FMLLoader.getCurrent().getLoadingModList();
    }

    /**
     * The icon can be declared on the mod or on the file that carries it, as
     * an icon or a logo. Look in each place in turn.
     */
    @Override public Optional<byte[]> modIcon(String modId, int size) {
        var m = find(modId);
        if (m == null) return Optional.empty();

        // Each fallback runs only when the previous one is empty, so the mod's iconFile wins over
        // the owning file's, then the mod's logo, then the file's logoFile.
        Optional<Object> decl = m.getConfig().getConfigElement("iconFile")
                .or(() -> m.getOwningFile().getConfig().getConfigElement("iconFile"))
                .or(() -> m.getLogoFile().map(l -> (Object) l))
                .or(() -> m.getOwningFile().getConfig().getConfigElement("logoFile"));

        // A declaration that is missing, blank or not a string yields empty.
        if (!(decl.orElse(null) instanceof String ref) || ref.isBlank()) return Optional.empty();

        // Only the part after a '#' is the path.
        if (ref.indexOf('#') > 0) ref = ref.substring(ref.indexOf('#') + 1);
        // "modid:path" is an asset, read from assets/modid/path.
        else if (ref.indexOf(':') > 0) ref = "assets/" + ref.replace(':', '/');

        // ref is now a path inside the jar, e.g. "mymod:textures/icon.png" became
        // "assets/mymod/textures/icon.png"; a missing or unreadable entry yields empty rather than
        // an error.
        try {
            return Optional.of(m.getOwningFile().getFile().getContents().readFile(ref));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    private static IModInfo find(String modId) {
        // The first mod with an equal id wins; null when absent, which isModLoaded and mod rely
        // on.
        for (var m : list().getMods()) if (m.getModId().equals(modId)) return m;
        return null;
    }

    private static ModInfo info(IModInfo m) {
        Map<String, String> props = new LinkedHashMap<>();
        // Only string-valued properties are copied; values of any other type are dropped.
        m.getModProperties().forEach((k, v) -> { if (v instanceof String s) props.put(k, s); });
        String origin;
        // A file whose path cannot be read gives an empty origin rather than failing the whole
        // conversion.
        try { origin = String.valueOf(m.getOwningFile().getFile().getFilePath()); }
        catch (RuntimeException e) { origin = ""; }
        return new ModInfo(m.getModId(), m.getDisplayName(), m.getVersion().toString(), origin, props);
    }
}
