/*
 * Turns one Input into either a JSON object, a multipart/form-data request body, or a readable
 * text dump. json builds the shared report object, and encode and asText both start from it.
 * encode then adds gzipped log and crash parts and the screenshot file, and asText appends the
 * remaining ticked attachment texts. Each optional piece is looked up by attachment type through
 * find. A missing or unticked attachment simply leaves its field or part out.
 */
package com.telrario.common.report;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/** Builds the report request: a JSON part named {@code report}, plus optional {@code log},
 *  {@code crash} and {@code screenshot} parts. The trace, system info, mod list and diagnostics
 *  travel inside the JSON. Plain Java, testable off-Minecraft. */
public final class ReportPayload {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private ReportPayload() {}

    /**
     * packages, attachments and each mods entry are read without null checks. Each mods array
     * needs at least two elements, and any beyond the second are ignored.
     */
    public record Input(ReportKind kind,
                        String modId, String modVersion,
                        List<String> packages,
                        String title, String body, String contact, String install,
                        String signature,               // null when unsigned
                        Map<String, Object> system,
                        List<String[]> mods,
                        String shaderPack,
                        List<Attachment> attachments) {}

    /** The encoded request body and its content type. */
    public record Encoded(byte[] body, String contentType) {}

    public static JsonObject json(Input in) {
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        o.addProperty("kind", in.kind().wire);
        JsonObject mod = new JsonObject();
        mod.addProperty("id", in.modId());
        mod.addProperty("version", in.modVersion());
        o.add("mod", mod);
        o.addProperty("title", in.title());
        if (in.body() != null && !in.body().isBlank()) o.addProperty("body", in.body());
        if (in.contact() != null && !in.contact().isBlank()) o.addProperty("contact", in.contact());
        o.addProperty("install", in.install());
        JsonArray pk = new JsonArray();
        // A null packages list throws here, and an empty list still writes an empty array.
        in.packages().forEach(pk::add);
        o.add("packages", pk);

        if (in.signature() != null) o.addProperty("signature", in.signature());

        var trace = find(in, Attachment.Type.TRACE);
        if (trace != null && trace.on) o.addProperty("trace", trace.text);
        if (on(in, Attachment.Type.SYSTEM) && in.system() != null) {
            // The map is turned into a JSON tree by Gson, so its values must be types Gson can
            // serialise.
            o.add("system", GSON.toJsonTree(in.system()));
        }
        if (on(in, Attachment.Type.MODS) && in.mods() != null) {
            JsonArray ms = new JsonArray();
            for (String[] m : in.mods()) {
                JsonArray tuple = new JsonArray();
                // Only the first two elements go into each tuple, and a shorter array throws
                // ArrayIndexOutOfBoundsException.
                tuple.add(m[0]);
                tuple.add(m[1]);
                ms.add(tuple);
            }
            o.add("mods", ms);
            // The shader pack is sent only alongside the mod list.
            if (in.shaderPack() != null) o.addProperty("shaderPack", in.shaderPack());
        }
        var state = find(in, Attachment.Type.STATE);
        if (state != null && state.on) {
            JsonArray diag = new JsonArray();
            // The -1 limit keeps trailing empty strings, so "a\nb\n" becomes ["a", "b", ""] and
            // line positions are preserved.
            for (String line : state.text.split("\n", -1)) diag.add(line);
            o.add("diagnostics", diag);
        }
        return o;
    }

    /** multipart/form-data. The "report" JSON is always present; the rest appear only when
     *  ticked. Pure byte assembly, so it's verifiable off-Minecraft. */
    public static Encoded encode(Input in) throws IOException {
        // Twelve random bytes give 24 hex characters, which makes it very unlikely that the
        // boundary also appears inside a part's data.
        String boundary = "----telrario-report-" + HexFormat.of().formatHex(randomBytes(12));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // This part has no filename, so it is sent as an ordinary form field, unlike the file
        // parts below.
        part(out, boundary, "report", null, "application/json; charset=utf-8",
                GSON.toJson(json(in)).getBytes(StandardCharsets.UTF_8));
        var log = find(in, Attachment.Type.LOG);
        if (log != null && log.on) {
            part(out, boundary, "log", "latest.log.gz", "application/gzip", gzip(log.text));
        }
        var crash = find(in, Attachment.Type.CRASH);
        if (crash != null && crash.on) {
            part(out, boundary, "crash", "crash.txt.gz", "application/gzip", gzip(crash.text));
        }
        var shot = find(in, Attachment.Type.SCREENSHOT);
        // When the screenshot file no longer exists, the part is dropped instead of failing. The
        // bytes are sent exactly as they are on disk.
        if (shot != null && shot.on && shot.image != null && Files.exists(shot.image)) {
            part(out, boundary, "screenshot", "screenshot.jpg", "image/jpeg", Files.readAllBytes(shot.image));
        }

        // The closing delimiter adds "--" after the boundary and must come after every part.
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        return new Encoded(out.toByteArray(), "multipart/form-data; boundary=" + boundary);
    }

    /** The plain-text rendering of the whole report: the pretty-printed JSON followed by the
     *  text of each ticked attachment not already in it. */
    public static String asText(Input in) {
        StringBuilder b = new StringBuilder();
        // A separate pretty-printing Gson is used here, while the shared GSON keeps the request
        // compact.
        b.append(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(json(in))).append('\n');
        for (var a : in.attachments()) {
            // System, mods, state and trace are already in the JSON above.
            if (!a.on || a.text == null || a.type == Attachment.Type.SYSTEM
                    || a.type == Attachment.Type.MODS || a.type == Attachment.Type.STATE
                    || a.type == Attachment.Type.TRACE) continue;
            // Log, crash and any other ticked attachment with text each get a header named by its
            // type key.
            b.append("\n===== ").append(a.type.key).append(" =====\n").append(a.text).append('\n');
        }
        return b.toString();
    }

    private static boolean on(Input in, Attachment.Type t) {
        var a = find(in, t);
        return a != null && a.on;
    }

    /**
     * Returns the first attachment of the type, so any later duplicate of that type is ignored by
     * every caller.
     */
    static Attachment find(Input in, Attachment.Type t) {
        for (var a : in.attachments()) if (a.type == t) return a;
        return null;
    }

    private static void part(ByteArrayOutputStream out, String boundary, String name,
                             String filename, String contentType, byte[] data) throws IOException {
        StringBuilder h = new StringBuilder();
        h.append("--").append(boundary).append("\r\n");
        h.append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (filename != null) h.append("; filename=\"").append(filename).append('"');
        // The blank line made by the second CRLF pair separates the part headers from its data.
        h.append("\r\nContent-Type: ").append(contentType).append("\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        // The CRLF after the data ends the part, so the next boundary line starts on a line of its
        // own.
        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Closing the stream at the end of the try block writes the gzip trailer, so b is complete
        // only after that point.
        try (GZIPOutputStream g = new GZIPOutputStream(b)) {
            g.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return b.toByteArray();
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        // Each call creates its own SecureRandom, and it is used only for the boundary.
        new SecureRandom().nextBytes(b);
        return b;
    }
}
