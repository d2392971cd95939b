// Stand-in for the legacy (1.8.9) Sodium port's searchable text.
package net.caffeinemc.mods.sodium.client.config.search;

public interface TextSource {
    String getText();
}
