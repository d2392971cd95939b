/*
 * Turns a printed Java stack trace into a short fingerprint, so that repeats of one crash can be
 * grouped. innermost finds the first top-level exception header that is followed by a frame and
 * splits the trace into its "Caused by" blocks, skipping suppressed sections. It then fills each
 * cause's elided frames from the block above it and returns the last block. of keeps that
 * exception's class, its top frame when that frame lies outside the given packages, and up to
 * MOD_FRAMES frames inside them, then hashes those lines. frame normalizes each frame token, so
 * hidden-class suffixes, lambda counters, accessor frames and the MIXIN-shaped method prefixes
 * don't split one crash into several signatures.
 */
package com.telrario.common.report;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Crash fingerprint for de-duplication: the innermost exception class, its
 * top frame, and its first few mod frames, with synthetic method names
 * normalized.
 */
public final class Signature {
    private Signature() {
    }

    /** {@code firstModFrame} is the index of the first mod frame among the innermost exception's frames. */
    public record Result(String exceptionClass, List<String> lines, String hash, int firstModFrame) {
    }

    /**
     * Cap on how many in-package frames go into the fingerprint; the search loop in of stops once
     * it has this many.
     */
    static final int MOD_FRAMES = 5;

    /**
     * An optional "Caused by: ", then a dotted class name with at least one dot, then an optional
     * ":" and message; group 1 is the class name.
     */
    private static final Pattern HEADER =
            Pattern.compile("^(?:Caused by: )?([A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)+)(?::.*)?$");
    /**
     * An indented "at" line; group 1 is everything before the opening parenthesis, including any
     * module or loader prefix.
     */
    private static final Pattern FRAME = Pattern.compile("^\\s+at\\s+([^(\\s]+)\\(.*$");
    private static final Pattern MORE = Pattern.compile("^\\s+\\.\\.\\. (\\d+) more\\s*$");
    private static final Pattern SUPPRESSED = Pattern.compile("^\\s+Suppressed: .*$");
    /**
     * Strips hidden-class suffixes, so "a.B$$Lambda$12/0x00ab.run" becomes "a.B.run".
     */
    private static final Pattern HIDDEN_CLASS = Pattern.compile("\\$\\$Lambda[^/]*/0x[0-9a-fA-F]+");
    /**
     * "lambda$tick$3" matches with group 1 "tick", and frame rewrites it to "lambda$tick".
     */
    private static final Pattern LAMBDA = Pattern.compile("^lambda\\$(.+)\\$\\d+$");
    private static final Pattern MIXIN = Pattern.compile("^([A-Za-z]+)\\$[a-z]{3}\\d{3}\\$");
    /**
     * Method names like "access$000"; frame drops such frames entirely.
     */
    private static final Pattern ACCESS = Pattern.compile("^access\\$\\d+$");

    /** Null when no trace or no mod frame is found in it. */
    public static Result of(String trace, List<String> packages) {
        // A null trace, or one with no top-level header directly followed by a frame, gives null
        // here.
        Block innermost = innermost(trace);
        if (innermost == null) {
            return null;
        }

        List<String> lines = new ArrayList<>();
        lines.add(innermost.exception);
        List<String> frames = innermost.frames;
        int firstMod = -1;
        List<String> mod = new ArrayList<>();
        // firstMod is an index into the innermost block's frames. For example, with frames
        // [java.util.X.a, com.mod.B.c, com.mod.D.e] and packages ["com.mod"], firstMod is 1 and
        // mod holds both com.mod frames.
        for (int i = 0; i < frames.size() && mod.size() < MOD_FRAMES; i++) {
            if (isMod(frames.get(i), packages)) {
                if (firstMod < 0) {
                    firstMod = i;
                }
                mod.add(frames.get(i));
            }
        }
        if (mod.isEmpty()) {
            return null;
        }
        // The top frame is added only when it is outside the packages, so it is never listed
        // twice; frames can't be empty here because mod is not.
        if (!frames.isEmpty() && !isMod(frames.getFirst(), packages)) {
            lines.add(frames.getFirst());
        }
        lines.addAll(mod);

        return new Result(innermost.exception, List.copyOf(lines), hash(lines), firstMod);
    }

    /** The same as the string form, on the throwable's printed trace. */
    public static Result of(Throwable t, List<String> packages) {
        return of(text(t), packages);
    }

    /** The throwable's printed stack trace, as the string form parses it. */
    public static String text(Throwable t) {
        var out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * The lines are joined with "\n" and hashed with SHA-256. Only the first 16 hex characters (64
     * bits) are kept.
     */
    static String hash(List<String> lines) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE platform is required to provide SHA-256, so this branch is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * One exception section of the trace; more holds the count from its "... n more" trailer and
     * stays 0 when there is none.
     */
    private static final class Block {
        final String exception;
        final List<String> frames = new ArrayList<>();
        int more;

        Block(String exception) {
            this.exception = exception;
        }
    }

    /** The deepest exception in the first trace's "Caused by" chain, with the frames its trailer elides filled in. */
    private static Block innermost(String text) {
        if (text == null) {
            return null;
        }
        String[] lines = text.split("\\r?\\n");
        int start = -1;
        // Skips any text before the trace by requiring a header that is not a cause and is
        // immediately followed by a frame line.
        for (int i = 0; i + 1 < lines.length; i++) {
            if (HEADER.matcher(lines[i]).matches()
                    && !lines[i].startsWith("Caused by: ")
                    && FRAME.matcher(lines[i + 1]).matches()) {
                start = i;
                break;
            }
        }
        if (start < 0) {
            return null;
        }

        List<Block> blocks = new ArrayList<>();
        boolean suppressed = false;
        for (int i = start; i < lines.length; i++) {
            String line = lines[i];
            Matcher header = HEADER.matcher(line);
            // After the first block, a header opens a new block only as "Caused by: "; any other
            // header falls through to the break below.
            if (header.matches() && (blocks.isEmpty() || line.startsWith("Caused by: "))) {
                blocks.add(new Block(header.group(1)));
                suppressed = false;
                continue;
            }
            if (SUPPRESSED.matcher(line).matches()) {
                suppressed = true;
                continue;
            }
            // Lines nested under a suppressed exception are skipped.
            if (suppressed && line.startsWith("\t\t")) {
                continue;
            }
            Matcher frame = FRAME.matcher(line);
            if (frame.matches()) {
                // Frames seen while suppressed is set are consumed but not recorded; suppressed is
                // cleared only by the next cause header.
                if (!suppressed) {
                    String f = frame(frame.group(1));
                    if (f != null) {
                        blocks.getLast().frames.add(f);
                    }
                }
                continue;
            }
            Matcher more = MORE.matcher(line);
            if (more.matches()) {
                if (!suppressed) {
                    blocks.getLast().more = Integer.parseInt(more.group(1));
                }
                continue;
            }
            // The first line of any other kind ends the trace, so log text after it is ignored.
            break;
        }

        // A cause's "... n more" trailer stands for the enclosing trace's last n frames; append them.
        for (int b = 1; b < blocks.size(); b++) {
            Block block = blocks.get(b);
            List<String> outer = blocks.get(b - 1).frames;
            // Blocks are extended in order, so a chain fills transitively. The cap matters because
            // frame may have dropped outer frames. For example, an outer block with 10 kept frames
            // and "... 3 more" gives the cause the outer block's last 3 frames.
            int n = Math.min(block.more, outer.size());
            block.frames.addAll(outer.subList(outer.size() - n, outer.size()));
        }
        return blocks.getLast();
    }

    private static String frame(String token) {
        String name = HIDDEN_CLASS.matcher(token).replaceAll("");
        // Drops a module or loader prefix up to the last slash, so
        // "java.base/java.lang.Thread.run" becomes "java.lang.Thread.run".
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        // A token with no dot, or one that starts with a dot, has no class part, and the frame is
        // dropped.
        if (dot <= 0) {
            return null;
        }
        String cls = name.substring(0, dot);
        String method = name.substring(dot + 1);
        if (ACCESS.matcher(method).matches()) {
            return null;
        }
        Matcher lambda = LAMBDA.matcher(method);
        if (lambda.matches()) {
            method = "lambda$" + lambda.group(1);
        }
        // A method starting with letters, "$", three lowercase letters, three digits and "$" loses
        // that tag: "handler$abc123$onTick" becomes "handler$onTick".
        method = MIXIN.matcher(method).replaceFirst("$1\\$");

        return cls + "." + method;
    }

    private static boolean isMod(String frame, List<String> packages) {
        for (String pkg : packages) {
            // The trailing dot stops a prefix like "com.mod" from matching "com.modx"; with an
            // empty package list nothing matches and of returns null.
            if (frame.startsWith(pkg + ".")) {
                return true;
            }
        }
        return false;
    }
}
