// Part of the backend stand-in: the marketplace's listings, votes, downloads and publishing, kept in memory.
package backend;

import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class Marketplace {
    /** One listing as stored; {@link #view} turns it into the wire form for a user. */
    public static final class Item {
        public String slug, title, description = "", author, category = "other", format, fileName, contentHash, fileSha;
        public List<String> tags = new ArrayList<>();
        /** Namespaces besides "minecraft" the build needs. */
        public List<String> mods = new ArrayList<>();
        public byte[] file = new byte[0];
        public final List<String> previewIds = new ArrayList<>();
        public final Set<String> likes = new HashSet<>();
        public int downloads;
        public boolean picked;
        public long createdAt, updatedAt;
        public Integer blockCount, sizeX, sizeY, sizeZ;
    }

    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, byte[]> previews = new LinkedHashMap<>();
    private String base = "";
    /** The signed-in accounts by access token (the account server's); a token not among them is its own user. */
    Map<String, String> accounts = Map.of();

    /** Adds a listing as if published by {@code author}; for the start and tests. */
    public synchronized Item add(Item item) {
        if (item.slug == null) item.slug = slugFor(item.title);
        if (item.contentHash == null) item.contentHash = ContentHash.of(item.file);
        if (item.createdAt == 0) item.createdAt = item.updatedAt = System.currentTimeMillis();
        items.put(item.slug, item);
        return item;
    }

    /** Stores a preview image; its URL is {@code <base>/marketplace/previews/<id>}. */
    public synchronized String addPreview(byte[] png) {
        String id = "p" + (previews.size() + 1);
        previews.put(id, png);
        return id;
    }

    synchronized BackendServer.Response handle(BackendServer.Request req) {
        base = "http://" + req.headers().getOrDefault("host", "127.0.0.1");
        String[] p = req.path().substring(1).split("/");
        String user = req.user() == null ? null : accounts.getOrDefault(req.user(), req.user());
        if (p.length == 2 && p[1].equals("facets") && req.method().equals("GET")) return facets(req);
        if (p.length == 3 && p[1].equals("duplicates")) return duplicate(BackendServer.decode(p[2]), user);
        if (p.length == 3 && p[1].equals("previews")) {
            byte[] png = previews.get(p[2]);
            return png == null ? BackendServer.Response.error(404, "not_found") : new BackendServer.Response(200, "image/png", png);
        }
        if (p.length < 2 || !p[1].equals("listings")) return BackendServer.Response.error(404, "not_found");
        if (p.length == 2) return req.method().equals("POST") ? publish(req, user) : browse(req, user);
        Item item = items.get(BackendServer.decode(p[2]));
        if (item == null) return BackendServer.Response.error(404, "not_found");
        if (p.length == 3) return BackendServer.Response.json(200, view(item, user));
        if (p[3].equals("download")) {
            item.downloads++;
            return new BackendServer.Response(200, "application/octet-stream", item.file);
        }
        if (p[3].equals("vote") && req.method().equals("POST")) {
            if (user == null) return BackendServer.Response.error(401, "sign_in_required");
            String value = Json.GSON.fromJson(req.text(), JsonObject.class).get("value").getAsString();
            if (value.equals("like")) item.likes.add(user);
            else if (value.equals("none")) item.likes.remove(user);
            else return BackendServer.Response.error(400, "bad_vote");
            return BackendServer.Response.json(200, view(item, user));
        }
        return BackendServer.Response.error(404, "not_found");
    }

    /** Listings a browse may show, and how many a mod filter hid. */
    private List<Item> visible(BackendServer.Request req, int[] hidden) {
        String installed = req.headers().get("x-installed-content");
        boolean filter = installed != null && !"true".equals(req.query().get("any_mods"));
        Set<String> have = installed == null ? Set.of() : Set.of(installed.split(","));
        List<Item> out = new ArrayList<>();
        for (Item i : items.values()) {
            if (filter && !have.containsAll(i.mods)) hidden[0]++;
            else out.add(i);
        }
        return out;
    }

    private BackendServer.Response browse(BackendServer.Request req, String user) {
        int[] hidden = {0};
        String q = req.query().getOrDefault("q", "").toLowerCase(Locale.ROOT);
        String category = req.query().get("category");
        boolean picked = "true".equals(req.query().get("picked"));
        List<Item> found = new ArrayList<>();
        for (Item i : visible(req, hidden)) {
            if (category != null && !category.equals(i.category)) continue;
            if (picked && !i.picked) continue;
            String hay = (i.title + " " + i.description + " " + String.join(" ", i.tags)).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && !hay.contains(q)) continue;
            found.add(i);
        }
        Comparator<Item> order = switch (req.query().getOrDefault("sort", "new")) {
            case "popular", "likes" -> Comparator.comparingInt((Item i) -> i.likes.size()).reversed();
            case "downloads" -> Comparator.comparingInt((Item i) -> i.downloads).reversed();
            default -> Comparator.comparingLong((Item i) -> i.createdAt).reversed();
        };
        found.sort(order.thenComparing(i -> i.slug));
        int offset = Integer.parseInt(req.query().getOrDefault("offset", "0"));
        int limit = Integer.parseInt(req.query().getOrDefault("limit", "24"));
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) page.add(view(found.get(i), user));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", page);
        out.put("total", found.size());
        out.put("offset", offset);
        out.put("limit", limit);
        out.put("mods_auto", req.headers().containsKey("x-installed-content") && !"true".equals(req.query().get("any_mods")));
        out.put("mods_hidden", hidden[0]);
        return BackendServer.Response.json(200, out);
    }

    private BackendServer.Response facets(BackendServer.Request req) {
        Map<String, Integer> counts = new TreeMap<>();
        for (Item i : visible(req, new int[1])) counts.merge(i.category, 1, Integer::sum);
        List<Object> categories = new ArrayList<>();
        counts.forEach((value, count) -> categories.add(Map.of("value", value, "count", count)));
        return BackendServer.Response.json(200, Map.of("categories", categories));
    }

    private BackendServer.Response duplicate(String hash, String user) {
        for (Item i : items.values()) {
            if (hash.equals(i.contentHash)) {
                return BackendServer.Response.json(200, Map.of("duplicate", true, "own", i.author.equals(user), "title", i.title));
            }
        }
        return BackendServer.Response.json(200, Map.of("duplicate", false, "own", false));
    }

    private BackendServer.Response publish(BackendServer.Request req, String user) {
        if (user == null) return BackendServer.Response.error(401, "sign_in_required");
        Item item = new Item();
        item.author = user;
        for (Multipart.Part part : Multipart.parse(req)) {
            switch (part.name()) {
                case "title" -> item.title = part.text();
                case "category" -> item.category = part.text();
                case "description" -> item.description = part.text();
                case "tags" -> item.tags = Arrays.stream(part.text().split(",")).map(String::trim).filter(t -> !t.isEmpty()).toList();
                case "content_hash" -> item.contentHash = part.text();
                case "block_count" -> item.blockCount = Integer.valueOf(part.text());
                case "size_x" -> item.sizeX = Integer.valueOf(part.text());
                case "size_y" -> item.sizeY = Integer.valueOf(part.text());
                case "size_z" -> item.sizeZ = Integer.valueOf(part.text());
                case "file" -> {
                    item.file = part.data();
                    item.fileName = part.fileName();
                }
                case "shot" -> item.previewIds.add(addPreview(part.data()));
                default -> { }
            }
        }
        if (item.title == null || item.title.isBlank() || item.file.length == 0) return BackendServer.Response.error(400, "title_and_file_required");
        item.fileSha = sha256(item.file);
        // The site works out the blocks' content hash from the file itself, so the same build saved again is a duplicate too.
        if (item.contentHash == null) item.contentHash = ContentHash.of(item.file);
        for (Item other : items.values()) {
            if (other.fileSha != null && other.fileSha.equals(item.fileSha) || item.contentHash != null && item.contentHash.equals(other.contentHash)) {
                return BackendServer.Response.error(409, "duplicate");
            }
        }
        String name = item.fileName == null ? "" : item.fileName;
        item.format = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "litematic";
        add(item);
        return BackendServer.Response.json(200, view(item, user));
    }

    private Map<String, Object> view(Item i, String user) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", i.slug);
        v.put("slug", i.slug);
        v.put("title", i.title);
        v.put("description", i.description);
        v.put("author", i.author);
        v.put("category", i.category);
        v.put("format", i.format);
        v.put("file_name", i.fileName);
        v.put("file_size", i.file.length);
        v.put("block_count", i.blockCount);
        v.put("size_x", i.sizeX);
        v.put("size_y", i.sizeY);
        v.put("size_z", i.sizeZ);
        v.put("modded", !i.mods.isEmpty());
        v.put("tags", i.tags);
        v.put("downloads", i.downloads);
        v.put("likes", i.likes.size());
        v.put("dislikes", 0);
        v.put("my_vote", user != null && i.likes.contains(user) ? "like" : "none");
        v.put("picked", i.picked);
        v.put("is_owner", user != null && user.equals(i.author));
        v.put("created_at", i.createdAt);
        v.put("updated_at", i.updatedAt);
        List<String> urls = i.previewIds.stream().map(id -> base + "/marketplace/previews/" + id).toList();
        v.put("preview_url", urls.isEmpty() ? null : urls.get(0));
        v.put("preview_urls", urls);
        v.put("preview_ids", i.previewIds);
        v.put("download_url", base + "/marketplace/listings/" + i.slug + "/download");
        return v;
    }

    private String slugFor(String title) {
        String s = (title == null ? "build" : title).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (s.isEmpty()) s = "build";
        String slug = s;
        for (int n = 2; items.containsKey(slug); n++) slug = s + "-" + n;
        return slug;
    }

    static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
