package com.telrario.common.report;

import java.util.ArrayList;
import java.util.List;

/** When to ask the server about sent reports, and how its answers change the stored entries.
 *  Plain Java, so the cadence is testable without Minecraft. */
public final class ReplyTracker {
    /** Wait before asking again right after joining a world. */
    static final long JOIN_GAP_MS = 2 * 60 * 1000;
    /** Wait between asks while staying in a world. */
    static final long INTERVAL_MS = 10 * 60 * 1000;
    /** A report is asked about for only this long after it was sent. */
    static final long ASK_FOR_MS = 180L * 24 * 60 * 60 * 1000;
    /** Most reports asked about in one request. */
    static final int MAX_ASKED = 50;

    /**
     * Set once an ask has started and cleared only by askNow, so the first in-world check after
     * askNow is due at once.
     */
    private boolean asked;
    /**
     * Never cleared, so outside a world at most one ask is ever started, even after askNow.
     */
    private boolean askedAtStart;
    private long lastAsked;
    /**
     * Whether the previous due call was in a world; a false-to-true change marks a fresh join.
     */
    private boolean inWorld;
    /**
     * Set by started and cleared by finished; if finished is skipped, due never returns true
     * again.
     */
    private boolean busy;

    /** Status of one sent report as the server returns it. */
    public record Status(String id, String status, String fixedIn,
                         boolean answered, String reply, long repliedAt, String repliedBy,
                         ThreadStatus thread) {
        public Status(String id, String status, String fixedIn,
                      boolean answered, String reply, long repliedAt, String repliedBy) {
            this(id, status, fixedIn, answered, reply, repliedAt, repliedBy, null);
        }
    }

    /** State of the conversation attached to a report. */
    public record ThreadStatus(String state, int messages, int unread, long lastAt) {}

    /** Outside a world, due once until the first ask has started. In a world, due when nothing
     *  is in flight and either nothing has been asked yet or enough time has passed since the
     *  last ask — a shorter wait right after joining. */
    public boolean due(long now, boolean playing) {
        if (!playing) {
            inWorld = false;
            return !askedAtStart && !busy;
        }
        // The join is counted even when busy returns false below, so the shorter gap applies only
        // on the first check after joining. For example, an ask 3 minutes ago is due on joining (3
        // ≥ 2) but not while staying (3 < 10).
        boolean joined = !inWorld;
        inWorld = true;
        if (busy) return false;
        if (!asked) return true;
        long quiet = now - lastAsked;
        return quiet >= (joined ? JOIN_GAP_MS : INTERVAL_MS);
    }

    public void started(long now) { asked = true; askedAtStart = true; lastAsked = now; busy = true; }
    public void finished() { busy = false; }

    /** Make the next {@link #due} check in a world pass. */
    void askNow() { asked = false; }

    /** The reports worth asking about: with an id and a token, sent recently enough, and capped
     *  to the per-request batch size. */
    public static List<ReportStore.Sent> toAsk(List<ReportStore.Sent> sent, long now) {
        var out = new ArrayList<ReportStore.Sent>();
        for (ReportStore.Sent s : sent) {
            // The cap is checked before the filters, so the first 50 eligible entries in list
            // order are kept and the rest wait.
            if (out.size() >= MAX_ASKED) break;
            if (s.id == null || s.token == null || s.token.isBlank()) continue;
            // 180 days is 15,552,000,000 ms, beyond int range, which is why the constant starts
            // from 180L.
            if (now - s.sentAt > ASK_FOR_MS) continue;
            out.add(s);
        }
        return out;
    }

    /** Fold the server's answers into the stored list. A reply counts only when it has text;
     *  thread fields default to blank/zero when there is no thread. */
    public static void apply(List<ReportStore.Sent> sent, List<Status> statuses) {
        for (Status st : statuses) {
            for (ReportStore.Sent s : sent) {
                // Every stored entry with this id is updated, so duplicates stay in step. Entries
                // without an id never match.
                if (s.id == null || !s.id.equals(st.id())) continue;
                // A null status keeps the stored one, but fixedIn is always overwritten, including
                // with null.
                if (st.status() != null) s.status = st.status();
                s.fixedIn = st.fixedIn();
                boolean answered = st.answered() && st.reply() != null && !st.reply().isBlank();
                s.answered = answered;
                s.reply = answered ? st.reply() : null;
                // A negative time is stored as 0, which makes key fall back to the text hash.
                s.repliedAt = answered ? Math.max(0, st.repliedAt()) : 0;
                s.repliedBy = answered ? st.repliedBy() : null;
                var t = st.thread();
                s.thread = t == null ? null : t.state();
                s.threadMessages = t == null ? 0 : Math.max(0, t.messages());
                s.threadUnread = t == null ? 0 : Math.max(0, t.unread());
                s.threadLastAt = t == null ? 0 : Math.max(0, t.lastAt());
            }
        }
    }

    /** Identifies a reply: by when it was sent, or by a hash of its text when that time is
     *  unknown. Null when there is no reply. */
    public static String key(ReportStore.Sent s) {
        if (s.reply == null || s.reply.isBlank()) return null;
        // The "t" and "h" prefixes keep a time key and a hash key from matching each other.
        // Stripping means whitespace-only edits give the same key.
        return s.repliedAt > 0 ? "t" + s.repliedAt : "h" + Integer.toHexString(s.reply.strip().hashCode());
    }

    /** The replies the player hasn't been told about. */
    public static List<ReportStore.Sent> unseen(List<ReportStore.Sent> sent) {
        var out = new ArrayList<ReportStore.Sent>();
        for (ReportStore.Sent s : sent) {
            String key = key(s);
            if (key != null && !key.equals(s.toldReply)) out.add(s);
        }
        return out;
    }

    /** Identifies a fix: the status plus the build it shipped in, so a build named later is news
     *  again. Only "fixed" counts; null otherwise. */
    public static String statusKey(ReportStore.Sent s) {
        if (!"fixed".equals(s.status)) return null;
        // With no build named the key is "fixed:", so naming a build later changes the key and
        // counts as news again.
        return "fixed:" + (s.fixedIn == null ? "" : s.fixedIn);
    }

    /** The fixes the player hasn't been told about. */
    public static List<ReportStore.Sent> unseenFixes(List<ReportStore.Sent> sent) {
        var out = new ArrayList<ReportStore.Sent>();
        for (ReportStore.Sent s : sent) {
            String key = statusKey(s);
            if (key != null && !key.equals(s.toldStatus)) out.add(s);
        }
        return out;
    }

    /** Identifies the thread's latest activity by its last message time. Null when nothing is
     *  unread. */
    public static String threadKey(ReportStore.Sent s) {
        if (s.thread == null || s.threadUnread <= 0) return null;
        // The key changes only when lastAt changes. More unread messages with the same lastAt are
        // not news again.
        return "m" + s.threadLastAt;
    }

    /** Whether the thread has messages the player hasn't been told about. */
    public static boolean threadNews(ReportStore.Sent s) {
        String key = threadKey(s);
        return key != null && !key.equals(s.toldThread);
    }

    /** Whether the entry has any reply, fix or thread news. */
    public static boolean news(ReportStore.Sent s) {
        String reply = key(s);
        String fix = statusKey(s);
        return (reply != null && !reply.equals(s.toldReply))
                || (fix != null && !fix.equals(s.toldStatus))
                || threadNews(s);
    }

    /** Mark everything currently on the entry as told. */
    public static void told(ReportStore.Sent s) {
        // Null keys are stored too, so a reply, fix or thread that comes back later counts as news
        // again.
        s.toldReply = key(s);
        s.toldStatus = statusKey(s);
        s.toldThread = threadKey(s);
    }
}
