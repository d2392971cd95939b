/*
 * Builds a JSON snapshot of the local player's armor, cooldowns, inventory, place and recent emote
 * at most once per 500 ms and keeps it in outgoing for a caller to fetch. On the receiving side,
 * receive copies a packet and queues apply on the client executor. apply rebuilds the whole peers
 * map keyed by lower-cased name, passes the packet to PeerCosmetics, and starts other players'
 * emotes once per sequence. renderWorld projects each nearby, visible peer's head to screen space,
 * and drawBadges draws armor to its left and cooldowns to its right.
 */
package com.velratro.module;

import com.velratro.gui.Gfx;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1304;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_642;
import net.minecraft.class_742;
import net.minecraft.class_7923;

import org.joml.Vector3fc;

/**
 * Обмен данными с другими игроками: броня, кулдауны, инвентарь, место игры и эмоции.
 */
public final class PeerShare {
    /**
     * apply replaces this map as a whole instead of changing it, so readers of the volatile field
     * see one finished map. Keys are lower-cased names, while Peer.name keeps the original case.
     */
    private static volatile Map<String, Peer> peers = Map.of();
    /**
     * Null until collect first builds a snapshot; outgoing() hands it back unchanged.
     */
    private static volatile JsonObject outgoing;
    // Последняя выбранная эмоция и время её выбора.
    private static volatile int emote = -1;
    /**
     * Wall-clock stamp from emote(int). collect sends the emote only within 10 s of it, and
     * receivers use it to drop repeats.
     */
    private static volatile long emoteSeq;
    /**
     * Last sequence started for each sender name, so an emote repeated in later packets starts
     * only once. Only apply reads and writes it.
     */
    private static final Map<String, Long> seenEmotes = new HashMap<>();
    /**
     * Time of the last built snapshot, used by the 500 ms throttle in collect.
     */
    private static long builtAt;

    /**
     * Only peers whose packet carried an inv array have a non-null inventory. The result is a new
     * list sorted by name, ignoring case.
     */
    public static List<Peer> withInventory() {
        List<Peer> out = new ArrayList<>();
        for (Peer p : peers.values()) if (p.inventory != null) out.add(p);
        out.sort(Comparator.comparing(Peer::name, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /**
     * Picking the same emote again still gives a new stamp, which is how receivers tell a fresh
     * pick from a resend of the old one.
     */
    public static void emote(int id) {
        emote = id;
        emoteSeq = System.currentTimeMillis();
    }

    /**
     * percent is the durability left on a piece of armor. until is an absolute millisecond
     * deadline computed when the packet arrives.
     */
    public record Piece(class_1799 stack, int percent) {}
    public record Cool(class_1799 stack, long until) {}

    /**
     * inventory maps the sender's slot index (0..40) to a stack, or is null when that peer shares
     * no inventory. place holds the raw packet value, such as *menu.
     */
    public record Peer(String name, List<Piece> armor, List<Cool> cooldowns,
            Map<Integer, class_1799> inventory, String place) {}

    /**
     * Each section is added only when its share setting's index is above 0, and that index is sent
     * with it as armorFor, cdFor, invFor or placeFor. A call within 500 ms of the last build
     * returns without touching outgoing.
     */
    static void collect(Activity a) {
        class_310 mc = class_310.method_1551();
        long now = System.currentTimeMillis();
        if (now - builtAt < 500) return; // не чаще раза в 0,5 с
        builtAt = now;

        JsonObject o = new JsonObject();
        if (mc.field_1724 != null && a.shareArmor.index > 0) {
            o.addProperty("armorFor", a.shareArmor.index);
            JsonArray arr = new JsonArray();
            for (class_1304 s : ARMOR) {
                class_1799 st = mc.field_1724.method_6118(s);
                // Each armor entry is [item path, durability percent]. Stacks for which
                // method_7960 is true are left out.
                if (!st.method_7960()) arr.add(entry(st, percent(st)));
            }
            o.add("armor", arr);
        }
        if (mc.field_1724 != null && a.shareCd.index > 0) {
            o.addProperty("cdFor", a.shareCd.index);
            JsonArray arr = new JsonArray();
            if (SlotCooldowns.INSTANCE != null) SlotCooldowns.INSTANCE.active()
                    .forEach((item, sec) -> {
                        JsonArray e = new JsonArray();
                        e.add(item);
                        // Rounds to one decimal place: 3.14159 becomes round(31.4159) = 31, which
                        // gives 3.1.
                        e.add(Math.round(sec * 10.0) / 10.0); // остаток — в секундах
                        arr.add(e);
                    });
            o.add("cd", arr);
        }
        if (mc.field_1724 != null && a.shareInv.index > 0) {
            // Полный снимок: основные слоты (0..35), броня (36..39) и офф-хенд (40).
            o.addProperty("invFor", a.shareInv.index);
            JsonArray arr = new JsonArray();
            class_1661 inv = mc.field_1724.method_31548();
            // Slots 36..39 read ARMOR in reverse (i=36 gives ARMOR[3], i=39 gives ARMOR[0]). Slot
            // 40 comes from method_6079, and every other slot comes from the inventory by index.
            for (int i = 0; i <= 40; i++) {
                class_1799 st = i >= 36 && i < 40 ? mc.field_1724.method_6118(ARMOR[39 - i])
                        : i == 40 ? mc.field_1724.method_6079() : inv.method_5438(i);
                if (st.method_7960()) continue;
                // The slot index goes in third, and apply reads it back at position 2.
                JsonArray e = entry(st, st.method_7947());
                e.add(i);
                arr.add(e);
            }
            o.add("inv", arr);
        }
        if (a.shareServer.index > 0) {
            o.addProperty("placeFor", a.shareServer.index);
            o.addProperty("place", here(mc));
        }
        // The emote is resent in every snapshot for 10 s after it was picked, so a receiver that
        // misses one packet still gets it. The seq lets receivers start it only once.
        if (emote >= 0 && now - emoteSeq < 10_000) {
            o.addProperty("emote", emote);
            o.addProperty("emoteSeq", emoteSeq); // по нему получатели отсеивают повторы
        }
        // PeerCosmetics adds its own fields to the same object before it is published.
        PeerCosmetics.collect(a, mc, o);
        // Assigned only once the object is fully built, so outgoing() never returns a half-filled
        // snapshot.
        outgoing = o;
    }

    static JsonObject outgoing() { return outgoing; }

    /** «*menu» — главное меню, «*single» — одиночная игра, иначе название сервера или адрес. */
    private static String here(class_310 mc) {
        if (mc.field_1687 == null) return "*menu";
        // A non-null method_1576 counts as single player before any server lookup is tried.
        if (mc.method_1576() != null) return "*single";
        // A known GameServer title wins over the raw address.
        GameServer g = GameServer.current();
        if (g != null) return g.title;
        class_642 info = mc.method_1558();
        if (info != null && info.field_3761 != null) {
            String addr = info.field_3761.toLowerCase(java.util.Locale.ROOT);
            boolean local = addr.matches(
                    "(localhost|127\\.|10\\.|192\\.168\\.|172\\.(1[6-9]|2\\d|3[01])\\.).*");
            return local ? "локальный" : addr;
        }
        // A world is loaded but there is no server info, so this falls back to single player.
        return "*single";
    }

    /** Где сейчас играет игрок с этим ником; null, если неизвестно. */
    public static String place(String nick) {
        // The lookup ignores case because apply stores keys lower-cased.
        Peer p = peers.get(nick.toLowerCase(java.util.Locale.ROOT));
        if (p == null || p.place == null) return null;
        return switch (p.place) {
            case "*menu" -> "в главном меню";
            case "*single" -> "играет в одиночной игре";
            // Any value other than the two markers is shown as a server name or address, including
            // the local label.
            default -> "играет на сервере " + p.place;
        };
    }

    /**
     * Durability left as a percentage. With method_7936 = 250 and method_7919 = 25, it gives (250
     * − 25) × 100 / 250 = 90. Stacks where method_7963 is false count as 100.
     */
    private static int percent(class_1799 st) {
        return st.method_7963() ? (int) Math.round(
                (st.method_7936() - st.method_7919()) * 100.0 / st.method_7936()) : 100;
    }

    /**
     * Stores the identifier's method_12832 part. item() on the receiving side puts minecraft: back
     * in front of it.
     */
    private static JsonArray entry(class_1799 st, int n) {
        JsonArray e = new JsonArray();
        e.add(class_7923.field_41178.method_10221(st.method_7909()).method_12832());
        e.add(n);
        return e;
    }

    /**
     * Returns class_1799.field_8037 when the text is not a valid identifier. The count is clamped
     * to 1..99, so a sent 0 becomes 1 and 500 becomes 99.
     */
    private static class_1799 item(String path, int n) {
        class_2960 id = class_2960.method_12829("minecraft:" + path);
        if (id == null) return class_1799.field_8037;
        return new class_1799(class_7923.field_41178.method_63535(id), Math.max(1, Math.min(99, n)));
    }

    /** Копирует пакет и применяет его в клиентском потоке. */
    static void receive(JsonObject msg) {
        // The copy keeps the packet apply sees unchanged if the caller reuses msg, since apply
        // runs later on the client thread.
        JsonObject copy = msg.deepCopy();
        class_310.method_1551().execute(() -> apply(copy));
    }

    /**
     * Rebuilds the map from scratch, so a peer missing from the latest packet disappears. A
     * malformed peer entry throws inside the try and is skipped, while the other peers are kept.
     */
    private static void apply(JsonObject msg) {
        Map<String, Peer> next = new HashMap<>();
        long now = System.currentTimeMillis();
        if (msg.has("peers") && msg.get("peers").isJsonObject()) {
            for (var e : msg.getAsJsonObject("peers").entrySet()) {
                try {
                    JsonObject p = e.getValue().getAsJsonObject();
                    List<Piece> armor = new ArrayList<>();
                    List<Cool> cds = new ArrayList<>();
                    if (p.has("armor")) for (var v : p.getAsJsonArray("armor"))
                        armor.add(new Piece(item(
                                v.getAsJsonArray().get(0).getAsString(), 1),
                                v.getAsJsonArray().get(1).getAsInt()));
                    if (p.has("cd")) for (var v : p.getAsJsonArray("cd"))
                        cds.add(new Cool(item(
                                v.getAsJsonArray().get(0).getAsString(), 1),
                                now + (long) (v.getAsJsonArray().get(1).getAsDouble() * 1000)));
                    // Stays null unless inv is present, which is what withInventory filters on.
                    Map<Integer, class_1799> inv = null;
                    if (p.has("inv")) {
                        inv = new HashMap<>();
                        for (var v : p.getAsJsonArray("inv"))
                            inv.put(v.getAsJsonArray().get(2).getAsInt(), item(
                                    v.getAsJsonArray().get(0).getAsString(),
                                    v.getAsJsonArray().get(1).getAsInt()));
                    }
                    next.put(e.getKey().toLowerCase(java.util.Locale.ROOT),
                            new Peer(e.getKey(), armor, cds, inv,
                                    p.has("place") ? p.get("place").getAsString() : null));
                } catch (RuntimeException ignored) {}
            }
        }
        // Swapped in before emotes are handled. A packet without peers clears the map.
        peers = next;
        PeerCosmetics.receive(msg);
        if (msg.has("emotes") && msg.get("emotes").isJsonArray())
            for (var e : msg.getAsJsonArray("emotes")) {
                var v = e.getAsJsonObject();
                String who = v.get("n").getAsString();
                long seq = v.get("seq").getAsLong();
                if (who.equalsIgnoreCase(
                        class_310.method_1551().method_1548().method_1676())) continue;
                // put returns this sender's previous sequence, so equality means the emote was
                // already started. The new sequence is recorded before the age check, so an emote
                // that is too old is also marked as seen.
                if (java.util.Objects.equals(seq, seenEmotes.put(who, seq))) continue; // уже показана
                // Чужая эмоция идёт с нашей длительностью.
                if (Emotes.INSTANCE != null && v.get("age").getAsLong() < 5_000) // не старше 5 с
                    Emotes.start(who, v.get("e").getAsInt(), Emotes.INSTANCE.duration.value);
            }
    }

    /** Рисует значки брони и кулдаунов рядом с головами игроков. */
    public static void renderWorld(class_332 gfx) {
        Activity a = Activity.INSTANCE;
        class_310 mc = class_310.method_1551();
        // Nothing is drawn unless at least one badge kind is on, some peers exist, and both a
        // player and a world exist.
        if (a == null || !(a.showPeers.value || a.showPeerCd.value) || peers.isEmpty()
                || mc.field_1724 == null || mc.field_1687 == null) return;

        class_4184 cam = mc.field_1773.method_19418();
        Vector3fc fwd = cam.method_19335();
        Vector3fc upv = cam.method_19336();
        Vector3fc right = cam.method_35689();
        float fov = mc.field_1690.method_41808().method_41753(), sw = gfx.method_51421(),
                sh = gfx.method_51443();
        float cx = sw / 2f, cy = sh / 2f,
                k = (float) (sh / (2 * Math.tan(Math.toRadians(fov) / 2)));
        float scale = (float) a.peerSize.value / 100f;
        long now = System.currentTimeMillis();
        float td = mc.method_61966().method_60637(false);

        for (class_742 e : mc.field_1687.method_18456()) {
            if (e == mc.field_1724) continue;
            Peer p = peers.get(e.method_5477().getString().toLowerCase(java.util.Locale.ROOT));
            // Skips peers farther than 24 by method_5739, and those failing WorldVisuals.seen or
            // method_6057.
            if (p == null || e.method_5739(mc.field_1724) > 24f || !WorldVisuals.seen(e)
                    || !mc.field_1724.method_6057(e)) continue;
            // Anchor point at 0.85 of method_17682 above the interpolated position, taken relative
            // to the camera.
            class_243 rel = e.method_30950(td).method_1031(0, e.method_17682() * 0.85, 0)
                    .method_1020(cam.method_71156());
            // Dot products with the camera's right, up and forward vectors give coordinates in
            // camera space.
            float r = (float) (rel.field_1352 * right.x() + rel.field_1351 * right.y() + rel.field_1350 * right.z());
            float u = (float) (rel.field_1352 * upv.x() + rel.field_1351 * upv.y() + rel.field_1350 * upv.z());
            float d = (float) (rel.field_1352 * fwd.x() + rel.field_1351 * fwd.y() + rel.field_1350 * fwd.z());
            // Drops points behind the camera or within 0.2 of it, which also keeps the division
            // below away from tiny d.
            if (d <= 0.2f) continue;
            // Perspective projection: x = cx − r/d·k and y = cy − u/d·k. The gap from the head is
            // 0.55 world units scaled the same way, with 14 px as the minimum. For k = 343 and d =
            // 10, that gives 0.55 / 10 × 343 ≈ 18.9.
            float headGui = cy - u / d * k, off = Math.max(14f, 0.55f / d * k);
            drawBadges(gfx, p, cx - r / d * k, headGui, off, scale, now);
        }
    }

    /** Броня слева от головы, кулдауны справа. */
    private static void drawBadges(class_332 gfx, Peer p,
            float cx, float headY, float off, float scale, long now) {
        // Row height and font size, both scaled by the peerSize percentage.
        float row = 11 * scale, f = 8 * scale;
        Gfx.beginGui();
        Activity a = Activity.INSTANCE;
        float y = headY - p.armor.size() * row / 2;
        // With showPeers off, the loop runs over an empty list, so only cooldowns are drawn.
        for (Piece pc : a.showPeers.value ? p.armor : List.<Piece>of()) {
            String t = pc.percent + "%";
            float iconX = cx - off - 10 * scale;
            item(gfx, pc.stack, iconX, y, scale * 0.6f);
            Gfx.text(gfx, Gfx.Face.BOLD, t,
                    iconX - 2 * scale - Gfx.width(Gfx.Face.BOLD, t, f), y + 5 * scale,
                    Gfx.lerp(0xFFFF5555, 0xFF55FF77, pc.percent / 100f), f);
            y += row;
        }
        // This column is centred using the full cooldown count, including expired entries, which
        // are then skipped without moving y.
        y = headY - p.cooldowns.size() * row / 2;
        for (Cool c : a.showPeerCd.value ? p.cooldowns : List.<Cool>of()) {
            double sec = (c.until - now) / 1000.0;
            if (sec <= 0) continue; // кулдаун уже закончился
            item(gfx, c.stack, cx + off, y, scale * 0.6f);
            Gfx.text(gfx, Gfx.Face.BOLD, String.format(java.util.Locale.ROOT, "%.1f с", sec),
                    cx + off + 12 * scale, y + 5 * scale, 0xFFFFFFFF, f);
            y += row;
        }
    }

    /**
     * Draws the stack with its top-left corner at (x, y), scaled by s, then restores the matrix
     * and calls Gfx.beginGui() again.
     */
    private static void item(class_332 gfx, class_1799 st,
            float x, float y, float s) {
        gfx.method_51448().pushMatrix();
        gfx.method_51448().translate(x, y);
        gfx.method_51448().scale(s, s);
        gfx.method_51427(st, 0, 0);
        gfx.method_51448().popMatrix();
        Gfx.beginGui();
    }

    /**
     * Order matters: collect sends armor in this order, and the inventory branch maps slots 36..39
     * onto it in reverse.
     */
    private static final class_1304[] ARMOR = {class_1304.field_6169, class_1304.field_6174,
            class_1304.field_6172, class_1304.field_6166};
}
