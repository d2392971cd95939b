package com.brivezo.client.carried;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The frames of the {@code telrario:take}, {@code telrario:put} and {@code telrario:take_status}
 * channels: a version byte first, then fixed-width ints and modified UTF-8.
 */
final class TakeWire {
    static final int VERSION = 1;
    /** Longest item id written. */
    static final int MAX_ITEM = 256;

    private TakeWire() {}

    /** Take up to {@code count} of the item from the box at inventory index {@code slot}. */
    record Request(int request, int slot, String itemId, int count) {}

    /** Put {@code count} of the stack at inventory index {@code from} into the box at {@code box}. */
    record Put(int request, int box, int from, int count) {}

    /** The server's answer to a take or put: whether it was done, and how many items moved. */
    record Status(int request, boolean done, int moved) {}

    static byte[] encode(Request r) {
        if (r.itemId().length() > MAX_ITEM) throw new IllegalArgumentException("item id too long");
        return write(out -> {
            out.writeInt(r.request());
            out.writeInt(r.slot());
            out.writeUTF(r.itemId());
            out.writeInt(r.count());
        });
    }

    static byte[] encode(Put p) {
        return write(out -> {
            out.writeInt(p.request());
            out.writeInt(p.box());
            out.writeInt(p.from());
            out.writeInt(p.count());
        });
    }

    /** A status frame: version, request, done flag, count moved; null when it is not one this version reads. */
    static Status decode(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readUnsignedByte() != VERSION) return null;
            Status s = new Status(in.readInt(), in.readBoolean(), in.readInt());
            return in.available() == 0 ? s : null;
        } catch (IOException e) {
            return null;
        }
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private static byte[] write(Body body) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(VERSION);
            body.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
