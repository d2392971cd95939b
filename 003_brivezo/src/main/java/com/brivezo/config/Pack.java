package com.brivezo.config;

import com.brivezo.client.BuildprintClient;
import com.telrario.common.feedback.Tone;

import net.minecraft.network.chat.Component;

/**
 * Feature gating. Whether a feature is enabled is read from the config file via
 * {@link #allows(String)}.
 */
public final class Pack {
    // Feature keys the gates read.
    public static final String MARKETPLACE = "marketplace";
    public static final String BUILD_TOGETHER = "build_together";

    private Pack() {}

    /** Is {@code feature} enabled? */
    public static boolean allows(String feature) {
        // Gating is answered by the config file, not by BuildprintConfig fields.
        return ConfigManager.FILE.allows(feature);
    }

    public static boolean marketplace() { return allows(MARKETPLACE); }

    public static boolean buildTogether() { return allows(BUILD_TOGETHER); }

    /**
     * The gate helper. If {@code feature} is enabled this returns false (caller proceeds); if not,
     * it shows a warning naming the feature and returns true (caller aborts).
     */
    public static boolean refuse(String feature) {
        // Inverted result: true means the caller must stop, and the user has already been warned.
        if (allows(feature)) return false;
        BuildprintClient.VOICE.bar(Tone.WARNING, "buildprint.pack.blocked", name(feature));
        return true;
    }

    /** The refusal text, for a disabled button's hover tooltip. */
    public static Component offTip(String feature) {
        // Uses the same key and argument as the warning in refuse, so the tooltip text matches it.
        return Component.translatable("buildprint.pack.blocked", name(feature));
    }

    private static Component name(String feature) {
        // The key is built from the feature key, e.g. "marketplace" gives
        // "buildprint.pack.feature.marketplace".
        return Component.translatable("buildprint.pack.feature." + feature);
    }
}
