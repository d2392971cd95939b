package com.telrario.common.edit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * The wire format of {@code buildprint:paste} and {@code buildprint:paste_status}, shared by both
 * ends.
 */
public final class PasteWire {

	/** The format version, sent in {@code BEGIN}. */
	public static final int VERSION = 1;

	/** Upper bound on the size of one message. */
	public static final int MAX_MESSAGE_BYTES = 30_000;

	/** How many distinct blocks one paste may carry. */
	public static final int MAX_PALETTE = 4096;

	/** Put air where the source has it. Off, air means keep. */
	public static final int FLAG_PLACE_AIR = 1;
	/** Replace what is there. Off, only air yields. */
	public static final int FLAG_REPLACE = 2;

	/**
	 * Both ends must agree on these values. The two sets overlap, so the direction decides their
	 * meaning.
	 */
	private static final int BEGIN = 1, BLOCKS = 2, BLOCK_ENTITY = 3, END = 4, UNDO = 5, CANCEL = 6;
	private static final int PROGRESS = 1, DONE = 2, ERROR = 3, UNDONE = 4;

	/** Fixed bytes of {@code BLOCKS}: discriminant, job, baseX/Y/Z, palette count and block count. */
	public static final int BLOCKS_HEADER = 1 + 4 + 12 + 2 + 2;

	// ----- carrier -> server -----

	public static byte[] begin(int job, String dimension, int flags, int totalBlocks) {
		return write((DataOutputStream out) -> {
			out.writeByte(BEGIN);
			out.writeByte(VERSION);
			out.writeInt(job);
			// writeUTF writes a 2-byte length. A name whose encoded form is over 65535 bytes
			// throws, and write() rethrows that unchecked.
			out.writeUTF(dimension);
			// Only the low 8 bits are written.
			out.writeByte(flags);
			out.writeInt(totalBlocks);
		});
	}

	/** {@code local} and {@code state} run in parallel and have {@code count} entries. */
	public static byte[] blocks(int job, int baseX, int baseY, int baseZ, List<String> palette, short[] local, short[] state, int count) {
		return write((DataOutputStream out) -> {
			out.writeByte(BLOCKS);
			out.writeInt(job);
			out.writeInt(baseX);
			out.writeInt(baseY);
			out.writeInt(baseZ);
			// Only the low 16 bits are written; MAX_PALETTE, 4096, fits.
			out.writeShort(palette.size());
			for (String name : palette) out.writeUTF(name);
			// Each entry takes 4 bytes. For example, 7000 entries make 28000 bytes plus the
			// header, close to MAX_MESSAGE_BYTES.
			out.writeShort(count);
			for (int i = 0; i < count; i++) {
				out.writeShort(local[i]);
				out.writeShort(state[i]);
			}
		});
	}

	/**
	 * totalLength and offset let the receiver place each part of one block entity's data.
	 */
	public static byte[] blockEntity(int job, int x, int y, int z, int totalLength, int offset, byte[] part) {
		return write((DataOutputStream out) -> {
			out.writeByte(BLOCK_ENTITY);
			out.writeInt(job);
			out.writeInt(x);
			out.writeInt(y);
			out.writeInt(z);
			out.writeInt(totalLength);
			out.writeInt(offset);
			// The length is written in 16 bits, so a part must stay within 65535 bytes.
			out.writeShort(part.length);
			out.write(part);
		});
	}

	public static byte[] end(int job) {
		return write((DataOutputStream out) -> {
			out.writeByte(END);
			out.writeInt(job);
		});
	}

	public static byte[] undo(int job) {
		return write((DataOutputStream out) -> {
			out.writeByte(UNDO);
			out.writeInt(job);
		});
	}

	public static byte[] cancel(int job) {
		return write((DataOutputStream out) -> {
			out.writeByte(CANCEL);
			out.writeInt(job);
		});
	}

	// ----- server -> carrier -----

	public sealed interface Status permits Progress, Done, Error, Undone {
		int job();
	}

	public record Progress(int job, int written, int total) implements Status {}
	public record Done(int job, int changed, int skipped, String note) implements Status {}
	public record Error(int job, String message) implements Status {}
	public record Undone(int job, int restored) implements Status {}

	public static Status decodeStatus(byte[] data) throws IOException {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
			// The status type is read unsigned; any value other than the four known ones is
			// rejected.
			int type = in.readUnsignedByte();
			return switch (type) {
				case PROGRESS -> new Progress(in.readInt(), in.readInt(), in.readInt());
				case DONE -> new Done(in.readInt(), in.readInt(), in.readInt(), in.readUTF());
				case ERROR -> new Error(in.readInt(), in.readUTF());
				case UNDONE -> new Undone(in.readInt(), in.readInt());
				default -> throw new IOException("unknown paste status " + type);
			};
		} catch (EOFException e) {
			throw new IOException("truncated paste status", e);
		}
	}

	private interface Writer {
		void write(DataOutputStream out) throws IOException;
	}

	/**
	 * In practice only a writeUTF string that is too long can throw here.
	 */
	private static byte[] write(Writer body) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			body.write(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// The bytes are taken only after the stream has been closed.
		return bytes.toByteArray();
	}
}
