// Stand-in for FML's list of mod files: every META-INF/neoforge.mods.toml on the class path (its [[mods]] and
// [modproperties.<id>] tables), plus the game ("minecraft", version -Dhost.minecraft, default 26.2) and the loader.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.neoforged.fml.jarcontents.JarContents;
import net.neoforged.neoforgespi.language.IConfigurable;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;
import net.neoforged.neoforgespi.locating.IModFile;

public final class LoadingModList {
    private final List<IModFileInfo> files = new ArrayList<>();
    private final List<IModInfo> mods = new ArrayList<>();

    public List<IModInfo> getMods() {
        return mods;
    }

    public List<IModFileInfo> getModFiles() {
        return files;
    }

    static LoadingModList scan(ClassLoader loader) {
        LoadingModList list = new LoadingModList();
        String mc = System.getProperty("host.minecraft", "26.2");
        list.add(new FileInfo(null, "[[mods]]\nmodId=\"minecraft\"\ndisplayName=\"Minecraft\"\nversion=\"" + mc + "\"\n"));
        list.add(new FileInfo(null, "[[mods]]\nmodId=\"neoforge\"\ndisplayName=\"NeoForge\"\nversion=\"" + mc + ".0\"\n"));
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                String toml;
                try (InputStream in = url.openStream()) {
                    toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Path root = "jar".equals(url.getProtocol())
                    ? Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI())
                    : Path.of(url.toURI()).getParent().getParent();
                FileInfo file = new FileInfo(root, toml);
                // The same mod file reached twice on the class path (its classes folder and its jar) is listed once.
                if (file.mods.stream().noneMatch(n -> list.mods.stream().anyMatch(o -> o.getModId().equals(n.getModId())))) list.add(file);
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("mod descriptors cannot be read", e);
        }
        return list;
    }

    private void add(FileInfo f) {
        files.add(f);
        mods.addAll(f.mods);
    }

    /** A table of key = value lines. */
    record Table(Map<String, Object> values) implements IConfigurable {
        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<T> getConfigElement(String... key) {
            return Optional.ofNullable((T) values.get(String.join(".", key)));
        }
    }

    static final class FileInfo implements IModFileInfo, IModFile {
        final Path root;
        final Table config = new Table(new LinkedHashMap<>());
        final List<IModInfo> mods = new ArrayList<>();
        private ModFileScanData scan;

        FileInfo(Path root, String toml) {
            this.root = root;
            Map<String, Map<String, Object>> props = new LinkedHashMap<>();
            Map<String, Object> table = config.values();
            for (String raw : toml.split("\n")) {
                String line = raw.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.equals("[[mods]]")) {
                    table = new LinkedHashMap<>();
                    mods.add(new ModInfo(this, new Table(table), props));
                } else if (line.startsWith("[modproperties.")) {
                    table = props.computeIfAbsent(line.substring(15, line.indexOf(']')), k -> new LinkedHashMap<>());
                } else if (line.startsWith("[")) {
                    // Any other table header, such as a dependencies table, starts a map that is
                    // thrown away, so its entries are never read, unlike the loader, which reads
                    // them.
                    table = new LinkedHashMap<>();
                } else if (line.contains("=")) {
                    int eq = line.indexOf('=');
                    String v = line.substring(eq + 1).strip();
                    // Only one-line double-quoted values lose their quotes, and escapes inside
                    // them are not decoded; numbers, booleans and arrays stay as raw text strings,
                    // unlike a real TOML reader, which gives them typed values.
                    Object value = v.startsWith("\"") && v.lastIndexOf('"') > 0 ? v.substring(1, v.lastIndexOf('"')) : v;
                    table.put(line.substring(0, eq).strip().replace("\"", ""), value);
                }
            }
        }

        @Override public List<IModInfo> getMods() { return mods; }

        @Override public IConfigurable getConfig() { return config; }

        @Override public IModFile getFile() { return this; }

        @Override public Path getFilePath() { return root; }

        @Override public JarContents getContents() { return new JarContents(root); }

        @Override
        public synchronized ModFileScanData getScanResult() {
            if (scan == null) scan = root == null ? new ModFileScanData() : ModFileScanData.scan(getContents(), this);
            return scan;
        }
    }

    record ModInfo(FileInfo file, Table table, Map<String, Map<String, Object>> props) implements IModInfo {
        @Override public String getModId() { return (String) table.values().get("modId"); }

        @Override public String getDisplayName() { return (String) table.values().getOrDefault("displayName", getModId()); }

        @Override public Object getVersion() { return table.values().getOrDefault("version", "0.0.0"); }

        @Override public Map<String, Object> getModProperties() { return props.getOrDefault(getModId(), Map.of()); }

        @Override public Optional<String> getLogoFile() { return Optional.ofNullable((String) table.values().get("logoFile")); }

        @Override public IConfigurable getConfig() { return table; }

        @Override public IModFileInfo getOwningFile() { return file; }
    }
}
