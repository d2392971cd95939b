/*
 * Declares the wimtab.toml settings in a static initializer with three sections: header, footer
 * and players. Each define call returns a handle that other code reads later with get(). Every
 * push is matched by a pop, and SPEC is built only after all values are defined. WimTab registers
 * SPEC and compares loaded configs against it by identity.
 */
package de.ixvano.wimtab;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/** TAB display settings, loaded from {@code wimtab.toml}. */
public final class TabConfig {

    /** Which combat kills the score counts. */
    public enum KillMode { PLAYERS, MOBS, ALL }

    /**
     * The builder is only used while the static block runs.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    public static final ModConfigSpec.ConfigValue<String> HEADER_TEXT;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> HEADER_GRADIENT;
    public static final ModConfigSpec.BooleanValue HEADER_BOLD;
    public static final ModConfigSpec.ConfigValue<String> HEADER_LEGEND;

    public static final ModConfigSpec.ConfigValue<String> FOOTER_TEXT;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FOOTER_GRADIENT;
    public static final ModConfigSpec.BooleanValue FOOTER_BOLD;

    public static final ModConfigSpec.ConfigValue<String> STATS_FORMAT;
    public static final ModConfigSpec.EnumValue<KillMode> KILL_MODE;
    public static final ModConfigSpec.IntValue REFRESH_TICKS;

    static final ModConfigSpec SPEC;

    static {
        B.push("header");
        HEADER_TEXT = B
                .comment("Text im Header – nur für Spieler ohne WimTab im Client")
                .define("text", "Vanilla Plus - 26.3");
        // An empty list is allowed. New list entries default to "#FFFFFF", and isHex validates
        // each entry. TextUtil.gradient turns an empty list into a single white stop.
        HEADER_GRADIENT = B
                .comment("Farbverlauf (Hex, beliebig viele Stopps; ein Eintrag = einfarbig)")
                .defineListAllowEmpty("gradient", List.of("#D9F99D", "#84CC16"),
                        () -> "#FFFFFF", TabConfig::isHex);
        HEADER_BOLD = B.define("bold", true);
        // An empty string makes TabManager show only the title line.
        HEADER_LEGEND = B
                .comment("Zeile unter dem Titel, erklärt die Werte (\"\" = aus); &-Farbcodes")
                .define("legend", "&cTode  &8|  &6Kills  &8|  &9Time");
        B.pop();

        B.push("footer");
        FOOTER_TEXT = B
                .comment("Text im Footer – nur für Spieler ohne WimTab im Client")
                .define("text", "ExampleCraft");
        FOOTER_GRADIENT = B.defineListAllowEmpty("gradient", List.of("#DDD6FE", "#8B5CF6"),
                () -> "#FFFFFF", TabConfig::isHex);
        FOOTER_BOLD = B.define("bold", true);
        B.pop();

        B.push("players");
        STATS_FORMAT = B
                .comment("Score-Spalte für Spieler ohne WimTab im Client. Platzhalter: {deaths} {kills} {playtime}; Farben mit &-Codes (&7 grau, &f weiß, &8 dunkelgrau, &l fett)")
                .define("format", "   &c{deaths}  &8|  &6{kills}  &8|  &9{playtime}");
        KILL_MODE = B
                .comment("Welche Kills gezählt werden: PLAYERS, MOBS oder ALL")
                .defineEnum("kills", KillMode.PLAYERS);
        // Allowed range is 5 to 1200 ticks, which is a quarter second to one minute at 20 ticks
        // per second.
        REFRESH_TICKS = B
                .comment("Aktualisierungsintervall in Ticks (20 = 1 Sekunde)")
                .defineInRange("refreshTicks", 20, 5, 1200);
        B.pop();

        // This must come after the last pop, so that every value above is part of the spec.
        SPEC = B.build();
    }

    private static boolean isHex(Object o) {
        // Accepts exactly six hex digits with an optional leading '#', e.g. "84cc16" or "#84CC16".
        // Three-digit or eight-digit forms and non-strings fail.
        return o instanceof String s && s.matches("#?[0-9a-fA-F]{6}");
    }

    private TabConfig() {}
}
