// Stand-in for the legacy (1.8.9) Sodium port's stepped integer range.
package net.caffeinemc.mods.sodium.api.config.option;

public record SteppedValidator(int min, int max, int step) {
}
