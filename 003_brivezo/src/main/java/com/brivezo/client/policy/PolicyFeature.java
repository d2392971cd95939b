package com.brivezo.client.policy;

import net.minecraft.network.chat.Component;

/**
 * Each id does three jobs: byId matches it against wire entries, it is appended to translation
 * keys, and it is looked up in the pack rule config. Renaming one changes all three.
 */
public enum PolicyFeature {

    EASY_PLACE("easy_place"),
    DRAG_PLACE("drag_place"),
    EASY_DESTROY("easy_destroy"),
    ANGEL_PLACEMENT("angel_placement"),
    AUTO_ROTATE("auto_rotate"),
    PRINTER("printer"),
    CREATE_SCHEMATICS("create_schematics"),
    PASTE("paste"),
    FREE_CAMERA("free_camera"),
    CARRIED_ITEMS("carried_items"),
    PLACEMENT_HINTS("placement_hints"),
    EXCAVATOR("excavator"),
    INVITES("invites");

    private final String id;

    PolicyFeature(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** Translation {@code buildprint.policy.feature.<id>}. */
    public Component displayName() {
        return Component.translatable("buildprint.policy.feature." + id);
    }

    /** Translation {@code buildprint.policy.feature.<id>.desc}. */
    public Component description() {
        return Component.translatable("buildprint.policy.feature." + id + ".desc");
    }

    /** Reverse lookup for the wire codec; {@code null} means an id this build
     *  doesn't know, which decoders must tolerate rather than choke on. */
    static PolicyFeature byId(String id) {
        // This is a linear scan over the constants. A null or unmatched id falls through to null.
        for (PolicyFeature f : values()) {
            if (f.id.equals(id)) {
                return f;
            }
        }
        return null;
    }
}
