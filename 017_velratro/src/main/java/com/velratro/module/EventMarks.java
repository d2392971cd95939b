/*
 * Scans incoming chat text for event announcements, extracts their coordinates and an optional
 * countdown, and keeps at most one marker per event type, which it draws as line shapes with
 * optional labels in the world. onMessage feeds parse, which picks a type by keyword, pulls out
 * coordinates, drops repeats within three seconds and replaces any earlier mark of that type. tick
 * expires old marks, emit draws the current ones, and activeEvents returns a sorted snapshot for
 * other code. The static INSTANCE, set by the constructor, is the shared state every static entry
 * point reads, so they do nothing until a module exists.
 */
package com.velratro.module;

import com.velratro.gui.Toasts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_12178;
import net.minecraft.class_12180;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Reads FunTime event announcements from the server chat and renders markers at the announced coordinates.
 */
public final class EventMarks extends Module {
    public static EventMarks INSTANCE;
    /**
     * NAMES, TOKENS and the auto, style and color arrays are all indexed by the same type number,
     * so their order and length must stay aligned.
     */
    public static final String[] NAMES = {"Метеоритный дождь", "Вулкан", "Маяк-убийца",
            "Сундук смерти", "Адская резня", "AIR-DROP", "Алтарь Нежити",
            "Призывной мистик", "Загадочный маяк"};
    /**
     * Tokens are lowercase and spelled with е instead of ё because parse normalises the text that
     * way before matching with contains.
     */
    private static final String[][] TOKENS = {
            {"метеоритн", "meteor"}, {"вулкан", "volcano"}, {"маяк-убийц", "маяк убийц", "killer beacon"},
            {"сундук смерти", "death chest"}, {"адская резня", "hell massacre"},
            {"air-drop", "airdrop", "аирдроп", "аир-дроп"}, {"алтарь нежити", "altar"},
            {"мистический сундук", "призывной мистик", "summoned mystic"},
            {"загадочный маяк", "таинственный маяк", "mysterious beacon"}};
    /**
     * Matches three numbers separated by commas, semicolons or spaces, each with an optional x, y
     * or z label, such as "[120, 64, -340]"; the middle value is limited to four digits.
     */
    private static final Pattern XYZ = Pattern.compile("(?i)(?:x\\s*[:=]?\\s*)?(-?\\d{1,7})\\s*[,; ]+\\s*(?:y\\s*[:=]?\\s*)?(-?\\d{1,4})\\s*[,; ]+\\s*(?:z\\s*[:=]?\\s*)?(-?\\d{1,7})");
    /**
     * Needs explicit "x:" or "x=" and "z:" or "z=" labels with at most 30 characters between the x
     * value and the z label; y is looked up separately with Y.
     */
    private static final Pattern XZ = Pattern.compile("(?i)x\\s*[:=]\\s*(-?\\d{1,7}).{0,30}?z\\s*[:=]\\s*(-?\\d{1,7})");
    private static final Pattern Y = Pattern.compile("(?i)y\\s*[:=]\\s*(-?\\d{1,4})");
    // Countdown in the form "[h:]mm:ss" after a "through"/"until activation" phrase
    private static final Pattern CLOCK = Pattern.compile("(?i)(?:через|до\\s+(?:активации|начала|старта))[^0-9]{0,30}(?:(\\d{1,2}):)?(\\d{1,2}):(\\d{2})");
    /**
     * Used only when CLOCK does not match; each pattern takes its first match anywhere in the
     * text.
     */
    private static final Pattern HOURS = Pattern.compile("(?i)(\\d{1,3})\\s*(?:час(?:а|ов)?|h)");
    private static final Pattern MINUTES = Pattern.compile("(?i)(\\d{1,3})\\s*(?:мин(?:ут(?:а|ы)?)?|m)");
    private static final Pattern SECONDS = Pattern.compile("(?i)(\\d{1,3})\\s*(?:сек(?:унд(?:а|ы)?)?|s)");

    public final Setting.Slider lifetime = new Setting.Slider("lifetime", "Время метки, минут", 1, 60, 1, 15);
    public final Setting.Slider maxDistance = new Setting.Slider("maxDistance", "Дальность показа, блоков", 100, 10000, 100, 5000);
    public final Setting.Bool labels = new Setting.Bool("labels", "Название и расстояние над меткой", true);
    public final Setting.Bool throughWalls = new Setting.Bool("throughWalls", "Показывать сквозь блоки", true);
    /**
     * Filled in the constructor, one entry per NAMES index.
     */
    public final Setting.Bool[] auto = new Setting.Bool[NAMES.length];
    public final Setting.Mode[] style = new Setting.Mode[NAMES.length];
    public final Setting.Mode[] color = new Setting.Mode[NAMES.length];

    private final List<Mark> marks = new ArrayList<>();
    private String lastKey = "";
    /**
     * Together with lastKey, suppresses the same announcement repeated within three seconds.
     */
    private long lastMessage;

    public EventMarks() {
        super("eventmarks", "Метки к ивентам", "Автоматически отмечает ивенты FunTime по координатам из серверного чата", "tag");
        INSTANCE = this;
        keybind.key = -1;
        settings.add(lifetime); settings.add(maxDistance);
        settings.add(labels); settings.add(throughWalls);
        for (int i = 0; i < NAMES.length; i++) {
            settings.add(new Setting.Section(NAMES[i].toUpperCase(Locale.ROOT)));
            // Setting keys embed the index, so reordering NAMES would attach saved values to
            // different events.
            auto[i] = new Setting.Bool("event" + i + "Auto", "Автоматически ставить метку", true);
            // The first five types default to style index 0 ("Луч") and the rest to 1; color
            // defaults to 1 + i % 7, so i = 6 gets index 7 ("Радуга") and i = 7 wraps back to 1.
            style[i] = new Setting.Mode("event" + i + "Style", "Вид метки", i < 5 ? 0 : 1, "Луч", "Алмаз", "Кольца", "Столб");
            color[i] = new Setting.Mode("event" + i + "Color", "Цвет метки", 1 + (i % 7), "Белый", "Красный", "Зелёный", "Синий", "Жёлтый", "Фиолетовый", "Голубой", "Радуга");
            settings.add(auto[i]); settings.add(style[i]); settings.add(color[i]);
        }
        finishSettings();
    }

    /**
     * Routes to the last constructed instance; messages arriving before construction are ignored.
     */
    public static void onMessage(class_2561 text) { if (INSTANCE != null) INSTANCE.parse(text.getString()); }

    private void parse(String raw) {
        if (!enabled || raw == null) return;
        String text = raw.toLowerCase(Locale.ROOT).replace('ё', 'е');
        int type = -1;
        // The first type in TOKENS order with any matching token wins, so text naming both a
        // volcano and an airdrop becomes type 1.
        outer:
        for (int t = 0; t < TOKENS.length; t++) for (String token : TOKENS[t]) if (text.contains(token)) { type = t; break outer; }
        if (type < 0 || !auto[type].value) return;
        double x, y, z;
        var named = XZ.matcher(text);
        Matcher coordinates;
        if (named.find()) {
            x = number(named.group(1));
            z = number(named.group(2));
            class_310 client = class_310.method_1551();
            Matcher height = Y.matcher(text);
            // Without a labelled y, the height comes from client.field_1724.method_23318(), or 64
            // when field_1724 is null.
            y = height.find() ? number(height.group(1)) : client.field_1724 == null ? 64 : client.field_1724.method_23318();
        } else {
            coordinates = XYZ.matcher(text);
            // Unlabelled triples are accepted only when the message also mentions coordinates or
            // contains "[", so arbitrary number runs do not create marks.
            if (!coordinates.find() || !text.contains("координат") && !text.contains("coord") && !text.contains("[")) return;
            x = number(coordinates.group(1)); y = number(coordinates.group(2)); z = number(coordinates.group(3));
        }
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        // Coordinates are rounded for the key, so type 5 at x 120.4, z -340.6 gives "5:120:-341".
        String key = type + ":" + Math.round(x) + ":" + Math.round(z);
        long now = System.currentTimeMillis();
        if (key.equals(lastKey) && now - lastMessage < 3000) return;
        lastKey = key; lastMessage = now;
        int finalType = type;
        // Only one mark per type is kept; a new announcement replaces the old position.
        marks.removeIf(mark -> mark.type == finalType);
        marks.add(new Mark(finalType, x, y, z, client.field_1687.method_27983().method_29177().toString(), now, activationTime(text, now)));
        Toasts.show("Ивент: " + NAMES[finalType] + " · X " + Math.round(x) + " Z " + Math.round(z), Toasts.Kind.SUCCESS);
    }

    /**
     * Returns 0 on parse failure; the regex groups passed in are always digit strings.
     */
    private static double number(String value) { try { return Double.parseDouble(value); } catch (Exception ignored) { return 0; } }

    private static long activationTime(String text, long now) {
        Matcher clock = CLOCK.matcher(text);
        if (clock.find()) {
            // "через 1:05:30" gives 3600 + 5 * 60 + 30 = 3930 s; for "через 04:10" the optional
            // hours group stays null, giving 4 * 60 + 10 = 250 s.
            long seconds = (clock.group(1) == null ? 0 : (long) number(clock.group(1))) * 3600
                    + (long) number(clock.group(2)) * 60 + (long) number(clock.group(3));
            return now + seconds * 1000;
        }
        boolean relative = text.contains("через") || text.contains("до актив") || text.contains("до начал")
                || text.contains("до старт") || text.contains("появится через");
        // Without a relative phrase the event counts as active right away.
        if (!relative) return now;
        // "через 5 минут" gives 0 + 5 * 60 + 0 = 300 s; units missing from the text contribute 0.
        long seconds = unit(text, HOURS) * 3600 + unit(text, MINUTES) * 60 + unit(text, SECONDS);
        return now + Math.max(0, seconds) * 1000;
    }

    private static long unit(String text, Pattern pattern) {
        Matcher match = pattern.matcher(text);
        return match.find() ? (long) number(match.group(1)) : 0;
    }

    public static String timeText(long activatesAt) {
        // Holds milliseconds until the division below; for 61500 ms, (61500 + 999) / 1000 = 62 s,
        // shown as "01:02".
        long seconds = Math.max(0, activatesAt - System.currentTimeMillis());
        if (seconds <= 0) return "Активен";
        seconds = (seconds + 999) / 1000;
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "До активации %d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "До активации %02d:%02d", m, s);
    }

    public static List<ActiveEvent> activeEvents() {
        EventMarks marks = INSTANCE;
        class_310 client = class_310.method_1551();
        if (marks == null) return List.of();
        // Does not check enabled; distance is -1 when field_1724 is null or the mark is in another
        // dimension.
        String dimension = client.field_1687 == null ? "" : client.field_1687.method_27983().method_29177().toString();
        class_243 player = client.field_1724 == null ? null : client.field_1724.method_73189();
        List<ActiveEvent> result = new ArrayList<>();
        // Iterates a copy so parse or tick changing marks cannot interfere with the loop.
        for (Mark mark : List.copyOf(marks.marks)) {
            boolean sameDimension = mark.dimension.equals(dimension);
            double distance = player == null || !sameDimension ? -1
                    : player.method_1022(new class_243(mark.x + .5, mark.y, mark.z + .5));
            result.add(new ActiveEvent(NAMES[mark.type], mark.x, mark.y, mark.z, mark.dimension,
                    mark.created, mark.activatesAt, distance, sameDimension));
        }
        // Soonest activation first.
        result.sort((left, right) -> Long.compare(left.activatesAt, right.activatesAt));
        return result;
    }

    @Override public void tick() {
        // A mark lives for lifetime minutes after the later of its creation and activation times;
        // with 15 that is 900000 ms.
        long expired = System.currentTimeMillis() - (long) (lifetime.value * 60_000);
        marks.removeIf(mark -> Math.max(mark.created, mark.activatesAt) < expired);
    }

    public static void emit(class_310 client) {
        EventMarks marks = INSTANCE;
        if (marks == null || !marks.enabled || client.field_1724 == null || client.field_1687 == null) return;
        String dimension = client.field_1687.method_27983().method_29177().toString();
        for (Mark mark : List.copyOf(marks.marks)) {
            if (!mark.dimension.equals(dimension)) continue;
            // The +.5 offsets centre the point on the block column.
            class_243 point = new class_243(mark.x + .5, mark.y + .1, mark.z + .5);
            double distance = client.field_1724.method_73189().method_1022(point);
            if (distance > marks.maxDistance.value) continue;
            int alpha = 220, index = marks.color[mark.type].index;
            // Color index 7 takes a hue that shifts with System.nanoTime(); every other index ORs
            // alpha 220 into the top byte of the Crosshair.COLORS entry.
            int argb = index == 7 ? WorldVisuals.hue(System.nanoTime() / 1_000_000_000f * .1f, alpha) : (alpha << 24 | Crosshair.COLORS[index]);
            marks.draw(point, marks.style[mark.type].index, argb);
            if (marks.labels.value) {
                class_12178 label = class_12180.method_75552(NAMES[mark.type] + " · " + Math.round(distance) + " м · " + timeText(mark.activatesAt), class_2338.method_49638(point), argb, 0, 1.0F);
                if (marks.throughWalls.value) label.method_75533();
            }
        }
    }

    private void draw(class_243 origin, int mode, int argb) {
        BiFunction<class_243, class_243, class_12178> line = (a, b) -> { var submit = class_12180.method_75546(a, b, argb, 3.0F); if (throughWalls.value) submit.method_75533(); return submit; };
        // Modes 0 and 3 both start with a central vertical line, 28 blocks tall for mode 0 and 10
        // for mode 3; the chain below then adds mode-specific lines.
        if (mode == 0 || mode == 3) line.apply(origin, origin.method_1031(0, mode == 0 ? 28 : 10, 0));
        if (mode == 1) {
            var top = origin.method_1031(0, 2.2, 0); var bottom = origin.method_1031(0, -.2, 0);
            // Four points at radius .9 one block up; each links to its neighbour, with (i + 1) & 3
            // wrapping 3 to 0, and to the top and bottom tips, for 12 lines.
            class_243[] ring = {origin.method_1031(.9,1,0), origin.method_1031(0,1,.9), origin.method_1031(-.9,1,0), origin.method_1031(0,1,-.9)};
            for (int i = 0; i < 4; i++) { line.apply(ring[i], ring[(i + 1) & 3]); line.apply(top, ring[i]); line.apply(bottom, ring[i]); }
        } else if (mode == 2) {
            // Two flat circles, each drawn as 28 chords; the loop ends at i = 28, an angle of 2π,
            // which closes the circle at its starting point.
            for (double radius : new double[] {.7, 1.2}) {
                class_243 previous = origin.method_1031(radius, .05, 0);
                for (int i = 1; i <= 28; i++) {
                    double angle = Math.PI * 2 * i / 28;
                    class_243 next = origin.method_1031(Math.cos(angle) * radius, .05, Math.sin(angle) * radius);
                    line.apply(previous, next); previous = next;
                }
            }
        } else if (mode == 3) {
            // Adds four 10-block lines at radius 1, at 0, 90, 180 and 270 degrees around the
            // centre.
            for (int i = 0; i < 4; i++) {
                double angle = Math.PI * i / 2;
                line.apply(origin.method_1031(Math.cos(angle), 0, Math.sin(angle)), origin.method_1031(Math.cos(angle), 10, Math.sin(angle)));
            }
        }
    }

    /**
     * created and activatesAt are millisecond timestamps from System.currentTimeMillis().
     */
    private record Mark(int type, double x, double y, double z, String dimension, long created, long activatesAt) {}

    public record ActiveEvent(String name, double x, double y, double z, String dimension,
                              long created, long activatesAt, double distance, boolean currentDimension) {}
}
