/*
 * Measures and draws the block area that a held trap, plate or special pickaxe affects. tick()
 * spots when such an item is used or swung and calls start(), which opens a short recording window
 * with an anchor and facing. The static blockChanged() hook then collects matching block positions
 * into changed, and finish() turns them into a facing-relative Box stored in sizes under a
 * per-item key. emit() looks that Box up (or builds one from the manual sliders) and maps it back
 * to world space with world(). saveExtra and loadExtra keep sizes across sessions as six-integer
 * arrays.
 */
package com.velratro.module;

import com.velratro.config.BlConfig;
import com.velratro.config.Draft;
import com.velratro.gui.Toasts;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_9334;

public final class ItemHelper extends Module {
    /**
     * Set by the constructor so the static blockChanged hook can reach the live module; the last
     * instance constructed wins.
     */
    public static ItemHelper INSTANCE;

    public final Setting.Bool traps = new Setting.Bool("traps", "Трапки", true);
    public final Setting.Bool plates = new Setting.Bool("plates", "Пласты", true);
    public final Setting.Bool tools = new Setting.Bool("tools", "Кирки: бульдозер, мега бур и другие", true);
    public final Setting.Bool learn = new Setting.Bool("learn", "Замерять размеры самому", true);
    public final Setting.Bool manual = new Setting.Bool("manual", "Задать размер вручную", false);
    public final Setting.Slider width = new Setting.Slider("width", "Ширина, блоков", 1, 21, 1, 3);
    public final Setting.Slider height = new Setting.Slider("height", "Высота, блоков", 1, 21, 1, 3);
    public final Setting.Slider depth = new Setting.Slider("depth", "Глубина, блоков", 1, 21, 1, 3);
    public final Setting.Bool fill = new Setting.Bool("fill", "Заливка области", true);
    public final Setting.Mode color = new Setting.Mode("color", "Цвет", 6, Palette.NAMES);
    public final Setting.Slider line = new Setting.Slider("line", "Толщина линий", 1, 5, .5, 2);
    public final Setting.Bool hint = new Setting.Bool("hint", "Сообщать о новом замере", true);
    public final Setting.Action forget = new Setting.Action("forget", "Забыть все замеры", "Сбросить");

    /**
     * Learned boxes keyed by key(); LinkedHashMap keeps insertion order, so saveExtra writes
     * entries in the order they were first learned.
     */
    private final Map<String, Box> sizes = new LinkedHashMap<>();
    /**
     * Non-null only while a recording window is open; it holds the key the finished measurement
     * will be stored under.
     */
    private String recording;
    private Kind recordingKind;
    private class_2338 anchor;
    private class_2350 facing = class_2350.field_11043;
    private long recordUntil;
    private final List<class_2338> changed = new ArrayList<>();
    private boolean useWas, attackWas;

    public ItemHelper() {
        super("itemhelper", "Item Helper",
                "Показывает, какую область займёт трапка или пласт и что сломает особая кирка",
                "cube");
        INSTANCE = this;
        keybind.key = -1;
        // The array order is the order the settings are added to the module.
        for (var setting : new Setting[]{traps, plates, tools, learn, hint, manual, width, height, depth, fill, color, line, forget}) {
            settings.add(setting);
        }
        width.showIf(() -> Draft.bool(manual));
        height.showIf(() -> Draft.bool(manual));
        depth.showIf(() -> Draft.bool(manual));
        hint.showIf(() -> Draft.bool(learn));
        // Clears the learned sizes and saves at once, so the empty map also reaches the stored
        // config.
        forget.run = () -> {
            sizes.clear();
            BlConfig.save();
            Toasts.show("Замеры удалены", Toasts.Kind.SUCCESS);
        };
        finishSettings();
    }

    /**
     * Lowercases with Locale.ROOT and folds ё to е, so name matching ignores case and that letter
     * variant.
     */
    private static String plain(class_1799 stack) {
        return stack.method_7964().getString().toLowerCase(Locale.ROOT).replace('ё', 'е');
    }

    /**
     * The checks run in order, so a name matching several keywords gets the first enabled kind. In
     * the tool test && binds tighter than ||, so it is "бульдозер", or "бур", or both "молот" and
     * "кирк". "пласт" is rejected when it is part of "пластин".
     */
    private Kind kind(class_1799 stack) {
        if (stack.method_7960()) return null;
        String name = plain(stack);
        if (traps.value && name.contains("трапк")) return Kind.TRAP;
        if (plates.value && name.contains("пласт") && !name.contains("пластин")) return Kind.PLATE;
        if (tools.value && (name.contains("бульдозер") || name.contains("бур")
                || name.contains("молот") && name.contains("кирк"))) {
            return Kind.TOOL;
        }
        return null;
    }

    /**
     * Two stacks share a learned size only if the name, the field_54199 component and the hash of
     * the field_49637 component all agree. A missing field_49637 adds an empty part.
     */
    private static String key(class_1799 stack) {
        var id = stack.method_58694(class_9334.field_54199);
        var data = stack.method_58694(class_9334.field_49637);
        return plain(stack) + "|" + id + "|" + (data == null ? "" : data.hashCode());
    }

    private static class_2350 horizontal(class_310 mc) {
        return mc.field_1724.method_5735();
    }

    /**
     * Uses the opposite of the hit side when the hit result is a class_3965 of type field_1332,
     * and otherwise the player's horizontal direction.
     */
    private static class_2350 looking(class_310 mc) {
        return mc.field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332
                ? hit.method_17780().method_10153()
                : horizontal(mc);
    }

    @Override
    public void tick() {
        class_310 mc = class_310.method_1551();
        // Leaving the world or turning the module off drops any open recording, so no partial
        // measurement is finished later.
        if (mc.field_1724 == null || mc.field_1687 == null || !isActive()) {
            recording = null;
            changed.clear();
            return;
        }

        class_1799 stack = mc.field_1724.method_6047();
        Kind kind = kind(stack);
        // Key states count only while mc.field_1755 is null.
        boolean useDown = mc.field_1755 == null && mc.field_1690.field_1904.method_1434();
        boolean attackDown = mc.field_1755 == null && mc.field_1690.field_1886.method_1434();
        if (learn.value && recording == null && kind != null) {
            // Traps and plates start only on the press edge, because useWas stops a held key from
            // starting again each tick. Tools start on any tick the attack key is down, but the
            // recording == null check stops a restart while a window is open.
            if (kind != Kind.TOOL && useDown && !useWas) {
                start(stack, kind, mc.field_1724.method_24515(), horizontal(mc));
            }
            if (kind == Kind.TOOL && attackDown && mc.field_1765 instanceof class_3965 hit
                    && hit.method_17783() == class_239.class_240.field_1332) {
                start(stack, kind, hit.method_17777(), looking(mc));
            }
        }
        useWas = useDown;
        attackWas = attackDown;

        // The window closes on the first tick after its deadline, so finish() runs at most one
        // tick late.
        if (recording != null && System.currentTimeMillis() > recordUntil) finish();
    }

    private void start(class_1799 stack, Kind recordingKind, class_2338 pos, class_2350 facing) {
        recording = key(stack);
        this.recordingKind = recordingKind;
        anchor = pos.method_10062();
        this.facing = facing;
        // Tools get 2500 ms to report their removals, and traps and plates get 1500 ms.
        recordUntil = System.currentTimeMillis() + (recordingKind == Kind.TOOL ? 2500 : 1500);
        changed.clear();
    }

    public static void blockChanged(class_2338 pos, boolean placed, boolean removed) {
        ItemHelper helper = INSTANCE;
        // Ignores changes outside a window, and stops collecting once more than 4000 positions are
        // held.
        if (helper == null || helper.recording == null || helper.changed.size() > 4000) return;
        // Tools are measured by the blocks they remove, traps and plates by the blocks they place
        if (helper.recordingKind == Kind.TOOL ? !removed || placed : !placed || removed) {
            return;
        }
        // Skips changes whose method_19455 distance from the anchor is more than 30, so unrelated
        // edits nearby are not counted.
        if (pos.method_19455(helper.anchor) > 30) return;
        helper.changed.add(pos.method_10062());
    }

    private void finish() {
        String key = recording;
        // Clearing recording first means the window is closed even when the measurement below is
        // thrown away.
        recording = null;
        // Too few changes, under 2 for a tool or under 4 otherwise, are taken as noise and
        // dropped.
        int minimum = recordingKind == Kind.TOOL ? 2 : 4;
        if (changed.size() < minimum) {
            changed.clear();
            return;
        }

        int[] min = {99, 99, 99};
        int[] max = {-99, -99, -99};
        for (class_2338 pos : changed) {
            int[] local = local(pos.method_10059(anchor), facing);
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], local[axis]);
                max[axis] = Math.max(max[axis], local[axis]);
            }
        }
        changed.clear();
        for (int axis = 0; axis < 3; axis++) {
            // A span above 24 on any axis discards the whole measurement, with nothing stored or
            // saved.
            if (max[axis] - min[axis] > 24) return;
        }

        Box box = new Box(min[0], min[1], min[2], max[0], max[1], max[2]);
        // put returns the previous box, so an identical re-measurement skips the save and the
        // toast.
        if (box.equals(sizes.put(key, box))) return;
        BlConfig.save();
        if (hint.value) {
            // The toast gives inclusive sizes: a box from -1,0,-1 to 1,2,1 shows 3×3×3.
            Toasts.show("Размер замерен: " + (box.x1 - box.x0 + 1) + "×" + (box.y1 - box.y0 + 1)
                    + "×" + (box.z1 - box.z0 + 1), Toasts.Kind.SUCCESS);
        }
    }

    // World unit vector of the facing-relative axis: 0 = right, 1 = up, 2 = forward
    private static int[] axes(class_2350 facing, int axis) {
        // For a vertical facing the right and up axes are fixed at field_11034 and field_11043.
        // Otherwise right is method_10170 of the facing and up is field_11036.
        class_2350 x = facing.method_10166().method_10178() ? class_2350.field_11034 : facing.method_10170();
        class_2350 y = facing.method_10166().method_10178() ? class_2350.field_11043 : class_2350.field_11036;
        class_2350 direction = axis == 0 ? x : axis == 1 ? y : facing;
        return new int[]{direction.method_10148(), direction.method_10164(), direction.method_10165()};
    }

    /**
     * Each output is the dot product of the offset with one facing-relative axis, giving its
     * right, up and forward coordinates.
     */
    private static int[] local(class_2338 offset, class_2350 facing) {
        int[] out = new int[3];
        for (int axis = 0; axis < 3; axis++) {
            int[] step = axes(facing, axis);
            out[axis] = offset.method_10263() * step[0] + offset.method_10264() * step[1]
                    + offset.method_10260() * step[2];
        }
        return out;
    }

    /**
     * Maps the two opposite corners into world space and takes per-axis min and max, since a
     * rotation can flip which corner is smaller. Adding 1 to max makes the box cover whole blocks:
     * for an anchor at 0 and local x from -1 to 1 along a negated axis, the corners map to 1 and
     * -1, giving 2 to 2, which is three blocks.
     */
    private static class_238 world(Box box, class_2338 anchor, class_2350 facing) {
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int[] local : new int[][]{{box.x0, box.y0, box.z0}, {box.x1, box.y1, box.z1}}) {
            double[] offset = {anchor.method_10263(), anchor.method_10264(), anchor.method_10260()};
            for (int axis = 0; axis < 3; axis++) {
                int[] step = axes(facing, axis);
                for (int component = 0; component < 3; component++) {
                    offset[component] += local[axis] * step[component];
                }
            }
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], offset[axis]);
                max[axis] = Math.max(max[axis], offset[axis] + 1);
            }
        }
        return new class_238(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    private Box size(class_1799 stack, Kind kind) {
        if (manual.value) {
            int w = (int) width.value, h = (int) height.value, d = (int) depth.value;
            // Width and height are centred with integer division, so width 3 gives -1..1 and width
            // 4 gives -1..2, with the extra block on the positive side. A tool box reaches forward
            // from the hit block by depth, while a trap or plate box grows upward from the
            // player's feet and is centred in depth.
            return kind == Kind.TOOL
                    ? new Box(-(w - 1) / 2, -(h - 1) / 2, 0, w / 2, h / 2, d - 1)
                    : new Box(-(w - 1) / 2, 0, -(d - 1) / 2, w / 2, h - 1, d / 2);
        }
        return sizes.get(key(stack));
    }

    void emit(class_310 mc) {
        if (mc.field_1724 == null) return;
        class_1799 stack = mc.field_1724.method_6047();
        Kind kind = kind(stack);
        if (kind == null) return;
        Box box = size(stack, kind);
        if (box == null) return;

        class_2338 anchor;
        class_2350 facing;
        if (kind == Kind.TOOL) {
            // A tool is drawn only while the hit result is a field_1332 class_3965, because its
            // anchor is the hit block.
            if (!(mc.field_1765 instanceof class_3965 hit) || hit.method_17783() != class_239.class_240.field_1332) {
                return;
            }
            anchor = hit.method_17777();
            facing = looking(mc);
        } else {
            anchor = mc.field_1724.method_24515();
            facing = horizontal(mc);
        }

        class_238 area = world(box, anchor, facing).method_1014(0.003);
        // The colour phase moves with nanoTime in four-second units, so the palette colour changes
        // over time.
        int rgb = Palette.color(color.index, System.nanoTime() / 4.0e9, 255);
        float width = (float) line.value;
        Shapes.hitbox(Shapes.WORLD, 0, area, face -> rgb, width, 0.0);
        if (fill.value) Shapes.blockFill(Shapes.WORLD, 0, area, face -> rgb, 40, 0.0);
    }

    @Override
    public void resetData() {
        // Clears learned sizes without saving.
        sizes.clear();
    }

    @Override
    public JsonObject saveExtra() {
        JsonObject out = new JsonObject();
        sizes.forEach((key, box) -> {
            JsonArray values = new JsonArray();
            for (int value : new int[]{box.x0, box.y0, box.z0, box.x1, box.y1, box.z1}) {
                values.add(value);
            }
            out.add(key, values);
        });
        return out;
    }

    @Override
    public void loadExtra(JsonObject extra) {
        sizes.clear();
        for (var entry : extra.entrySet()) {
            // Entries that are not six-element arrays are skipped, so one bad entry does not block
            // loading the rest.
            if (!entry.getValue().isJsonArray() || entry.getValue().getAsJsonArray().size() != 6) continue;
            JsonArray values = entry.getValue().getAsJsonArray();
            sizes.put(entry.getKey(), new Box(
                    values.get(0).getAsInt(), values.get(1).getAsInt(), values.get(2).getAsInt(),
                    values.get(3).getAsInt(), values.get(4).getAsInt(), values.get(5).getAsInt()));
        }
    }

    private enum Kind {TRAP, PLATE, TOOL}

    private record Box(int x0, int y0, int z0, int x1, int y1, int z1) {
    }
}
