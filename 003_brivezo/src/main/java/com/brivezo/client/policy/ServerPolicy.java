package com.brivezo.client.policy;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * An immutable snapshot of the server's admin policy, as the client holds it.
 *
 * <ul>
 *   <li>{@link #blocked} holds the features the policy denied.
 *   <li>{@link #listed} holds every known feature the policy mentioned, allowed or not.
 *   <li>{@link #printerMaxBlocksPerTick}, {@link #printerMaxRange} and
 *       {@link #pasteMaxBlocks} use {@code 0} for "no cap".
 * </ul>
 */
public record ServerPolicy(
        Set<PolicyFeature> blocked,
        int printerMaxBlocksPerTick,
        int printerMaxRange,
        String message,
        int pasteMaxBlocks,
        Set<PolicyFeature> listed) {

    /**
     * This is the form for callers without a separate listed set. Every blocked feature counts as
     * listed, and nothing else does.
     */
    public ServerPolicy(
            Set<PolicyFeature> blocked,
            int printerMaxBlocksPerTick,
            int printerMaxRange,
            String message,
            int pasteMaxBlocks) {
        this(blocked, printerMaxBlocksPerTick, printerMaxRange, message, pasteMaxBlocks, blocked);
    }

    public ServerPolicy {
        // EnumSet.copyOf rejects an empty collection that is not an EnumSet, hence the separate
        // empty branch. The blocked set itself must not be null.
        blocked = Collections.unmodifiableSet(blocked.isEmpty()
                ? EnumSet.noneOf(PolicyFeature.class)
                : EnumSet.copyOf(blocked));
        // A missing listed set counts as empty.
        listed = Collections.unmodifiableSet(listed == null || listed.isEmpty()
                ? EnumSet.noneOf(PolicyFeature.class)
                : EnumSet.copyOf(listed));
        // Negative caps clamp to 0, which reads as no cap.
        printerMaxBlocksPerTick = Math.max(0, printerMaxBlocksPerTick);
        printerMaxRange = Math.max(0, printerMaxRange);
        pasteMaxBlocks = Math.max(0, pasteMaxBlocks);
        message = message == null ? "" : message.strip();
        // Overlong notes are cut and end in an ellipsis.
        if (message.length() > MESSAGE_MAX) {
            // This keeps 255 characters plus the ellipsis. A 300-character note comes out at 256,
            // or fewer when trailing whitespace is stripped before the ellipsis.
            message = message.substring(0, MESSAGE_MAX - 1).stripTrailing() + "\u2026";
        }
    }

    /** Whether the policy allows {@code feature}. */
    public boolean allows(PolicyFeature feature) {
        return !blocked.contains(feature);
    }

    /** Whether the admin listed {@code feature} at all — set either way. This is
     *  not the same question as {@link #allows}: a listed feature may be allowed. */
    public boolean knows(PolicyFeature feature) {
        return listed.contains(feature);
    }

    /** The unrestricted policy: a session with no server, or one that sent nothing. */
    public static final ServerPolicy NONE = new ServerPolicy(Set.of(), 0, 0, "", 0);

    /** Whether anything is actually restricted. */
    public boolean restrictsAnything() {
        return !blocked.isEmpty()
                || printerMaxBlocksPerTick > 0
                || printerMaxRange > 0
                || pasteMaxBlocks > 0;
    }

    /** Whether the admin attached a note. */
    public boolean hasMessage() {
        return !message.isEmpty();
    }

    /** The longest note a policy may carry, in characters. */
    static final int MESSAGE_MAX = 256;

    /** Decodes the wire form: a version byte, the feature entries, the printer
     *  caps, the note, and from version 2 the paste cap. A truncated payload is
     *  reported as an {@link IOException}. */
    public static ServerPolicy decode(byte[] data) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // Any version from 1 upward is read; only 0 is rejected.
            int version = in.readUnsignedByte();
            if (version < 1) {
                throw new IOException("unsupported policy version " + version);
            }

            var blocked = EnumSet.noneOf(PolicyFeature.class);
            var listed = EnumSet.noneOf(PolicyFeature.class);
            int entries = in.readUnsignedShort();
            for (int i = 0; i < entries; i++) {
                // The flag is read even for unknown ids, which keeps the stream aligned with the
                // next entry.
                PolicyFeature feature = PolicyFeature.byId(in.readUTF());
                boolean allowed = in.readBoolean();
                if (feature != null) {
                    listed.add(feature);
                }
                // Unknown ids are skipped, not rejected.
                if (feature != null && !allowed) {
                    blocked.add(feature);
                }
            }

            // Unsigned shorts keep the printer caps in 0 to 65535. The paste cap is a signed int,
            // and the constructor turns negatives into 0.
            int blocksPerTick = in.readUnsignedShort();
            int printerRange = in.readUnsignedShort();
            String message = in.readUTF();
            // The paste cap is only present from version 2.
            int pasteMaxBlocks = version >= 2 ? in.readInt() : 0;

            // Formatting codes are removed before the constructor strips and cuts the note, so the
            // length limit applies to the text left after removal.
            return new ServerPolicy(blocked, blocksPerTick, printerRange, stripFormatting(message), pasteMaxBlocks, listed);
        } catch (EOFException e) {
            throw new IOException("truncated policy message", e);
        }
    }

    /** Remove section-sign formatting codes from an admin-supplied note. */
    static String stripFormatting(String note) {
        // Each section sign is removed together with the character after it. A lone section sign
        // at the very end is removed too.
        return note.replaceAll("\u00a7.?", "");
    }
}
