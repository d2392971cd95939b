package com.telrario.common.edit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrario.common.TelraRioCommon;
import com.telrario.common.platform.Platform;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * How fast each server accepts commands, learned from the kicks it gives.
 * <p>
 * Paces are saved per server address. An operator starts at {@link #OP_START}
 * commands per tick, halved on every spam kick; anyone else pays
 * {@code costFactor * VANILLA_COST} per command against {@link #SAFE_BUDGET},
 * with the factor doubled on every spam kick up to {@code SAFE_BUDGET / VANILLA_COST}.
 */
final class CommandPace {

    /** Commands per tick an operator starts with. */
    static final int OP_START = 20;
    /** Budget one non-operator command costs at the default pace. */
    static final int VANILLA_COST = 20;
    /** Budget a non-operator may have in use at once. */
    static final int SAFE_BUDGET = 160;
    /** Marker a saved entry must carry to be trusted. */
    static final int READER = 2;

    /**
     * The pace one server has taught us. {@code shortCommands} is set when the
     * server dropped the connection over a command that was too long.
     */
    record Pace(int opPerTick, int costFactor, boolean shortCommands) {
        Pace(int opPerTick, int costFactor) {
            this(opPerTick, costFactor, false);
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Map<String, Pace> saved;                     // loaded on first use
    private static String server;                               // where we are now
    /** Whether the last command went out as an operator (for {@link #onDisconnect}). */
    static volatile boolean lastSentAsOperator;

    /** Set by {@link #onDisconnect}, taken to tell the user what happened. */
    private static Component note;

    private CommandPace() {
    }

    private static Path file() {
        return Platform.configDir().resolve("telrario").resolve("command_pace.json");
    }

    /** Older locations of the pace file, read when the current one is missing. */
    private static final String[] OLD_FILES = {
            "buildprint/command_pace.json",
    };

    /**
     * Loads the saved paces on first call. If the current file is missing, every older location is
     * read, and the merged result is written to the current file.
     */
    private static Map<String, Pace> saved() {
        if (saved == null) {
            // Assigned before any read, because read() merges into this map. save() calls saved()
            // again, and that nested call must return this same map rather than load a second
            // time.
            saved = new HashMap<>();
            if (Files.exists(file())) {
                read(file());
            } else {
                for (String old : OLD_FILES) {
                    read(Platform.configDir().resolve(old));
                }
                // Writes only when something was found, so no empty file is created.
                if (!saved.isEmpty()) {
                    save();
                }
            }
            // Entries without the reader marker were read back as the default
            // pace; write the file once so they are stored that way.
            if (dropped) {
                dropped = false;
                TelraRioCommon.LOGGER.info("TelraRio edit: reset command paces saved before 0.185.0, which could slow a server down for nothing");
                save();
            }
        }
        return saved;
    }

    /**
     * Reads one saved entry. An entry without the {@link #READER} marker is not
     * trusted and falls back to the default pace, keeping only
     * {@code shortCommands}.
     */
    static Pace parse(JsonObject o) {
        // A missing shortCommands reads as false. It is kept even for untrusted entries, since
        // only shorter commands help with that kick.
        boolean shortCommands = o.has("shortCommands") && o.get("shortCommands").getAsBoolean();
        // A marker below READER is as untrusted as none. A trusted entry lacking opPerTick or
        // costFactor throws, and read() then keeps only the entries merged before it.
        boolean trusted = o.has("reader") && o.get("reader").getAsInt() >= READER;
        return trusted
                ? new Pace(o.get("opPerTick").getAsInt(), o.get("costFactor").getAsInt(), shortCommands)
                : new Pace(OP_START, 1, shortCommands);
    }

    /**
     * Set only by entries with no "reader" key at all. An entry with a low marker is reset to the
     * default in memory without forcing a rewrite.
     */
    private static boolean dropped;

    private static void read(Path f) {
        try {
            // A missing file is not an error and logs nothing.
            if (!Files.exists(f)) return;
            // The root must be an object whose values are objects; anything else throws and is
            // logged below.
            JsonObject root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                Pace read = parse(e.getValue().getAsJsonObject());
                // Merging (20, 2) with (10, 1) gives (10, 2): fewer operator commands per tick and
                // the higher cost factor.
                if (!e.getValue().getAsJsonObject().has("reader")) dropped = true;
                // The same server in more than one file keeps the slower pace.
                saved.merge(e.getKey(), read, (a, b) -> new Pace(
                        Math.min(a.opPerTick(), b.opPerTick()),
                        Math.max(a.costFactor(), b.costFactor()),
                        a.shortCommands() || b.shortCommands()));
            }
        } catch (Exception e) {
            // Entries merged before the failure stay in the map.
            TelraRioCommon.LOGGER.warn("TelraRio edit: could not read {}, using the default command pace", f, e);
        }
    }

    /**
     * Every entry is written with the current READER marker, so all of them load as trusted next
     * time. A failed write is only logged, and the in-memory paces stay in use.
     */
    private static void save() {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, Pace> e : saved().entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("opPerTick", e.getValue().opPerTick());
            o.addProperty("costFactor", e.getValue().costFactor());
            o.addProperty("reader", READER);
            // Written only when true, matching parse(), which reads a missing key as false.
            if (e.getValue().shortCommands()) o.addProperty("shortCommands", true);
            root.add(e.getKey(), o);
        }
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(root) + "\n", StandardCharsets.UTF_8);
        } catch (Exception e) {
            TelraRioCommon.LOGGER.warn("TelraRio edit: could not save {}", file(), e);
        }
    }

    private static Pace current() {
        Pace p = server == null ? null : saved().get(server);
        // With no server, or one never kicked us, this is the default pace, and it is not stored.
        return p != null ? p : new Pace(OP_START, 1);
    }

    /** Operator commands per tick to use now. */
    static int opPerTick() {
        return current().opPerTick();
    }

    /** Budget one non-operator command costs on the current server. */
    static int nonOpCost() {
        // Factor 1 costs 20. Factor 8, the cap, costs 160, which is the whole SAFE_BUDGET, so only
        // one command is in use at a time.
        return VANILLA_COST * current().costFactor();
    }

    /** Whether the current server only takes short commands. Applies to operators too. */
    static boolean shortOnly() {
        return current().shortCommands();
    }

    /** The longest command the current server takes. */
    static int maxCommand() {
        return shortOnly() ? DataCommands.SHORT : DataCommands.LONG;
    }

    /** Called on join so {@link #nonOpCost} and {@link #opPerTick} know the server. */
    static void onJoin(ClientPacketListener handler) {
        ServerData data = handler.getServerData();
        // Lowercased so addresses differing only in case share one entry. No address means no key:
        // defaults apply and nothing is saved.
        server = data == null || data.ip == null || data.ip.isBlank() ? null : data.ip.toLowerCase(Locale.ROOT);
    }

    /** What to tell the user if the server dropped us last time, then forgets it. */
    static Component takeNote() {
        // Returns null when there is nothing to say. Clearing it means each note is shown once.
        Component n = note;
        note = null;
        return n;
    }

    /**
     * Reads why the connection ended and, if our commands look like the cause,
     * saves a slower or shorter pace for that server.
     */
    static void onDisconnect(ClientPacketListener handler, boolean wereSending) {
        // Read before anything else, since the sender sets it on every command.
        boolean wereOperator = lastSentAsOperator;
        String key = server;
        // The connection is gone, so no server is current any more.
        server = null;
        // Kicks while we were idle never change the pace. The server is cleared above even on
        // these early returns.
        if (!wereSending || key == null) return;
        DisconnectionDetails details;
        try {
            // If the details can't be read, the disconnect is treated as saying nothing.
            details = handler.getConnection().getDisconnectionDetails();
        } catch (RuntimeException e) {
            return;
        }
        if (details == null) return;
        // The default is only stored if the pace actually changes below.
        Pace was = saved().getOrDefault(key, new Pace(OP_START, 1));
        // Checked before the spam test. looksLikeSpamKick also rejects these reasons, so one
        // reason never counts as both.
        if (looksLikeTooLongCommand(details.reason())) {
            // A slower pace would not help here; only shorter commands do.
            if (was.shortCommands()) return;          // already short and it still happened
            saved().put(key, new Pace(was.opPerTick(), was.costFactor(), true));
            save();
            TelraRioCommon.LOGGER.warn("TelraRio edit: {} refused a long command ({}); sending at most {} characters from now on",
                    key, details.reason().getString(), DataCommands.SHORT);
            note = Component.translatable("telrario_edit.note.short_commands");
            return;
        }
        if (!looksLikeSpamKick(details.reason())) return;

        // Operators send half as many per tick; others pay twice the cost per command.
        Pace now = wereOperator
                ? new Pace(Math.max(1, was.opPerTick() / 2), was.costFactor(), was.shortCommands())
                : new Pace(was.opPerTick(), Math.min(SAFE_BUDGET / VANILLA_COST, was.costFactor() * 2), was.shortCommands());
        // Operators go 20, 10, 5, 2, 1 and stay at 1. Others go through factors 1, 2, 4, 8 and
        // stay at 8, that is SAFE_BUDGET / VANILLA_COST.
        saved().put(key, now);
        save();
        // At 20 ticks per second, a cost of 20 × factor refilled at one per tick works out to one
        // command every factor seconds.
        TelraRioCommon.LOGGER.warn("TelraRio edit: kicked from {} while sending commands ({}); slowing down to {}",
                key, details.reason().getString(),
                wereOperator ? (now.opPerTick() + " per tick") : ("1 per " + now.costFactor() + "s"));
        note = Component.translatable(wereOperator ? "telrario_edit.note.slowed_op" : "telrario_edit.note.slowed",
                wereOperator ? now.opPerTick() : now.costFactor());
    }

    /**
     * Looks at this component's own key and then its siblings, recursively. Arguments of a
     * translation are not searched.
     */
    private static boolean hasKickKey(Component c) {
        if (c.getContents() instanceof TranslatableContents t) {
            String k = t.getKey();
            if (k.equals("disconnect.spam") || k.equals("disconnect.exceeded_packet_rate")) return true;
        }
        for (Component sibling : c.getSiblings()) {
            if (hasKickKey(sibling)) return true;
        }
        return false;
    }

    /** Whether a disconnect reason reads like the server failed to decode a command. */
    static boolean looksLikeTooLongCommand(Component reason) {
        if (reason == null) return false;
        // Matched on the text, since the reason carries no key of its own for this.
        String text = reason.getString().toLowerCase(Locale.ROOT);
        return text.contains("chat_command")
                || (text.contains("decod") && text.contains("command"));
    }

    /**
     * Whether a kick looks like our commands earned it: by its spam or packet
     * rate translation key, or else by words in its text.
     */
    static boolean looksLikeSpamKick(Component reason) {
        // Too-long reasons are excluded first, so a decode failure whose text mentions a packet is
        // not taken for spam.
        if (reason == null || looksLikeTooLongCommand(reason)) return false;
        if (hasKickKey(reason)) return true;
        String text = reason.getString().toLowerCase(Locale.ROOT);
        // Any reason containing one of these words counts, even without a known key.
        return text.contains("spam") || text.contains("packet")
                || text.contains("too fast") || text.contains("too many")
                || text.contains("flood") || text.contains("rate limit");
    }
}
