package com.telrario.common.edit;

/** Wraps data in a zstd frame made of raw (uncompressed) blocks. */
final class ZstdFrames {
	/** zstd's largest block size. */
	private static final int MAX_BLOCK = 128 * 1024;

	private ZstdFrames() {
	}

	/** One zstd frame carrying {@code data} in raw blocks. */
	static byte[] stored(byte[] data) {
		// Ceiling division with at least one block, so empty data still gets one empty last block.
		// For example, 300,000 bytes make 3 blocks: 131072, 131072 and 37856.
		int blocks = Math.max(1, (data.length + MAX_BLOCK - 1) / MAX_BLOCK);
		// 9 header bytes are 4 magic, 1 descriptor and 4 content size, plus a 3-byte header per
		// block.
		byte[] out = new byte[9 + blocks * 3 + data.length];
		int offset = 0;
		// magic number
		offset = le(out, offset, 0xFD2FB528, 4);
		// frame header descriptor: single segment, 4-byte content size
		out[offset++] = (byte) 0xA0;
		offset = le(out, offset, data.length, 4);
		int at = 0;
		for (int block = 0; block < blocks; block++) {
			int size = Math.min(MAX_BLOCK, data.length - at);
			boolean last = block == blocks - 1;
			// Block header: bit 0 marks the last block, bits 1–2 stay 0 for a raw block, and bits
			// 3 and up hold the size. 131072 << 3 still fits in 3 bytes.
			offset = le(out, offset, size << 3 | (last ? 1 : 0), 3);
			System.arraycopy(data, at, out, offset, size);
			offset += size;
			at += size;
		}
		return out;
	}

	private static int le(byte[] out, int offset, int value, int bytes) {
		// Writes the low byte first, which is the little-endian order zstd uses.
		for (int i = 0; i < bytes; i++) out[offset++] = (byte) (value >>> (8 * i));
		return offset;
	}
}
