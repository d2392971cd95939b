package com.brivezo.marketplace;

import com.brivezo.Buildprint;
import com.brivezo.compat.TextureCompat;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Listing preview images as textures. {@link #get} starts a fetch and answers null until the
 * image is uploaded; at most {@value #MAX_FETCHES} fetches run at once, prioritized URLs first.
 * Beyond {@value #MAX_TEXTURES} textures the least recently drawn unprotected ones are released.
 */
public final class ThumbnailCache {

    private static final int MAX_TEXTURES = 96;
    private static final int MAX_FETCHES = 4;

    /** Access-ordered, so iteration starts at the least recently used. */
    private static final Map<String, Identifier> TEXTURES = new LinkedHashMap<>(16, 0.75f, true);
    private static final Map<Identifier, int[]> SIZES = new HashMap<>();
    private static final Deque<String> QUEUE = new ArrayDeque<>();
    private static final Set<String> IN_FLIGHT = new HashSet<>();
    private static final Set<String> FAILED = new HashSet<>();
    private static Set<String> protectedUrls = Set.of();
    private static int next;

    private ThumbnailCache() {}

    /** The texture of {@code url}, or null while it loads (or failed). */
    public static synchronized Identifier get(String url) {
        if (url == null) return null;
        Identifier tex = TEXTURES.get(url);
        if (tex != null) return tex;
        if (!FAILED.contains(url) && !IN_FLIGHT.contains(url) && !QUEUE.contains(url)) QUEUE.addLast(url);
        pump();
        return null;
    }

    /** Width and height of a texture from this cache, or null. */
    public static synchronized int[] size(Identifier id) {
        return SIZES.get(id);
    }

    /** Fetch these before anything already queued. */
    public static synchronized void prioritize(List<String> urls) {
        if (urls == null) return;
        for (int i = urls.size() - 1; i >= 0; i--) {
            String url = urls.get(i);
            if (url == null || TEXTURES.containsKey(url) || IN_FLIGHT.contains(url) || FAILED.contains(url)) continue;
            QUEUE.remove(url);
            QUEUE.addFirst(url);
        }
        pump();
    }

    /** These stay loaded however many others arrive. */
    public static synchronized void setProtected(List<String> urls) {
        protectedUrls = urls == null ? Set.of() : new HashSet<>(urls);
    }

    /** Called once per drawn frame: releases what is over the limit. */
    public static synchronized void beginFrame() {
        Iterator<Map.Entry<String, Identifier>> it = TEXTURES.entrySet().iterator();
        while (TEXTURES.size() > MAX_TEXTURES && it.hasNext()) {
            Map.Entry<String, Identifier> eldest = it.next();
            if (protectedUrls.contains(eldest.getKey())) continue;
            release(eldest.getValue());
            SIZES.remove(eldest.getValue());
            it.remove();
        }
    }

    private static void pump() {
        while (IN_FLIGHT.size() < MAX_FETCHES && !QUEUE.isEmpty()) {
            String url = QUEUE.pollFirst();
            IN_FLIGHT.add(url);
            fetch(url);
        }
    }

    private static void fetch(String url) {
        HttpRequest request;
        try {
            request = MarketplaceApi.SESSION.authorized(
                    HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20)).GET(), url).build();
        } catch (RuntimeException e) {
            done(url, null, null);
            return;
        }
        MarketplaceApi.SESSION.http().sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(response -> {
                    if (response.statusCode() / 100 != 2) throw new MarketplaceApi.HttpException(response.statusCode(), null);
                    try {
                        return NativeImage.read(new ByteArrayInputStream(response.body()));
                    } catch (java.io.IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                })
                .whenComplete((image, err) -> Minecraft.getInstance().execute(() -> done(url, image, err)));
    }

    private static synchronized void done(String url, NativeImage image, Throwable err) {
        IN_FLIGHT.remove(url);
        if (image == null) {
            FAILED.add(url);
            if (err != null) Buildprint.LOGGER.debug("BuildPrint: thumbnail {} failed: {}", url, err.toString());
        } else {
            Identifier id = Identifier.fromNamespaceAndPath(Buildprint.MOD_ID,
                    "market/thumb_" + (next++) + "_" + Integer.toHexString(url.hashCode()).toLowerCase(Locale.ROOT));
            try {
                int w = image.getWidth(), h = image.getHeight();
                TextureCompat.register(id, "BuildPrint thumbnail", image);
                TEXTURES.put(url, id);
                SIZES.put(id, new int[]{w, h});
            } catch (RuntimeException e) {
                image.close();
                FAILED.add(url);
                Buildprint.LOGGER.debug("BuildPrint: thumbnail {} not registered: {}", url, e.toString());
            }
        }
        pump();
    }

    private static void release(Identifier id) {
        try {
            Minecraft.getInstance().getTextureManager().release(id);
        } catch (Throwable ignored) {
            // A texture that cannot be released is only memory.
        }
    }
}
