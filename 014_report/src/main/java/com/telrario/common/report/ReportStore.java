package com.telrario.common.report;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.telrario.common.config.SafeFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes the crash-reporter's own state. {@code report.json} holds
 * the per-install identifier, the prompt switch, the muted mods, the last crash
 * check and the local "Sent" list; {@code report-drafts/} holds one draft per
 * mod, so a half-written draft is not lost.
 */
public final class ReportStore {
    /**
     * The persisted file. Constructed reflectively by Gson, hence not final.
     * Missing keys keep their defaults.
     */
    private static final class Data {
        /** A random identifier generated on the first start. */
        String install;
        /** The master switch for crash prompts. */
        boolean prompts = true;
        /** The last crash the user was asked about. */
        long lastCrashCheck;
        /** Mods for which prompts are no longer shown. */
        Set<String> mutedMods = new HashSet<>();
        /** The local "Sent" list, newest first. */
        List<Sent> sent = new ArrayList<>();
        /** True once the replies of the existing entries have been marked as told. */
        boolean repliesTold;
        /** True once the statuses of the existing entries have been marked as told. */
        boolean fixesTold;
    }

    /** A report as sent, with everything the "Sent" tab needs to know about it. */
    public static final class Sent {
        /** The tracking ID. */
        public String id;
        public String token;
        public String mod;
        /** A {@link ReportKind} value. */
        public String kind;
        public String title;
        public long sentAt;
        /** A {@link ReportSender.Result} status key. */
        public String status = "new";
        public String fixedIn;
        /** An unread reply is waiting. */
        public boolean answered;
        public String reply;
        /** The text of the report that was sent. */
        public String body;
        /** When the last reply arrived. */
        public long repliedAt;
        /** Who replied. */
        public String repliedBy;

        // -- what was last told, to detect a change ---------------------------

        /** {@link #reply} as told. */
        public String toldReply;
        /** {@link #status} and {@link #fixedIn} as told. */
        public String toldStatus;

        // -- the conversation ---------------------------------------------------

        /** A {@link ReportSender.Conversation} state; null until it was first fetched. */
        public String thread;
        /** Total messages in the thread. */
        public int threadMessages;
        /** Unread messages in the thread. */
        public int threadUnread;
        /** When the newest message arrived (epoch seconds). */
        public long threadLastAt;
        /** The conversation as told; cleared once the thread is opened. */
        public String toldThread;
    }

    /**
     * Without HTML escaping, characters such as < and & in report text are stored as written.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** The Sent list is bounded; the oldest rows are dropped. */
    private static final int MAX_SENT = 200;

    private final Path dir;
    /**
     * Null until the first data() call; after that it is the single live copy that every method
     * mutates and saves.
     */
    private Data data;

    public ReportStore(Path dir) {
        this.dir = dir;
    }

    /**
     * Loads lazily under the lock. An empty file parses to null and falls through to fresh
     * defaults.
     */
    private synchronized Data data() {
        if (data != null) return data;
        Path file = dir.resolve("report.json");
        try {
            if (Files.exists(file)) {
                data = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
            }
        } catch (IOException | JsonParseException ignored) {
            // A broken file must not break the crash-reporting UI.
        }
        if (data == null) data = new Data();
        // An explicit JSON null overrides the field initializer, so both lists are repaired here.
        if (data.mutedMods == null) data.mutedMods = new HashSet<>();
        if (data.sent == null) data.sent = new ArrayList<>();
        // One-time marking. Saving only when the file exists avoids a write on a fresh install;
        // the new install ID below writes it anyway.
        if (!data.repliesTold) {
            // Replies that already exist count as told; only later ones may
            // produce a notification.
            for (Sent s : data.sent) if (ReplyTracker.key(s) != null) s.toldReply = ReplyTracker.key(s);
            data.repliesTold = true;
            if (Files.exists(file)) save();
        }
        if (!data.fixesTold) {
            // Existing statuses count as told, so they do not read as a change.
            for (Sent s : data.sent) s.toldStatus = ReplyTracker.statusKey(s);
            data.fixesTold = true;
            if (Files.exists(file)) save();
        }
        // A missing or malformed ID is replaced: 16 random bytes give 32 lowercase hex characters,
        // the only shape accepted here.
        if (data.install == null || !data.install.matches("[0-9a-f]{32}")) {
            byte[] id = new byte[16];
            new SecureRandom().nextBytes(id);
            data.install = HexFormat.of().formatHex(id);
            save();
        }
        return data;
    }

    /**
     * Write errors are swallowed, so memory stays ahead of disk until a later save succeeds.
     */
    private synchronized void save() {
        write(dir.resolve("report.json"), GSON.toJson(data));
    }

    // -- general state -------------------------------------------------------
    /** The per-install identifier (32 lowercase hex characters). */
    public String install() {
        return data().install;
    }

    public boolean promptsEnabled() {
        return data().prompts;
    }

    public synchronized boolean muted(String modId) {
        return data().mutedMods.contains(modId);
    }

    public synchronized void mute(String modId) {
        data().mutedMods.add(modId);
        save();
    }

    /** The timestamp (epoch millis) of the last crash that was asked about. */
    public long lastCrashCheck() {
        return data().lastCrashCheck;
    }

    public synchronized void setLastCrashCheck(long millis) {
        data().lastCrashCheck = millis;
        save();
    }

    // -- the "Sent" list -----------------------------------------------------
    /**
     * Reports for {@code modId}, or everything when it is null, newest first.
     * The entries are the live ones: status updates are written straight into
     * them and persisted with {@link #sentChanged()}.
     */
    public synchronized List<Sent> sent(String modId) {
        List<Sent> out = new ArrayList<>();
        // A null modId matches every entry. The list is new, but its elements are the stored
        // instances.
        for (Sent s : data().sent) if (modId == null || modId.equals(s.mod)) out.add(s);
        return out;
    }

    public synchronized void addSent(Sent s) {
        // Newest first; past MAX_SENT the oldest drop off the end, e.g. the 201st add removes the
        // last row.
        data().sent.addFirst(s);
        while (data.sent.size() > MAX_SENT) data.sent.removeLast();
        save();
    }

    public synchronized void removeSent(String id) {
        // Removes every entry with this ID, then persists.
        data().sent.removeIf(s -> s.id.equals(id));
        save();
    }

    /** Status fields were written directly onto listed {@link #sent(String)} instances. */
    public synchronized void sentChanged() {
        save();
    }

    // -- drafts, one per mod -------------------------------------------------
    /** The draft for {@code modId}, or an empty one when none was saved. */
    public Draft draft(String modId) {
        // The mod ID is used directly as the file name.
        Path file = dir.resolve("report-drafts").resolve(modId + ".json");
        try {
            if (Files.exists(file)) {
                Draft saved = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Draft.class);
                if (saved != null) {
                    // Absent fields are filled so callers never see null in a loaded draft.
                    if (saved.kind == null) saved.kind = ReportKind.BUG;
                    if (saved.title == null) saved.title = "";
                    if (saved.body == null) saved.body = "";
                    if (saved.contact == null) saved.contact = "";
                    return saved;
                }
            }
        } catch (IOException | JsonParseException ignored) {
            // A broken draft is worth an empty form rather than a dead screen.
        }
        return new Draft();
    }

    /** Saves {@code d}, or removes the file when it holds nothing worth keeping. */
    public void saveDraft(String modId, Draft d) {
        Path file = dir.resolve("report-drafts").resolve(modId + ".json");
        // An empty draft removes the file; a failed delete is ignored, and the stale draft stays.
        if (d == null || d.isEmpty()) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException ignored) {}
            return;
        }
        // A draft of an error-derived kind is stored as a plain bug report.
        Draft copy = new Draft();
        // Error-derived kinds are never written; they come back as BUG.
        copy.kind = d.kind.fromError() ? ReportKind.BUG : d.kind;
        copy.title = d.title;
        copy.body = d.body;
        copy.contact = d.contact;
        write(file, GSON.toJson(copy));
    }

    /**
     * Failures are ignored so that saving never interrupts the UI.
     */
    private static void write(Path file, String json) {
        try {
            SafeFiles.writeString(file, json);
        } catch (IOException ignored) {}
    }
}
