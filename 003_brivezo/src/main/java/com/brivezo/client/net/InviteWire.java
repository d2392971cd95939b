package com.brivezo.client.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The invite plugin channels, client side.
 */
public final class InviteWire {

    public static final String CHANNEL = "telrario:invite";
    public static final String LIST_CHANNEL = "telrario:invite_list";
    public static final String INVITED_CHANNEL = "telrario:invited";

    static final int VERSION = 1;
    /** Longest invite code accepted. */
    static final int MAX_CODE = 32;
    /** Titles longer than this are cut or rejected. */
    public static final int MAX_TITLE = 128;
    /** Most players one list frame may carry. */
    static final int MAX_LIST = 200;
    /**
     * The 32 here and MAX_CODE must be changed together.
     */
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9-]{1,32}");

    /** A player the server lists as invitable. */
    public record Player(UUID id, String name) {}

    /** An invite received: who sent it, and what for. */
    public record Invited(UUID from, String fromName, String code, String title) {}

    private InviteWire() {}

    /**
     * An invite frame.
     *
     * @param title truncated to {@link #MAX_TITLE}
     * @throws IllegalArgumentException if the code is not a valid one
     */
    public static byte[] encode(UUID to, String code, String title) {
        if (!validCode(code)) throw new IllegalArgumentException("bad code");
        // The title is cut by UTF-16 char count.
        String t = title.length() > MAX_TITLE ? title.substring(0, MAX_TITLE) : title;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Frame layout: a version byte, then the UUID as two longs, most significant first.
            // The code and title follow as writeUTF strings with 2-byte length prefixes.
            out.writeByte(VERSION);
            out.writeLong(to.getMostSignificantBits());
            out.writeLong(to.getLeastSignificantBits());
            out.writeUTF(code);
            // At most 128 chars of at most 3 bytes each stays far below writeUTF's 65535-byte
            // limit.
            out.writeUTF(t);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Parses a player list frame; throws {@link IOException} on anything off-spec. */
    public static List<Player> decodeList(byte[] data) throws IOException {
        DataInputStream in = in(data);
        // The count is unsigned 16-bit and is checked against MAX_LIST before anything is
        // allocated.
        int n = in.readUnsignedShort();
        if (n > MAX_LIST) throw new IOException("too many players");
        List<Player> players = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Arguments are evaluated left to right: the high long, then the low long, then the
            // name.
            players.add(new Player(new UUID(in.readLong(), in.readLong()), in.readUTF()));
        }
        return players;
    }

    /** Parses an inbound invite; throws {@link IOException} on anything off-spec. */
    public static Invited decodeInvited(byte[] data) throws IOException {
        DataInputStream in = in(data);
        // A short frame makes these reads throw EOFException, which is an IOException.
        UUID from = new UUID(in.readLong(), in.readLong());
        String name = in.readUTF();
        String code = in.readUTF();
        String title = in.readUTF();
        // On the way in, an overlong title is rejected rather than cut.
        if (!validCode(code) || title.length() > MAX_TITLE) {
            throw new IOException("bad code or title");
        }
        return new Invited(from, name, code, title);
    }

    /** Whether the code is 1 to 32 letters, digits or dashes. */
    public static boolean validCode(String code) {
        return code != null && CODE.matcher(code).matches();
    }

    private static DataInputStream in(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // Every inbound frame starts with the version byte. It is consumed here, so callers start
        // at the payload. Bytes after the last field are never read.
        if (in.readUnsignedByte() < VERSION) throw new IOException("unknown version");
        return in;
    }
}
