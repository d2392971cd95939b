package com.telrario.common.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * Reads the game's own files from an earlier session: the most recent rotated log before this
 * launch, and a crash report or {@code hs_err_pid} file written before it.
 */
public final class PreviousSession {

    private PreviousSession() {
    }

    /** The line the game logs on a normal shutdown, and how many lines from the end it is looked for in. */
    static final String CLEAN_STOP = "Stopping!";
    static final int CLEAN_STOP_TAIL = 200;

    /** Most bytes of a rotated log held while reading; past it the older half is dropped. */
    static final int READ_LIMIT = 64 * 1024 * 1024;

    /** Crash files larger than this are not read. */
    static final long CRASH_LIMIT = 4L * 1024 * 1024;

    /** How far back rotated logs and crash files are considered. */
    static final long LOOK_BACK = 7L * 24 * 60 * 60 * 1000;

    /** Allowance for clock skew when deciding whether {@code latest.log} belongs to this launch. */
    static final long CLOCK_SLACK = 5_000;

    /** A previous session's log, its text, and whether the game shut itself down. */
    public record Log(Path file, String text, boolean endedCleanly) {
    }

    /** Whether {@code latest.log} was written during the current launch. */
    public static boolean writtenThisSession(Path latestLog, long sessionStarted) {
        // An unreadable time reads as 0, so such a file does not count as this session's. The
        // slack lets a file stamped up to 5 s before sessionStarted still count.
        return latestLog != null && Files.isRegularFile(latestLog)
            && modified(latestLog) >= sessionStarted - CLOCK_SLACK;
    }

    /** The most recent rotated log that predates this launch, or {@code null}. Debug logs are skipped. */
    public static Path previousLogFile(Path logsDir, long sessionStarted) {
        List<Path> logs = rotatedLogs(logsDir, sessionStarted);
        // rotatedLogs is sorted newest first.
        return logs.isEmpty() ? null : logs.get(0);
    }

    /**
     * {@link #previousLogFile} with its text read and its end judged. {@code null} when there
     * is no such log or it can't be read.
     */
    public static Log previousLog(Path logsDir, long sessionStarted) {
        Path file = previousLogFile(logsDir, sessionStarted);
        if (file == null) return null;
        String text = readGz(file);
        return text == null ? null : new Log(file, text, endedCleanly(text));
    }

    /**
     * Did the session stop normally? False when the log holds a crash marker; otherwise true
     * when {@link #CLEAN_STOP} is among its last {@link #CLEAN_STOP_TAIL} lines.
     */
    public static boolean endedCleanly(String log) {
        if (log == null || log.isEmpty()) return false;
        // A crash marker anywhere wins over a "Stopping!" line.
        if (log.contains("#@!@# Game crashed!") || log.contains("---- Minecraft Crash Report ----")) {
            return false;
        }
        // Without -1, trailing empty lines are dropped and don't use up the 200-line window.
        String[] lines = log.split("\\r?\\n");
        for (int i = lines.length - 1; i >= Math.max(0, lines.length - CLEAN_STOP_TAIL); i--) {
            if (lines[i].contains(CLEAN_STOP)) return true;
        }
        return false;
    }

    /**
     * The most recent crash file written before this launch that belongs with the previous
     * session, or {@code null}. With two or more rotated logs, it must be newer than the second
     * newest of them and at most {@link #LOOK_BACK} old; otherwise at most a day old.
     */
    public static Path previousCrashFile(Path gameDir, Path logsDir, long sessionStarted) {
        List<Path> logs = rotatedLogs(logsDir, sessionStarted);
        long start;
        // A crash file must be newer than the second-newest rotated log, so one no later than that
        // log is not offered. LOOK_BACK still caps the range.
        if (logs.size() >= 2) {
            start = Math.max(modified(logs.get(1)), sessionStarted - LOOK_BACK);
        } else {
            // Nothing older to date the previous session by: look back one day.
            start = sessionStarted - 24L * 60 * 60 * 1000;
        }
        Path best = null;
        long bestTime = Long.MIN_VALUE;
        for (Path candidate : crashCandidates(gameDir)) {
            long t = modified(candidate);
            // Strict bounds at both ends. On equal times the first candidate found wins, and
            // crash-reports are listed before hs_err files.
            if (t > start && t < sessionStarted && t > bestTime) {
                best = candidate;
                bestTime = t;
            }
        }
        return best;
    }

    /**
     * {@link #previousCrashFile} with its text. {@code null} when there is none, it is over
     * {@link #CRASH_LIMIT}, or it can't be read.
     */
    public static String previousCrash(Path gameDir, Path logsDir, long sessionStarted) {
        Path file = previousCrashFile(gameDir, logsDir, sessionStarted);
        if (file == null) return null;
        try {
            // Size is checked before reading, so an oversized file is never loaded.
            // Files.readString throws on malformed UTF-8, which also ends as null here.
            if (Files.size(file) > CRASH_LIMIT) return null;
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The previous session's log followed by this run's, each trimmed to half of
     * {@link LogTrimmer#MAX_CHARS}, one section per part.
     */
    public static String combine(Log previous, String current, List<String> packages) {
        // Each log is trimmed to 2,097,152 chars, so together they stay within MAX_CHARS plus the
        // headers.
        int half = LogTrimmer.MAX_CHARS / 2;
        StringBuilder out = new StringBuilder();
        // previous must not be null; a null current gives an empty section.
        out.append("==== previous session (").append(previous.file().getFileName())
            .append(previous.endedCleanly()
                ? ", shut down normally"
                : ", did not shut down normally")
            .append(") ====\n");
        out.append(LogTrimmer.trim(previous.text(), packages, LogTrimmer.HEAD, LogTrimmer.TAIL, LogTrimmer.AROUND, half));
        out.append("\n==== this session (latest.log) ====\n");
        out.append(current == null ? "" : LogTrimmer.trim(current, packages, LogTrimmer.HEAD, LogTrimmer.TAIL, LogTrimmer.AROUND, half));
        return out.toString();
    }

    /**
     * The rotated {@code .log.gz} files (not debug ones) modified within {@link #LOOK_BACK}
     * before this launch, newest first by modification time.
     */
    private static List<Path> rotatedLogs(Path logsDir, long sessionStarted) {
        if (logsDir == null || !Files.isDirectory(logsDir)) return List.of();
        // Files.list does not descend, so only the folder's own files are seen.
        try (Stream<Path> files = Files.list(logsDir)) {
            return files
                .filter(p -> {
                    String name = p.getFileName().toString();
                    return name.endsWith(".log.gz") && !name.startsWith("debug");
                })
                .filter(p -> modified(p) < sessionStarted
                    && modified(p) >= sessionStarted - LOOK_BACK)
                .sorted(Comparator.comparingLong(PreviousSession::modified).reversed())
                .toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Where a crash may be recorded: {@code crash-reports/*.txt} and {@code hs_err_pid*.log}
     * files in the game directory.
     */
    private static List<Path> crashCandidates(Path gameDir) {
        if (gameDir == null) return List.of();
        List<Path> out = new ArrayList<>();
        Path reports = gameDir.resolve("crash-reports");
        if (Files.isDirectory(reports)) {
            try (Stream<Path> files = Files.list(reports)) {
                files.filter(p -> p.getFileName().toString().endsWith(".txt")).forEach(out::add);
            } catch (IOException ignored) {
                // unreadable: nothing to offer
            }
        }
        if (Files.isDirectory(gameDir)) {
            try (Stream<Path> files = Files.list(gameDir)) {
                files.filter(p -> {
                    String name = p.getFileName().toString();
                    return name.startsWith("hs_err_pid") && name.endsWith(".log");
                }).forEach(out::add);
            } catch (IOException ignored) {
                // unreadable: nothing to offer
            }
        }
        return out;
    }

    /**
     * A gzipped log's text, or {@code null} for anything missing or corrupt. Of a very large
     * log only the later part is kept.
     */
    static String readGz(Path file) {
        try (InputStream raw = Files.newInputStream(file);
             InputStream in = new GZIPInputStream(raw)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[65536];
            int n;
            while ((n = in.read(chunk)) > 0) {
                // Held bytes stay within READ_LIMIT because the older half of what is held goes
                // before the chunk is added. Of a 100 MiB log, roughly the last 32 to 64 MiB
                // remain.
                if (out.size() + n > READ_LIMIT) {
                    // Keep the tail, where a clean stop would be.
                    byte[] keep = out.toByteArray();
                    out.reset();
                    // The cut can fall inside a line or a multi-byte character; decoding turns a
                    // broken sequence into a replacement character.
                    out.write(keep, keep.length / 2, keep.length - keep.length / 2);
                }
                out.write(chunk, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static long modified(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            // For every caller here, 0 sorts as oldest and falls before any window or session
            // start.
            return 0;
        }
    }
}
