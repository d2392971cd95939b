package com.brivezo.schematic.compare;

import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.compat.Nbt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Banner layer designs. The design lives in the cell's block-entity NBT rather than its block id,
 * so it is written into a row id: a plain {@code minecraft:white_banner} stays an ordinary row,
 * and a decorated one becomes a <em>design row</em> such as
 * {@code minecraft:white_banner#cross@white+stripe_bottom@yellow}, made of the banner item and
 * its layers.
 */
public final class BannerDesigns {

    private BannerDesigns() {
    }

    /** One layer: the pattern id and the dye colour it is worn in. */
    public record Layer(String pattern, String color) {
    }

    private static final String MC = "minecraft:";

    /** The 16 dye colours in index order; legacy banners store the colour as an index. */
    private static final String[] DYES = {"white", "orange", "magenta", "light_blue", "yellow",
            "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green",
            "red", "black"};

    /** Legacy short pattern codes to their full pattern ids. */
    private static final java.util.Map<String, String> LEGACY = new java.util.HashMap<>();

    /** Pattern id to the banner-pattern item it needs. */
    private static final java.util.Map<String, String> PATTERN_ITEMS = new java.util.HashMap<>();

    static {
        // Codes missing from this table read back as null in layers(), so legacy layers that use
        // them are dropped.
        for (String[] pair : new String[][]{{"b", "base"}, {"bl", "square_bottom_left"},
            {"br", "square_bottom_right"}, {"tl", "square_top_left"},
            {"tr", "square_top_right"}, {"bs", "stripe_bottom"}, {"ts", "stripe_top"},
            {"ls", "stripe_left"}, {"rs", "stripe_right"}, {"cs", "stripe_center"},
            {"ms", "stripe_middle"}, {"drs", "stripe_downright"}, {"dls", "stripe_downleft"},
            {"ss", "small_stripes"}, {"cr", "cross"}, {"sc", "straight_cross"},
            {"bt", "triangle_bottom"}, {"tt", "triangle_top"}, {"bts", "triangles_bottom"},
            {"tts", "triangles_top"}, {"ld", "diagonal_left"}, {"rd", "diagonal_up_right"},
            {"lud", "diagonal_up_left"}, {"rud", "diagonal_right"}, {"mc", "circle"},
            {"mr", "rhombus"}, {"vh", "half_vertical"}, {"hh", "half_horizontal"},
            {"vhr", "half_vertical_right"}, {"hhb", "half_horizontal_bottom"},
            {"bo", "border"}, {"cbo", "curly_border"}, {"gra", "gradient"},
            {"gru", "gradient_up"}, {"bri", "bricks"}, {"glb", "globe"},
            {"cre", "creeper"}, {"sku", "skull"}, {"flo", "flower"},
            {"moj", "mojang"}, {"pig", "piglin"}}) {
            LEGACY.put(pair[0], MC + pair[1]);
        }

        // Patterns applied through a banner-pattern item; the second name is the item's stem.
        for (String[] p : new String[][]{{"creeper", "creeper"}, {"skull", "skull"},
                {"flower", "flower"}, {"mojang", "mojang"}, {"globe", "globe"},
                {"piglin", "piglin"}, {"flow", "flow"}, {"guster", "guster"},
                {"bricks", "field_masoned"}, {"curly_border", "bordure_indented"}}) {
            PATTERN_ITEMS.put(MC + p[0], MC + p[1] + "_banner_pattern");
        }
    }

    public static boolean isBanner(String blockId) {
        return blockId.endsWith("_banner");
    }

    /** {@code minecraft:white_banner#cross@white+stripe_bottom@yellow} — a banner id with a layer set appended. */
    public static boolean isDesign(String id) {
        // at > 0 requires text before the '#', so an id that starts with '#' is never a design.
        int at = id.indexOf('#');
        return at > 0 && isBanner(id.substring(0, at));
    }

    /** The plain banner beneath a design id (the id itself, for a plain banner). */
    public static String base(String id) {
        int at = id.indexOf('#');
        return at > 0 ? id.substring(0, at) : id;
    }

    // ── reading ─────────────────────────────────────────────────────────────────────────────

    /**
     * The layers a banner block-entity's NBT wears, bottom first. Handles both the modern keys
     * ({@code patterns: [{color, pattern}]}, ids short or namespaced) and the legacy ones
     * ({@code Patterns: [{Color: int, Pattern: code}]}); the legacy ones are read when no
     * modern list is present.
     */
    public static List<Layer> layers(CompoundTag nbt) {
        if (nbt == null) return List.of();
        // Optional.isEmpty means the key is absent, so an empty modern list still counts as modern
        // and legacy keys are read only when no patterns list exists.
        boolean legacy = Nbt.getList(nbt, "patterns").isEmpty();
        ListTag list = Nbt.getList(nbt, legacy ? "Patterns" : "patterns").orElse(null);
        return list == null ? List.of() : layers(list, legacy);
    }

    public static List<Layer> layers(ListTag list, boolean legacy) {
        List<Layer> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag layer = Nbt.getCompound(list, i).orElse(null);
            if (layer == null) continue;

            // A legacy colour index outside 0..15 gives null, and the layer is then skipped.
            String color = legacy
                    ? Nbt.getInt(layer, "Color")
                            .filter(c -> c >= 0 && c < DYES.length).map(c -> DYES[c]).orElse(null)
                    : Nbt.getString(layer, "color").orElse(null);

            String pattern = Nbt.getString(layer, legacy ? "Pattern" : "pattern").orElse("");
            // Unknown legacy codes and empty modern ids become null. Bare modern ids gain the
            // minecraft: namespace, so "cross" and "minecraft:cross" match.
            pattern = legacy ? LEGACY.get(pattern)
                    : pattern.contains(":") ? pattern
                    : pattern.isEmpty() ? null : MC + pattern;

            // A bad layer is skipped rather than failing the banner, so the remaining layers keep
            // their order.
            if (color == null || color.isEmpty() || pattern == null) continue;
            out.add(new Layer(pattern, color));
        }
        return out;
    }

    // ── writing the id ──────────────────────────────────────────────────────────────────────

    /**
     * The row id for a banner: the plain item when it wears no layers, the design id when it
     * does. Pattern ids are written without the {@code minecraft:} namespace.
     */
    public static String rowId(String bannerItem, List<Layer> layers) {
        // No layers gives the plain item, so an undecorated banner shares the ordinary row.
        if (layers.isEmpty()) return bannerItem;
        StringBuilder id = new StringBuilder(bannerItem).append('#');
        for (int i = 0; i < layers.size(); i++) {
            if (i > 0) id.append('+');
            Layer layer = layers.get(i);
            // Only the minecraft: namespace is stripped. For example, white_banner with
            // cross/white and stripe_bottom/yellow gives
            // minecraft:white_banner#cross@white+stripe_bottom@yellow. Other namespaces keep their
            // colon, which layersOf relies on to leave them alone.
            id.append(layer.pattern().startsWith(MC)
                            ? layer.pattern().substring(MC.length()) : layer.pattern())
                    .append('@').append(layer.color());
        }
        return id.toString();
    }

    /** Layers read back out of a design id — the inverse of {@link #rowId}. */
    public static List<Layer> layersOf(String id) {
        if (!isDesign(id)) return List.of();
        List<Layer> out = new ArrayList<>();
        // The colour is taken after the last '@'. Parts with no '@', or with nothing before it,
        // are dropped.
        for (String part : id.substring(id.indexOf('#') + 1).split("\\+")) {
            int at = part.lastIndexOf('@');
            if (at <= 0) continue;
            String pattern = part.substring(0, at);
            out.add(new Layer(pattern.contains(":") ? pattern : MC + pattern,
                    part.substring(at + 1)));
        }
        return out;
    }

    /** The modern {@code patterns} list tag for the given layers. */
    public static ListTag toTag(List<Layer> layers) {
        ListTag list = new ListTag();
        for (Layer layer : layers) {
            CompoundTag tag = new CompoundTag();
            tag.putString("pattern", layer.pattern());
            tag.putString("color", layer.color());
            list.add(tag);
        }
        return list;
    }

    /** The dyes a design's layers consume: one dye item per layer, counted by colour. */
    public static java.util.Map<String, Integer> dyes(String designId) {
        java.util.Map<String, Integer> out = new java.util.LinkedHashMap<>();
        for (Layer layer : layersOf(designId)) {
            // Each layer costs one dye. Two white layers give minecraft:white_dye=2. Keys follow
            // the order colours first appear.
            out.merge(MC + layer.color() + "_dye", 1, Integer::sum);
        }
        return out;
    }

    /** The banner-pattern items a set of layers needs, for the patterns that require one. */
    public static Set<String> patternItems(List<Layer> layers) {
        Set<String> items = new LinkedHashSet<>();
        for (Layer layer : layers) {
            String item = PATTERN_ITEMS.get(layer.pattern());
            if (item != null) items.add(item);
        }
        return items;
    }

    // ── the layout: where every decorated banner sits, and the row it demands ───────────────

    /** Cell (long, packed x,y,z) → the design row it demands — decorated banners only. */
    public static Map<Long, String> of(Schematic schematic) {
        Map<Long, String> out = new HashMap<>();
        for (BlockEntityData be : schematic.blockEntities()) {
            BlockStateRef ref = schematic.blocks().get(be.x(), be.y(), be.z());
            if (ref == null || !isBanner(ref.id())) continue;
            List<Layer> layers = layers(be.nbt());
            if (layers.isEmpty()) continue; // a plain banner is an ordinary row
            // The row is keyed by the banner's main item, so a wall banner's design row names the
            // standing banner, e.g. minecraft:white_wall_banner becomes minecraft:white_banner.
            out.put(cell(be.x(), be.y(), be.z()), rowId(CellItems.main(ref.id()), layers));
        }
        return out;
    }

    /** Packs a cell into one long, 21 bits per axis. */
    public static long cell(int x, int y, int z) {
        // Each axis is masked to 21 bits, so only 0..2097151 round-trips. A negative coordinate
        // reads back wrapped: x=-1 packs as 0x1FFFFF and x() returns 2097151.
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
    }

    public static int x(long cell) {
        return (int) (cell >>> 42) & 0x1FFFFF;
    }

    public static int y(long cell) {
        return (int) (cell >>> 21) & 0x1FFFFF;
    }

    public static int z(long cell) {
        return (int) cell & 0x1FFFFF;
    }

    // ── tallies ─────────────────────────────────────────────────────────────────────────────

    /** The row tallies {@link #split} moves counts between, mutated in place. */
    public record Tallies(Map<String, Integer> required, Map<String, Integer> placed,
                          Map<String, Integer> owed, Map<String, Integer> wrongBlock,
                          Map<String, Integer> wrongState) {
    }

    /** One cell's status, for {@link #split}. */
    @FunctionalInterface
    public interface StatusAt {
        CellStatus at(int x, int y, int z);
    }

    /**
     * Moves each decorated banner's count from its plain banner row to its design row. The
     * required tally is moved first; only when that succeeds are the other tallies moved,
     * according to the cell's status. {@code cells} null means every design cell; a null
     * {@code status} (or status result) counts the cell as owed.
     *
     * @return design row → the plain rows it was split from
     */
    public static Map<String, Set<String>> split(Schematic schematic, Map<Long, String> demands,
                                                 LongPredicate cells, StatusAt status,
                                                 Tallies tallies) {
        Map<String, Set<String>> legs = new HashMap<>();
        for (var cell : demands.entrySet()) {
            long p = cell.getKey();
            if (cells != null && !cells.test(p)) continue;

            int bx = BannerDesigns.x(p), by = BannerDesigns.y(p), bz = BannerDesigns.z(p);
            BlockStateRef ref = schematic.blocks().get(bx, by, bz);
            // The cell is checked again against the schematic, so demands for cells that are no
            // longer banners are ignored.
            if (ref == null || !BannerDesigns.isBanner(ref.id())) continue;

            String plain = ref.id();
            String design = cell.getValue();
            // When the plain row has no required count left, the cell is skipped entirely: no
            // other tally moves and no leg is recorded.
            if (!move(tallies.required(), plain, design)) continue;
            legs.computeIfAbsent(design, d -> new HashSet<>()).add(plain);

            CellStatus st = status == null ? null : status.at(bx, by, bz);
            if (st == null) {
                move(tallies.owed(), plain, design);
                continue;
            }
            switch (st) {
                case CORRECT -> move(tallies.placed(), plain, design);
                case MISSING -> move(tallies.owed(), plain, design);
                // A wrong block is still owed, so it moves in both tallies.
                case WRONG_BLOCK -> {
                    move(tallies.owed(), plain, design);
                    move(tallies.wrongBlock(), plain, design);
                }
                // A wrong state moves only the wrong-state tally, not owed or placed.
                case WRONG_STATE -> move(tallies.wrongState(), plain, design);
                default -> { }
            }
        }
        return legs;
    }

    /** Moves one count from {@code from} to {@code to}; {@code false} when {@code from} has none. */
    private static boolean move(Map<String, Integer> tally, String from, String to) {
        Integer have = tally.get(from);
        // An absent, zero or negative count is left untouched and reported as a failed move.
        if (have == null || have <= 0) return false;
        // The entry is removed at 1 so tallies never hold zero counts.
        if (have == 1) tally.remove(from);
        else tally.put(from, have - 1);
        tally.merge(to, 1, Integer::sum);
        return true;
    }
}
