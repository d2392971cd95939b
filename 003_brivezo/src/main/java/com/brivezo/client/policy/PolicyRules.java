package com.brivezo.client.policy;

import com.brivezo.Buildprint;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.gui.ServerRulesScreen;
import com.brivezo.config.ConfigManager;
import com.telrario.common.feedback.Tone;
import com.telrario.common.ui.Screens;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.MutableComponent;

/**
 * Holds the admin policy for the server the client is connected to, and checks
 * features against it.
 *
 * <p>State is per-connection. The live policy is stamped with the connection it
 * was received on, and read back as absent the instant the client is no longer
 * talking to that connection, so a stale ceiling never outlives the server that
 * set it.
 */
public final class PolicyRules {

    private PolicyRules() {
    }

    /** The live policy, valid only while {@link #connection} is current. */
    private static ServerPolicy current;

    /** Compared by identity against {@code Minecraft.getConnection()}; the stamp
     *  is what makes the policy self-expiring across a reconnect. */
    private static Object connection;

    /** True from an open request until {@link #tick} answers it once the chat screen has closed. */
    private static boolean screenPending;

    // ---------------------------------------------------------- resolution
    //
    // Every getter answers through the connection gate, so nothing downstream
    // re-implements the "is this still the server that sent it" check.

    /** Whether the connected server has sent a policy this session. */
    public static boolean active() {
        return live() != null;
    }

    /** The stored policy, or {@code null} when there is none or the connection
     *  it arrived on is no longer the current one (which also clears it). */
    private static ServerPolicy live() {
        if (current == null) {
            return null;
        }
        // The comparison is by identity, so a new connection object or a null one both clear the
        // stored policy here. live() therefore has a side effect, and every getter sees the expiry
        // on its next call.
        if (Minecraft.getInstance().getConnection() != connection) {
            current = null;
            connection = null;
        }
        return current;
    }

    /** The policy in effect right now, or {@link ServerPolicy#NONE} when there
     *  is none (no connection, no server, or it sent nothing). */
    public static ServerPolicy current() {
        ServerPolicy p = live();
        return p != null ? p : ServerPolicy.NONE;
    }

    /** Whether the active policy restricts anything or carries a note — i.e.
     *  whether the "server rules" entry points have anything to show. */
    public static boolean hasAnything() {
        ServerPolicy p = live();
        return p != null && (p.restrictsAnything() || p.hasMessage());
    }

    /** Whether the active policy lists this feature at all — i.e. whether the
     *  admin set it, on or off either way. */
    public static boolean knows(PolicyFeature feature) {
        // live() runs again after active(). Both calls pass through the same gate, so the second
        // returns the policy the first found.
        return active() && live().knows(feature);
    }

    /** Whether {@code feature} is allowed: by the server's policy (yes when there
     *  is none) and by the client's own pack rules. */
    public static boolean allows(PolicyFeature feature) {
        ServerPolicy p = live();
        // Both halves must pass. The server half is skipped only when no policy is live.
        return (p == null || p.allows(feature))
                && packAllows(feature);
    }

    /** The pack-side half of {@link #allows} on its own: whether the client's own
     *  rule config allows the feature, independent of what the server says. */
    public static boolean packAllows(PolicyFeature feature) {
        return ConfigManager.FILE.allows(feature.id());
    }

    /** The per-tick printer block budget to actually use: the caller's wanted
     *  value, capped to the server's ceiling when one is set. */
    public static int printerBlocksPerTick(int wanted) {
        ServerPolicy p = live();
        // With no live policy the ceiling passed is 0, which cap treats as no ceiling.
        return cap(wanted, p == null ? 0 : p.printerMaxBlocksPerTick());
    }

    /** The printer range to actually use, under the ceiling. */
    public static int printerRange(int wanted) {
        ServerPolicy p = live();
        return cap(wanted, p == null ? 0 : p.printerMaxRange());
    }

    /** The paste cap, or {@code 0} for none. */
    public static int pasteMaxBlocks() {
        ServerPolicy p = live();
        return p == null ? 0 : p.pasteMaxBlocks();
    }

    /**
     * This only ever lowers the value. A wanted 12 with max 8 gives 8, and with max 0 gives 12; a
     * wanted value below the max is kept as is.
     */
    private static int cap(int wanted, int max) {
        return max > 0 ? Math.min(wanted, max) : wanted;
    }

    // ---------------------------------------------------------- enforcement

    /** Announce and report a denial if {@code feature} is disallowed.
     *
     *  <p>The check an enforcement point calls in front of its action: it
     *  either returns false or does the announcing and returns true, so the call
     *  site reads {@code if (PolicyRules.refuse(feature)) return;}. */
    public static boolean refuse(PolicyFeature feature) {
        if (allows(feature)) {
            return false;
        }
        // The reason says which switch is shut: the server's policy or the pack's rules.
        BuildprintClient.VOICE.bar(
                Tone.WARNING,
                packAllows(feature) ? "buildprint.policy.blocked" : "buildprint.pack.blocked",
                feature.displayName());
        return true;
    }

    /** The "off" suffix shown next to a feature's label, or empty when the
     *  feature is allowed. Pack-owned denials use their own wording. */
    public static Component offSuffix(PolicyFeature feature) {
        if (allows(feature)) {
            return Component.empty();
        }
        // The key is chosen as in refuse: the policy wording when the pack permits the feature,
        // the pack wording otherwise.
        return Component.translatable(packAllows(feature)
                ? "buildprint.policy.off_suffix"
                : "buildprint.pack.off_suffix")
                .withStyle(ChatFormatting.GOLD);
    }

    // ----------------------------------------------------------- life cycle

    /** Drop the policy. The connection stamp already expires it, but an explicit
     *  clear means nothing reads a stamped-but-dead value. */
    public static void reset() {
        current = null;
        connection = null;
    }

    // ---------------------------------------------------- the settings view

    /** Request the server-rules screen; {@link #tick} opens it. */
    public static void openScreen() {
        screenPending = true;
    }

    /**
     * Open a requested server-rules screen instead of stacking it over the chat box.
     *
     * <p>The request waits while the chat screen is open and then opens over
     * whatever screen is current.
     */
    public static void tick(Minecraft mc) {
        if (!screenPending) {
            return;
        }
        // wait until the chat screen has closed
        if (Screens.current() instanceof ChatScreen) {
            return;
        }
        screenPending = false;
        // The parent is read only after chat has closed, so it is whatever screen is current at
        // that moment.
        Screens.open(new ServerRulesScreen(Screens.current()));
    }

    // -------------------------------------------------------------- receive

    /**
     * The policy handler: decode, store against this connection, and announce.
     *
     * <p>A policy equal to the live one is ignored, and a malformed payload is
     * dropped with a log line rather than a thrown exception.
     */
    public static void receive(byte[] data) {
        ServerPolicy policy;
        try {
            policy = ServerPolicy.decode(data);
        } catch (IOException e) {
            Buildprint.LOGGER.warn("Ignoring a malformed server policy ({} bytes): {}", data.length, e.getMessage());
            return;
        }
        // This is read through live() before anything is overwritten. A policy left from an
        // earlier connection therefore counts as no previous one, and the announcement carries no
        // "changed" prefix.
        ServerPolicy previous = live();
        // The record's equals compares every field, the sets included. A null previous never
        // matches.
        if (policy.equals(previous)) {
            // Nothing changed for the player.
            return;
        }
        current = policy;
        // The stamp is taken at receive time. live() drops the policy once getConnection() returns
        // a different object.
        connection = Minecraft.getInstance().getConnection();
        Buildprint.LOGGER.info("Server policy: blocked={} printerSpeedCap={} printerRangeCap={} pasteCap={} note={}",
                policy.blocked(), policy.printerMaxBlocksPerTick(), policy.printerMaxRange(),
                policy.pasteMaxBlocks(), policy.hasMessage());
        sendAnnouncement(previous, policy);
    }

    /** Announce a new or changed policy in the chat.
     *
     *  <p>The clickable line carries the breakdown, so the chat line itself stays
     *  short no matter how many features are restricted. A policy that restricts
     *  nothing is only announced when it clears an earlier one. */
    private static void sendAnnouncement(ServerPolicy previous, ServerPolicy policy) {
        // This decides whether a policy that restricts nothing still earns the "cleared" line.
        boolean hadAnything = previous != null && (previous.restrictsAnything() || previous.hasMessage());
        if (!policy.restrictsAnything() && !policy.hasMessage()) {
            if (hadAnything) {
                BuildprintClient.VOICE.info("buildprint.policy.chat.cleared").send();
            }
            return;
        }
        var line = Component.empty();
        // Any earlier live policy counts here, even one that restricted nothing and had no note.
        if (previous != null) {
            // An earlier policy was replaced: say so.
            line.append(Component.translatable("buildprint.policy.chat.changed")).append(" ");
        }
        line.append(summary(policy));
        Component hover = Component.translatable("buildprint.policy.chat.details.hover", BuildprintClient.openMenuKey().getTranslatedKeyMessage());
        var out = BuildprintClient.VOICE.line(Tone.INFO, line)
                // The details link runs /buildprint rules.
                .command(Component.translatable("buildprint.policy.chat.details"), hover, "/buildprint rules");
        out.send();
        if (policy.hasMessage()) {
            BuildprintClient.VOICE.info("buildprint.policy.chat.note", policy.message()).noPrefix().send();
        }
    }

    /** One clause for the chat announcement, naming what is actually present. */
    public static MutableComponent summary(ServerPolicy policy) {
        // There are four outcomes: features and caps, features only, caps only, or neither. The
        // last only happens for a policy announced for its note, since sendAnnouncement returns
        // earlier when there is no note either.
        List<Component> blocked = new ArrayList<>();
        for (PolicyFeature feature : policy.blocked()) {
            blocked.add(feature.displayName());
        }
        Component caps = capsText(policy);
        if (!blocked.isEmpty() && caps != null) {
            return Component.translatable(
                    "buildprint.policy.chat.off_and_caps", join(blocked), caps);
        } else if (!blocked.isEmpty()) {
            return Component.translatable(
                    "buildprint.policy.chat.off", join(blocked));
        } else if (caps != null) {
            return Component.translatable("buildprint.policy.chat.caps", caps);
        }
        return Component.translatable("buildprint.policy.chat.note_only");
    }

    /** The caps present in {@code policy} as text, or {@code null} when there is none. */
    public static Component capsText(ServerPolicy policy) {
        List<Component> parts = new ArrayList<>();
        // Zero means no cap, so only positive caps add a clause. With all three at zero this
        // returns null, which summary reads as no caps.
        if (policy.printerMaxBlocksPerTick() > 0) {
            parts.add(Component.translatable(
                    "buildprint.policy.cap.speed", policy.printerMaxBlocksPerTick()));
        }
        if (policy.printerMaxRange() > 0) {
            parts.add(Component.translatable(
                    "buildprint.policy.cap.range", policy.printerMaxRange()));
        }
        if (policy.pasteMaxBlocks() > 0) {
            parts.add(Component.translatable(
                    "buildprint.policy.cap.paste", policy.pasteMaxBlocks()));
        }
        return parts.isEmpty() ? null : join(parts);
    }

    /** Joins the parts with a comma separator through vanilla's list joiner. */
    private static Component join(List<Component> parts) {
        return ComponentUtils.formatList(parts, Component.literal(", "));
    }

}
