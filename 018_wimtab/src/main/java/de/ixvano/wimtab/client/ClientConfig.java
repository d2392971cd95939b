/*
 * Defines a client config with one scale value limited to 0.25–2.0, and reads it as a float with a
 * fallback for when the file is not loaded yet.
 */
package de.ixvano.wimtab.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Einstellungen, die jede Spielerin für sich setzt: Größe der TAB-Liste.
 * Liegen in {@code wimtab-client.toml}.
 */
final class ClientConfig {

    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    static final ModConfigSpec.DoubleValue SCALE = B
        .comment(
            "Größe der TAB-Liste relativ zur GUI-Größe (1.0 = normal, 0.75 = drei Viertel, 0.5 = halb).",
            "Am schärfsten: 0.5, 1.0, 1.5 oder 2.0 – andere Werte können leicht unscharf wirken.")
        .defineInRange("scale", 0.75, 0.25, 2.0);
    static final ModConfigSpec SPEC = B.build();

    private ClientConfig() {}

    static float scale() {
        // Until the config file is loaded the stored value is not used, and 1.0 draws the list at
        // plain GUI size.
        return SPEC.isLoaded() ? SCALE.get().floatValue() : 1.0F;
    }
}
