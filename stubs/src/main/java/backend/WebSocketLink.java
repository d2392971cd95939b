// Part of the backend stand-in: one server side WebSocket connection (RFC 6455 text, ping and close frames).
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class WebSocketLink {
    private final DataInputStream in;
    private final OutputStream out;
    private volatile boolean open = true;

    WebSocketLink(InputStream in, OutputStream out) {
        this.in = new DataInputStream(in);
        this.out = out;
    }

    public boolean isOpen() { return open; }

    /** The next whole text message, or null once the peer closed. */
    String receive() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int b0 = in.read();
            if (b0 < 0) return closed();
            int b1 = in.readUnsignedByte();
            long len = b1 & 0x7F;
            if (len == 126) len = in.readUnsignedShort();
            else if (len == 127) len = in.readLong();
            byte[] mask = new byte[4];
            // An unmasked frame is accepted here, while RFC 6455 has a server close the connection
            // on any client frame that is not masked.
            if ((b1 & 0x80) != 0) in.readFully(mask);
            byte[] payload = new byte[(int) len];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
            int opcode = b0 & 0x0F;
            if (opcode == 8) {
                frame(8, payload);
                return closed();
            }
            if (opcode == 9) {
                frame(10, payload);
                continue;
            }
            if (opcode == 10) continue;
            message.write(payload);
            // Malformed UTF-8 is decoded with replacement characters here, rather than failing the
            // connection as RFC 6455 requires for text messages.
            if ((b0 & 0x80) != 0) return message.toString(StandardCharsets.UTF_8);
        }
    }

    private String closed() {
        open = false;
        return null;
    }

    public void send(String text) {
        try {
            frame(1, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            open = false;
        }
    }

    public void close() {
        try {
            frame(8, new byte[] {3, (byte) 232});
        } catch (IOException ignored) {
            // already gone
        }
        open = false;
    }

    private synchronized void frame(int opcode, byte[] payload) throws IOException {
        out.write(0x80 | opcode);
        if (payload.length < 126) out.write(payload.length);
        else if (payload.length < 65536) {
            out.write(126);
            out.write(payload.length >> 8);
            out.write(payload.length);
        } else {
            out.write(127);
            for (int i = 7; i >= 0; i--) out.write((int) ((long) payload.length >> (8 * i)));
        }
        out.write(payload);
        out.flush();
    }
}
