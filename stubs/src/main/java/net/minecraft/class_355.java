// Stand-in for the game class net.minecraft.class_355 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_355 {
    /** The header and footer lines the server sent (null when none). */
    private class_2561 field_2153;
    private class_2561 field_2154;

    /** Draws the list: the header, each listed player's name, the footer. */
    public void method_1919(net.minecraft.class_332 a0, int a1, net.minecraft.class_269 a2, net.minecraft.class_266 a3) {
        class_327 font = class_310.method_1551().field_1772;
        int y = 10;
        if (field_2153 != null) a0.method_51439(font, field_2153, a1 / 2, y += 9, -1, false);
        for (class_640 p : method_48213()) a0.method_51439(font, method_1918(p), a1 / 2, y += 9, -1, false);
        if (field_2154 != null) a0.method_51439(font, field_2154, a1 / 2, y + 9, -1, false);
    }

    /** The listed players of the connection, by name, at most 80. */
    public java.util.List<class_640> method_48213() {
        class_634 connection = class_310.method_1551().method_1562();
        if (connection == null) return new java.util.ArrayList<>();
        return connection.method_45732().stream().sorted(java.util.Comparator.comparing(p -> p.method_2966().name().toLowerCase(java.util.Locale.ROOT)))
            .limit(80).collect(java.util.stream.Collectors.toCollection(java.util.ArrayList::new));
    }

    /** A player's name as listed. */
    public class_2561 method_1918(class_640 player) {
        return class_2561.method_43470(player.method_2966() == null ? "" : player.method_2966().name());
    }
}
