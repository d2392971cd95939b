package com.brivezo.marketplace;

import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** This install's block and entity namespaces, as a comma-separated header value. */
public final class InstalledContent {

    private static final int MAX_NAMESPACES = 400;
    /**
     * Caches the result; "" marks an unusable result, so a failure or overflow is not recomputed.
     */
    private static volatile String header;

    private InstalledContent() {}

    /** The header value, or null when the registries are unreadable or list too many
     *  namespaces. */
    public static String header() {
        String h = header;
        if (h == null) h = header = compute();
        // The empty marker is reported to callers as null.
        return h.isEmpty() ? null : h;
    }

    private static String compute() {
        TreeSet<String> namespaces = new TreeSet<>();
        try {
            for (Identifier id : BuiltInRegistries.BLOCK.keySet()) namespaces.add(id.getNamespace());
            for (Identifier id : BuiltInRegistries.ENTITY_TYPE.keySet()) namespaces.add(id.getNamespace());
        } catch (Exception e) {
            return "";
        }
        // "minecraft" is removed, then put first, so it always leads and the other namespaces
        // follow in sorted order. The 400 limit counts only the others; 401 of them gives null.
        namespaces.remove("minecraft");
        if (namespaces.size() > MAX_NAMESPACES) return "";
        StringBuilder sb = new StringBuilder("minecraft");
        for (String ns : namespaces) sb.append(',').append(ns);
        return sb.toString();
    }
}
