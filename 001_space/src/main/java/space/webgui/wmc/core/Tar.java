/*
 * Reads a tar archive from an underlying stream one entry at a time. next() skips what is left of
 * the previous entry's body and its block padding, then reads 512-byte headers until it reaches an
 * ordinary one, folding any GNU 'L'/'K' and pax 'x'/'g' records into the name and link of that
 * entry. Once next() returns an Entry, the read methods serve only that entry's body, bounded by
 * entryRemaining. The fields entryRemaining and padding are shared between next() and the reads,
 * so next() must come before any read, and calling next() again discards unread bytes.
 */
package space.webgui.wmc.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A reader of tar archives.
 *
 * 512 bytes are read at once, and then the entry bytes are streamed to the reader.
 * It understands GNU and pax long names.
 */
final class Tar extends InputStream {

    /**
     * Holds one header's decoded fields; name and linkName already include any long-name or pax
     * values that came before the header.
     */
    static final class Entry {

        private final String name;
        private final long size;
        private final int mode;
        /**
         * The raw typeflag byte from header offset 156.
         */
        private final char type;
        private final String linkName;

        private Entry(String name, long size, int mode, char type, String linkName) {
            this.name = name;
            this.size = size;
            this.mode = mode;
            this.type = type;
            this.linkName = linkName;
        }

        String name() {
            return name;
        }

        /** How many bytes the entry body occupies; use Tar.read() to read them. */
        long size() {
            return size;
        }

        int mode() {
            return mode;
        }

        String linkName() {
            return linkName;
        }

        boolean isDirectory() {
            // A trailing slash also counts, so an entry typed '0' whose name ends in "/" is
            // treated as a directory and not as a file.
            return type == '5' || name.endsWith("/");
        }

        boolean isSymbolicLink() {
            return type == '2';
        }

        boolean isFile() {
            // Both '0' and NUL typeflags mean a regular file; any other typeflag, such as '1',
            // makes this false.
            return !isDirectory() && !isSymbolicLink() && (type == '0' || type == '\0');
        }
    }

    private static final int BLOCK = 512;

    private final InputStream in;
    /**
     * Body bytes of the current entry not yet read; next() skips them together with padding, the
     * zero fill up to the next 512-byte boundary.
     */
    private long entryRemaining;
    private long padding;

    Tar(InputStream in) {
        this.in = in;
    }

    /** Moves to the next entry; null at the end of the archive. */
    Entry next() throws IOException {
        // Leaves the stream positioned exactly at the next header block, whether or not the caller
        // read the previous body.
        skipFully(entryRemaining + padding);
        entryRemaining = 0L;
        padding = 0L;
        // Values from extension records are held here until the next ordinary header, where they
        // replace that header's own fields.
        String pendingName = null;
        String pendingLink = null;
        while (true) {
            byte[] header = readBlock();
            if (header == null || isZeros(header)) {
                return null;
            }
            String name = pendingName != null ? pendingName : readName(header);
            long size = readOctal(header, 124, 12);
            int mode = (int) readOctal(header, 100, 8);
            char type = (char) (header[156] & 0xff);
            String link = pendingLink != null ? pendingLink : readString(header, 157, 100);
            // The body of an 'L' or 'K' record is the full name or link target, padded to a block
            // boundary like any body.
            if (type == 'L' || type == 'K') {
                String value = readFully(size);
                skipFully(paddingFor(size));
                if (type == 'L') {
                    pendingName = value;
                } else {
                    pendingLink = value;
                }
                continue;
            }
            // A global 'g' record is handled like a per-entry 'x' record, so its path and linkpath
            // apply only to the next entry.
            if (type == 'x' || type == 'g') {
                String records = readFully(size);
                skipFully(paddingFor(size));
                String path = paxValue(records, "path");
                String link2 = paxValue(records, "linkpath");
                if (path != null) {
                    pendingName = path;
                }
                if (link2 != null) {
                    pendingLink = link2;
                }
                continue;
            }
            // For a size of 1000, 1000 % 512 is 488, so 24 padding bytes follow the body.
            this.entryRemaining = size;
            this.padding = paddingFor(size);
            return new Entry(name, size, mode, type, link);
        }
    }

    @Override
    public int read() throws IOException {
        if (entryRemaining <= 0) {
            return -1;
        }
        int value = in.read();
        if (value < 0) {
            throw new EOFException("the archive ends in the middle of an entry");
        }
        entryRemaining--;
        return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (entryRemaining <= 0) {
            return -1;
        }
        // Capping the request at entryRemaining stops reads before the padding and the next
        // header; the cast cannot overflow because the minimum never exceeds length.
        int wanted = (int) Math.min(length, entryRemaining);
        int read = in.read(buffer, offset, wanted);
        if (read < 0) {
            throw new EOFException("the archive ends in the middle of an entry");
        }
        entryRemaining -= read;
        return read;
    }

    @Override
    public int available() {
        // Reports the remaining body size, not how much the underlying stream can deliver without
        // blocking.
        return (int) Math.min(Integer.MAX_VALUE, entryRemaining);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    private byte[] readBlock() throws IOException {
        byte[] block = new byte[BLOCK];
        // readNBytes keeps reading until the block is full or input ends, so 0 means the archive
        // ended cleanly at a block boundary.
        int read = in.readNBytes(block, 0, BLOCK);
        if (read == 0) {
            return null;
        }
        if (read < BLOCK) {
            throw new InstallException("the archive ends in the middle of a header");
        }
        return block;
    }

    private String readFully(long count) throws IOException {
        // Extension bodies are capped at 1 << 20 bytes before the array is allocated.
        if (count < 0 || count > 1 << 20) {
            throw new InstallException("a name in the archive is implausibly long: " + count);
        }
        byte[] bytes = new byte[(int) count];
        if (in.readNBytes(bytes, 0, bytes.length) != bytes.length) {
            throw new InstallException("the archive ends in the middle of an entry name");
        }
        // Drops the trailing NUL that long-name bodies usually carry.
        return trimNul(new String(bytes, StandardCharsets.UTF_8));
    }

    private void skipFully(long count) throws IOException {
        long left = count;
        while (left > 0) {
            long skipped = in.skip(left);
            // skip may return 0 without being at the end, so reading a single byte tells a stall
            // from the end of input.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException("the archive ends before an entry does");
                }
                skipped = 1;
            }
            left -= skipped;
        }
    }

    private static long paddingFor(long size) {
        long overflow = size % BLOCK;
        return overflow == 0 ? 0 : BLOCK - overflow;
    }

    private static boolean isZeros(byte[] block) {
        for (byte b : block) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * In ustar headers the prefix field at offset 345 holds the leading directories, joined to the
     * name with a slash.
     */
    private static String readName(byte[] header) {
        String name = readString(header, 0, 100);
        if (isUstar(header)) {
            String prefix = readString(header, 345, 155);
            if (!prefix.isEmpty()) {
                return prefix + "/" + name;
            }
        }
        return name;
    }

    private static boolean isUstar(byte[] header) {
        // Checks the "ustar" magic at offset 257.
        return header[257] == 'u' && header[258] == 's' && header[259] == 't' && header[260] == 'a' && header[261] == 'r';
    }

    private static String readString(byte[] header, int offset, int length) {
        int end = offset;
        int limit = offset + length;
        while (end < limit && header[end] != 0) {
            end++;
        }
        return new String(header, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static long readOctal(byte[] header, int offset, int length) {
        // A set high bit marks base-256: the low 7 bits of the first byte and all later bytes are
        // read big-endian.
        if ((header[offset] & 0x80) != 0) {
            // the base-256 form: for a value beyond what the octal field can hold
            long value = header[offset] & 0x7f;
            for (int i = offset + 1; i < offset + length; i++) {
                value = (value << 8) | (header[i] & 0xff);
            }
            return value;
        }
        long value = 0;
        for (int i = offset; i < offset + length; i++) {
            int digit = header[i] & 0xff;
            // NULs and spaces are skipped before the first digit and end the number after it, so
            // "0000644 " with a trailing NUL yields 420.
            if (digit == 0 || digit == ' ') {
                if (value != 0) {
                    return value;
                }
                continue;
            }
            if (digit < '0' || digit > '7') {
                throw new InstallException("a header field in the archive is not a number");
            }
            // Each octal digit adds three bits.
            value = (value << 3) + (digit - '0');
        }
        return value;
    }

    /**
     * Pax records have the form "length key=value\n", where length counts the whole record,
     * including its own digits and the newline; "18 path=dir/a.txt\n" has length 18.
     */
    private static String paxValue(String records, String key) {
        byte[] bytes = records.getBytes(StandardCharsets.UTF_8);
        int at = 0;
        while (at < bytes.length) {
            int space = at;
            while (space < bytes.length && bytes[space] != ' ') {
                space++;
            }
            if (space >= bytes.length) {
                return null;
            }
            int length;
            try {
                length = Integer.parseInt(new String(bytes, at, space - at, StandardCharsets.UTF_8));
            } catch (NumberFormatException e) {
                return null;
            }
            // A length that is not positive or that runs past the data ends the search with null.
            if (length <= 0 || at + length > bytes.length) {
                return null;
            }
            String record = new String(bytes, space + 1, at + length - space - 1, StandardCharsets.UTF_8);
            int equals = record.indexOf('=');
            if (equals > 0 && record.substring(0, equals).equals(key)) {
                // stripTrailing removes the record's closing newline, along with any trailing
                // whitespace in the value.
                return trimNul(record.substring(equals + 1).stripTrailing());
            }
            at += length;
        }
        return null;
    }

    private static String trimNul(String value) {
        int end = value.indexOf('\0');
        return end < 0 ? value : value.substring(0, end);
    }
}
