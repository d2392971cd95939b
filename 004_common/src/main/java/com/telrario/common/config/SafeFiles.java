package com.telrario.common.config;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * File writes that go to a sibling {@code .part} file first and are then moved onto the real name,
 * so the target holds either the old content or the new one. A move or delete refused because the
 * file is held open is retried a few times.
 */
public final class SafeFiles {
	private SafeFiles() {
	}

	@FunctionalInterface
	public interface Body {
		void writeTo(OutputStream out) throws IOException;
	}

	/** Waits between retries, in milliseconds. */
	private static final int[] RETRY_MS = {15, 40, 100, 250};

	/** Hands the stream to {@code body} and moves the result onto {@code target}. */
	public static void write(Path target, Body body) throws IOException {
		Path dir = target.toAbsolutePath().getParent();

		if (dir != null) {
			Files.createDirectories(dir);
		}

		// The hex time suffix keeps part names apart between writes. CREATE_NEW fails rather than
		// reuse a file that already has that name.
		Path part = target.resolveSibling(target.getFileName() + "." + Long.toHexString(System.nanoTime()) + ".part");

		try {
			try (OutputStream out = new BufferedOutputStream(
					Files.newOutputStream(part, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE), 1 << 16)) {
				body.writeTo(out);
			}

			replace(part, target);
		} finally {
			// After a successful move the part file is gone and this does nothing. On failure it
			// removes the partial file.
			Files.deleteIfExists(part);
		}
	}

	/** As {@link #write}, but forces the bytes to disk before the move. */
	public static void writeSynced(Path target, Body body) throws IOException {
		Path dir = target.toAbsolutePath().getParent();

		if (dir != null) {
			Files.createDirectories(dir);
		}

		Path part = target.resolveSibling(target.getFileName() + "." + Long.toHexString(System.nanoTime()) + ".part");

		try {
			try (FileChannel ch = FileChannel.open(part, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
				OutputStream out = new BufferedOutputStream(Channels.newOutputStream(ch), 1 << 16);
				body.writeTo(out);
				// Flushes the buffer into the channel first; force only covers bytes the channel
				// already holds.
				out.flush();
				// true also forces file metadata, not just content.
				ch.force(true);
			}

			replace(part, target);
		} finally {
			try {
				deleteIfExists(part);
			} catch (IOException cleanup) {
			//	A leftover .part is ignored.
			}
		}
	}

	@FunctionalInterface
	public interface Action<T> {
		T run() throws IOException;
	}

	/** Runs {@code action}, retrying while the file is held open. */
	public static <T> T retrying(Action<T> action) throws IOException {
		return retrying(action, Thread::sleep);
	}

	static <T> T retrying(Action<T> action, Sleeper sleeper) throws IOException {
		// attempt grows only after a completed wait and indexes RETRY_MS.
		for (int attempt = 0;; ) {
			try {
				return action.run();
			} catch (FileSystemException e) {
				// Other subtypes, such as NoSuchFileException, fail on the first try.
				if (!heldOpen(e) || attempt >= RETRY_MS.length) {
					throw e;
				}

				try {
					sleeper.sleep(RETRY_MS[attempt]);
					attempt++;
				} catch (InterruptedException cancelled) {
					// Restores the interrupt flag and gives up with the original failure.
					Thread.currentThread().interrupt();
					throw e;
				}
			}
		}
	}

	public static boolean deleteIfExists(Path path) throws IOException {
		return retrying(() -> Files.deleteIfExists(path));
	}

	public static void writeString(Path target, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		write(target, out -> out.write(bytes));
	}

	public static void writeBytes(Path target, byte[] bytes) throws IOException {
		write(target, out -> out.write(bytes));
	}

	/** Moves {@code from} onto {@code to}, replacing it, with retries while the target is held open. */
	public static void replace(Path from, Path to) throws IOException {
		// Thread::sleep fits Sleeper by widening the int to long.
		replace(from, to, SafeFiles::move, Thread::sleep);
	}

	interface Mover {
		void move(Path from, Path to) throws IOException;
	}

	interface Sleeper {
		void sleep(int millis) throws InterruptedException;
	}

	/**
	 * The mover and sleeper are parameters here; the public overload supplies the real move and
	 * Thread::sleep.
	 */
	static void replace(Path from, Path to, Mover mover, Sleeper sleeper) throws IOException {
		retrying(() -> {
			mover.move(from, to);
			return null;
		}, sleeper);
	}

	/**
	 * Whether the failure looks like the file being held open: an {@link AccessDeniedException}, or a
	 * plain {@link FileSystemException} with no more specific type.
	 */
	static boolean heldOpen(FileSystemException e) {
		// Exact class match, so every more specific FileSystemException subtype is not treated as
		// held open.
		return e instanceof AccessDeniedException || e.getClass() == FileSystemException.class;
	}

	private static void move(Path from, Path to) throws IOException {
		try {
			// Where the file system cannot move atomically, falls back to a plain replacing move,
			// which loses the either-old-or-new guarantee.
			Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
