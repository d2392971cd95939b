package com.brivezo.marketplace;

/** Server text made safe to draw. */
public final class MarketplaceText {

    private MarketplaceText() {}

    /**
     * Turns tabs and line breaks into spaces, drops other control characters, the game's {@code §} formatting codes with their code character,
     * and invisible format characters (bidi overrides, zero-width marks); null gives "".
     */
    public static String sanitize(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00a7') { i++; continue; }
            if (c == '\n' || c == '\r' || c == '\t') { out.append(' '); continue; }
            int type = Character.getType(c);
            if (type == Character.CONTROL || type == Character.FORMAT) continue;
            out.append(c);
        }
        return out.toString();
    }
}
