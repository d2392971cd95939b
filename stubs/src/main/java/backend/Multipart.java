// Part of the backend stand-in: reads multipart/form-data bodies into named parts.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Multipart {
    record Part(String name, String fileName, byte[] data) {
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    private Multipart() {}

    static List<Part> parse(BackendServer.Request req) {
        String type = req.headers().getOrDefault("content-type", "");
        int b = type.indexOf("boundary=");
        if (b < 0) throw new IllegalArgumentException("not multipart");
        byte[] delimiter = ("--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = req.body();
        List<Part> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            parts.add(new Part(attr(headers, "name"), attr(headers, "filename"),
                Arrays.copyOfRange(body, headersEnd + 4, next - 2)));
            at = next;
        }
        return parts;
    }

    private static String attr(String headers, String name) {
        int i = headers.indexOf(" " + name + "=\"");
        if (i < 0) i = headers.indexOf(";" + name + "=\"");
        if (i < 0) return null;
        int from = i + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
