package com.telrario.common.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strips the player's identity and secrets out of log text.
 *
 * <p>{@link #scrub(String, Context)} returns the cleaned text together with what was removed,
 * counted by {@link Kind}. It is built only from its inputs (text in, text out, counts).
 *
 * <p>The values known from the {@link Context} are removed by name first: the game folder, the
 * world folders and server addresses, the player name and UUID. The patterns after that catch
 * what none of these know about: other names, connection strings and paths, keys and tokens,
 * email addresses, UUIDs and IP addresses. A line with {@code [CHAT]} or {@code --accessToken}
 * is dropped whole.
 */
public final class LogScrubber {

    private LogScrubber() {
    }

    /** What a scrub knows about the surrounding setup. */
    public record Context(
        String player,           // the name this account logs in under (may be null)
        String uuid,             // and its profile id (may be null)
        String home,             // the real game folder
        List<String> worlds,     // world folder names
        List<String> servers)    // server addresses
    {
        /**
         * Used by scrub in place of a null context: nothing is known, so only the generic patterns
         * apply.
         */
        public static final Context NONE = new Context(null, null, null, List.of(), List.of());

        /**
         * Null lists become empty and the rest are copied as unmodifiable lists, so scrub can loop
         * over both without checks. A null element in either list throws here.
         */
        public Context {
            worlds = worlds == null ? List.of() : List.copyOf(worlds);
            servers = servers == null ? List.of() : List.copyOf(servers);
        }
    }

    /** The cleaned text and the count of each thing removed. */
    public record Result(String text, Map<Kind, Integer> counts) {
        public int total() {
            int sum = 0;
            for (int n : counts.values()) sum += n;
            return sum;
        }

        /** The counts from several results, summed by kind, for one combined summary. */
        public static Map<Kind, Integer> sum(List<Result> results) {
            // An EnumMap, so the summed kinds come out in declaration order.
            Map<Kind, Integer> out = new EnumMap<>(Kind.class);
            for (Result r : results) r.counts.forEach((k, v) -> out.merge(k, v, Integer::sum));
            return out;
        }
    }

    /**
     * Declaration order is the order nonZero reports kinds in.
     */
    public enum Kind { CHAT, NAME, PATH, ADDRESS, SECRET, EMAIL, ID, WORLD }

    /** A whole line dropped: chat lines logged with {@code [CHAT]}, and any line with {@code --accessToken}. */
    private static final Pattern DROP_LINE = Pattern.compile(
        "(?m)^[^\\n]*(?:\\[CHAT]|--accessToken)[^\\n]*(?:\\r?\\n|$)");

    /** {@code Authorization: Bearer xyz} and friends. */
    private static final Pattern BEARER = Pattern.compile("Bearer\\s+[A-Za-z0-9._~+/=-]+");

    /**
     * {@code key=value} and {@code key: value} pairs whose key names a secret, in any case. The
     * key must not be the end of a longer name, and an optional opening quote stays outside the
     * value.
     */
    private static final Pattern KEY_VALUE = Pattern.compile(
        "(?i)(?<![A-Za-z0-9_])"
            + "(accessToken|access_token|token|sessionId|session_id|password|passwd|secret|"
            + "apikey|api_key|api-key)"
            + "(\\s*[=:]\\s*)(\"?)([^\\s\"',;]+)");

    /** A JWT. Three dot-separated base64url segments, the first always starting {@code eyJ}. */
    private static final Pattern JWT = Pattern.compile(
        "eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");

    /** Mail addresses: the usual user@domain shape. */
    private static final Pattern EMAIL = Pattern.compile(
        "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

    /** A {@code "Connecting to host, port"} line. */
    private static final Pattern CONNECTING =
        Pattern.compile("(Connecting to )([^,\\s]+)(, ?\\d+)");

    /** A {@code "Setting user: Name"} line. */
    private static final Pattern SETTING_USER =
        Pattern.compile("(Setting user: )(\\S+)");

    /** Any UUID not already removed as the player's own. */
    private static final Pattern UUID = Pattern.compile(
        "(?i)(?<![0-9a-f])[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}(?![0-9a-f])");

    /** Paths under a Windows user directory. */
    private static final Pattern HOME_WINDOWS =
        Pattern.compile("(?i)[A-Z]:[\\\\/]Users[\\\\/][^\\\\/\\r\\n]+");

    /** Paths under a Unix home. */
    private static final Pattern HOME_UNIX =
        Pattern.compile("(?<![A-Za-z0-9_~])/(?:Users|home)/[^/\\s]+");

    /**
     * An IPv6 candidate: a run of hex digits and colons, validated by {@link #isIpv6(String)},
     * which asks for at least two colons, a hex letter, and three groups. That keeps
     * {@code 12:30:05} and {@code 3:4} out.
     */
    private static final Pattern IPV6_CANDIDATE = Pattern.compile(
        "(?<![A-Za-z0-9_.:])[0-9A-Fa-f:]{2,}(?![A-Za-z0-9_.:])");

    private static final String OCTET = "(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    /**
     * An IPv4 address, not inside a longer dotted run of digits (so a version string like
     * {@code 1.2.3.4.5} is left alone). Loopback is kept, see {@link #isLocal}.
     */
    private static final Pattern IPV4 = Pattern.compile(
        "(?<![\\d.])" + OCTET + "(?:\\." + OCTET + "){3}(?!\\.?\\d)");

    /**
     * A long run of base64/hex-ish characters with no separators; the shape of tokens whose
     * key name didn't give them away. {@link #looksRandom} keeps it away from plain words.
     */
    private static final Pattern LONG_TOKEN =
        Pattern.compile("(?<![A-Za-z0-9_-])[A-Za-z0-9_-]{32,}(?![A-Za-z0-9_-])");

    public static Result scrub(String text, Context ctx) {
        // Null text comes back as "", with an empty, unmodifiable count map.
        if (text == null || text.isEmpty()) return new Result(text == null ? "" : text, Collections.emptyMap());
        if (ctx == null) ctx = Context.NONE;

        Map<Kind, Integer> counts = new EnumMap<>(Kind.class);
        String t = text;

        // Whole lines first.
        t = replace(t, DROP_LINE, m -> "", m -> m.group().contains("[CHAT]") ? Kind.CHAT : Kind.SECRET, counts);

        // The values we hold directly: the real game folder, world folders, server addresses,
        // and the player's name and id.
        if (notBlank(ctx.home())) {
            // Trailing separators are trimmed so "/home/someone/" still matches
            // "/home/someone/logs". The lookahead stops a prefix match: a home of "/home/al"
            // leaves "/home/alice" for HOME_UNIX. This match is case-sensitive.
            String home = trimSeparator(ctx.home());
            t = replace(t, Pattern.compile(Pattern.quote(home) + "(?![A-Za-z0-9_.-])"),
                m -> "~", m -> Kind.PATH, counts);
        }
        // Known values go before the generic patterns so each is counted under its own kind. The
        // "<server>" and "<player>" placeholders let CONNECTING and SETTING_USER skip them without
        // counting them again.
        for (String world : ctx.worlds()) t = literal(t, world, "<world>", Kind.WORLD, counts);
        for (String server : ctx.servers()) t = literal(t, server, "<server>", Kind.ADDRESS, counts);
        // A name under three characters is never replaced; literal would skip it as well.
        if (notBlank(ctx.player()) && ctx.player().length() >= 3) {
            t = literal(t, ctx.player(), "<player>", Kind.NAME, counts);
        }
        if (notBlank(ctx.uuid())) {
            // Both the dashed and the undashed form are removed, in any case. The hex boundaries
            // keep it from matching inside a longer hex run.
            String dashed = ctx.uuid().toLowerCase(Locale.ROOT);
            String plain = dashed.replace("-", "");
            Pattern own = Pattern.compile("(?i)(?<![0-9a-f])(?:" + Pattern.quote(dashed)
                + "|" + Pattern.quote(plain) + ")(?![0-9a-f])");
            t = replace(t, own, m -> "<uuid>", m -> Kind.ID, counts);
        }

        // Then the shapes that give themselves away anywhere.
        t = replace(t, BEARER, m -> "Bearer <secret>", m -> Kind.SECRET, counts);
        // A value already "<secret>" is kept and not counted, so scrubbing output again adds
        // nothing. The quote stays outside the value: token="abc" becomes token="<secret>".
        t = replace(t, KEY_VALUE, m -> m.group(4).equals("<secret>") ? m.group()
            : m.group(1) + m.group(2) + m.group(3) + "<secret>",
            m -> m.group(4).equals("<secret>") ? null : Kind.SECRET, counts);
        t = replace(t, JWT, m -> "<secret>", m -> Kind.SECRET, counts);
        t = replace(t, EMAIL, m -> "<email>", m -> Kind.EMAIL, counts);
        // Server addresses from their log lines, beyond the ones named in the context.
        t = replace(t, CONNECTING, m -> m.group(2).equals("<server>") ? m.group()
            : m.group(1) + "<server>"
                + m.group(3),
            m -> m.group(2).equals("<server>") ? null : Kind.ADDRESS, counts);
        // The same for a name already replaced as the context's player.
        t = replace(t, SETTING_USER, m -> m.group(2).equals("<player>") ? m.group()
            : m.group(1) + "<player>",
            m -> m.group(2).equals("<player>") ? null : Kind.NAME, counts);
        // The player's own id is already "<uuid>" by now, so it is not counted again here.
        t = replace(t, UUID, m -> "<uuid>", m -> Kind.ID, counts);

        // Anyone's paths, and loose addresses (loopback is kept).
        t = replace(t, HOME_WINDOWS, m -> "~", m -> Kind.PATH, counts);
        t = replace(t, HOME_UNIX, m -> "~", m -> Kind.PATH, counts);
        // Runs of hex and colons that fail isIpv6, such as clock times, are put back unchanged and
        // not counted.
        t = replace(t, IPV6_CANDIDATE, m -> isIpv6(m.group()) ? "<ip>" : m.group(),
            m -> isIpv6(m.group()) ? Kind.ADDRESS : null, counts);
        t = replace(t, IPV4, m -> isLocal(m.group()) ? m.group() : "<ip>",
            m -> isLocal(m.group()) ? null : Kind.ADDRESS, counts);

        // Finally the generic long tokens, last, after anything more specific has had its turn.
        t = replace(t, LONG_TOKEN, m -> looksRandom(m.group()) ? "<secret>" : m.group(),
            m -> looksRandom(m.group()) ? Kind.SECRET : null, counts);

        return new Result(t, counts);
    }

    /** Replace every match, counting each replacement under the kind it returned (or not at all). */
    private static String replace(String text, Pattern p, Function<Matcher, String> with,
                                  Function<Matcher, Kind> kind,
                                  Map<Kind, Integer> counts) {
        Matcher m = p.matcher(text);
        // Returns the same string, without copying, when nothing matches.
        if (!m.find()) return text;
        StringBuilder out = new StringBuilder(text.length());
        do {
            // A null kind means the match was put back as it was, so it is not counted.
            Kind k = kind.apply(m);
            // quoteReplacement keeps "$" and "\" in the replacement literal. Without it, matched
            // text put back unchanged could throw or expand group references.
            m.appendReplacement(out, Matcher.quoteReplacement(with.apply(m)));
            if (k != null) counts.merge(k, 1, Integer::sum);
        } while (m.find());
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Remove a value we know literally, in any case, as long as it isn't buried inside a longer
     * name. A value that starts or ends with a symbol gets no boundary check on that side.
     * Values shorter than three characters are left alone.
     */
    private static String literal(String text, String value, String placeholder, Kind kind,
                                  Map<Kind, Integer> counts) {
        // A value under three characters once trimmed is never replaced; the trimmed form is what
        // gets matched.
        if (!notBlank(value) || value.trim().length() < 3) return text;
        String name = value.trim();
        // A boundary is added only on a side whose end character is a letter, digit or underscore.
        // "Steve" will not match inside "Steve123", while "[Hub]" needs no check and matches
        // anywhere.
        String before = Character.isLetterOrDigit(name.charAt(0)) || name.charAt(0) == '_'
            ? "(?<![A-Za-z0-9_])" : "";
        char last = name.charAt(name.length() - 1);
        String after = Character.isLetterOrDigit(last) || last == '_' ? "(?![A-Za-z0-9_])" : "";
        // UNICODE_CASE makes the case-insensitive match cover non-ASCII names too.
        Pattern p = Pattern.compile(before + Pattern.quote(name) + after,
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return replace(text, p, m -> placeholder, m -> kind, counts);
    }

    /** Is this candidate really an IPv6 address rather than clock times and ratios? */
    private static boolean isIpv6(String s) {
        // Example: "2001:db8::1" has three colons, hex letters and three non-empty groups, so it
        // passes. "12:30:05" has no hex letter and "ab:cd" only one colon, so both fail.
        int colons = 0;
        boolean letter = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ':') colons++;
            else if ((c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) letter = true;
        }
        if (colons < 2 || !letter) return false;
        int groups = 0;
        // Empty parts from "::" are not counted as groups.
        for (String part : s.split(":")) if (!part.isEmpty()) groups++;
        return groups >= 3;
    }

    /** Loopback and the unspecified address, which reveal nobody. */
    private static boolean isLocal(String ip) {
        return ip.equals("127.0.0.1") || ip.equals("0.0.0.0");
    }

    /** Does this run look like a secret rather than a stack-trace symbol or a class name? */
    private static boolean looksRandom(String s) {
        // Needs upper case, lower case and at least four digits. A long name made of letters alone
        // fails on the digits, and a one-case hex run fails on case.
        boolean upper = false;
        boolean lower = false;
        int digits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 'A' && c <= 'Z') upper = true;
            else if (c >= 'a' && c <= 'z') lower = true;
            else if (c >= '0' && c <= '9') digits++;
        }
        return upper && lower && digits >= 4;
    }

    /** Drop trailing separators so {@code /home/someone/} matches {@code /home/someone/...}. */
    private static String trimSeparator(String path) {
        String p = path;
        // Stops at one character, so a root "/" is not cut to an empty string.
        while (p.length() > 1 && (p.endsWith("/") || p.endsWith("\\"))) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

    /** The kinds actually seen, in a stable order, for the summary line. */
    public static List<Map.Entry<Kind, Integer>> nonZero(Map<Kind, Integer> counts) {
        List<Map.Entry<Kind, Integer>> out = new ArrayList<>();
        // Walks Kind.values() rather than the map, so the order is declaration order whatever map
        // type is passed in.
        for (Kind k : Kind.values()) {
            int n = counts.getOrDefault(k, 0);
            if (n > 0) out.add(Map.entry(k, n));
        }
        return out;
    }
}
