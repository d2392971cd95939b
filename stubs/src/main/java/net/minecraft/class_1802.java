// Stand-in for the game class net.minecraft.class_1802 (the item list) under intermediary names: the members 017_velratro calls, and every item of items.txt by id.
package net.minecraft;

public class class_1802 {
    public static final net.minecraft.class_1792 field_16315 = new net.minecraft.class_1792("field_16315");
    public static final net.minecraft.class_1792 field_19044 = new net.minecraft.class_1792("field_19044");
    public static final net.minecraft.class_1792 field_20391 = new net.minecraft.class_1792("field_20391");
    public static final net.minecraft.class_1792 field_20399 = new net.minecraft.class_1792("field_20399");
    public static final net.minecraft.class_1792 field_22021 = new net.minecraft.class_1792("field_22021");
    public static final net.minecraft.class_1792 field_27019 = new net.minecraft.class_1792("field_27019");
    public static final net.minecraft.class_1792 field_27023 = new net.minecraft.class_1792("field_27023");
    public static final net.minecraft.class_1792 field_27051 = new net.minecraft.class_1792("field_27051");
    public static final net.minecraft.class_1792 field_27070 = new net.minecraft.class_1792("field_27070");
    public static final net.minecraft.class_1792 field_28410 = new net.minecraft.class_1792("field_28410");
    public static final net.minecraft.class_1792 field_37538 = new net.minecraft.class_1792("sculk_shrieker");
    public static final net.minecraft.class_1792 field_38746 = new net.minecraft.class_1792("field_38746");
    public static final net.minecraft.class_1792 field_39057 = new net.minecraft.class_1792("goat_horn");
    public static final net.minecraft.class_1792 field_49098 = new net.minecraft.class_1792("wind_charge");
    public static final net.minecraft.class_1792 field_49814 = new net.minecraft.class_1792("field_49814");
    public static final net.minecraft.class_1792 field_8058 = new net.minecraft.class_1792("field_8058");
    public static final net.minecraft.class_1792 field_8070 = new net.minecraft.class_1792("field_8070");
    public static final net.minecraft.class_1792 field_8076 = new net.minecraft.class_1792("field_8076");
    public static final net.minecraft.class_1792 field_8087 = new net.minecraft.class_1792("field_8087");
    public static final net.minecraft.class_1792 field_8102 = new net.minecraft.class_1792("bow");
    public static final net.minecraft.class_1792 field_8106 = new net.minecraft.class_1792("field_8106");
    public static final net.minecraft.class_1792 field_8107 = new net.minecraft.class_1792("arrow");
    public static final net.minecraft.class_1792 field_8137 = new net.minecraft.class_1792("field_8137");
    public static final net.minecraft.class_1792 field_8143 = new net.minecraft.class_1792("field_8143");
    public static final net.minecraft.class_1792 field_8150 = new net.minecraft.class_1792("field_8150");
    public static final net.minecraft.class_1792 field_8162 = new net.minecraft.class_1792("air");
    public static final net.minecraft.class_1792 field_8175 = new net.minecraft.class_1792("field_8175");
    public static final net.minecraft.class_1792 field_8176 = new net.minecraft.class_1792("field_8176");
    public static final net.minecraft.class_1792 field_8183 = new net.minecraft.class_1792("field_8183");
    public static final net.minecraft.class_1792 field_8187 = new net.minecraft.class_1792("field_8187");
    public static final net.minecraft.class_1792 field_8204 = new net.minecraft.class_1792("field_8204");
    public static final net.minecraft.class_1792 field_8233 = new net.minecraft.class_1792("field_8233");
    public static final net.minecraft.class_1792 field_8236 = new net.minecraft.class_1792("field_8236");
    public static final net.minecraft.class_1792 field_8239 = new net.minecraft.class_1792("field_8239");
    public static final net.minecraft.class_1792 field_8250 = new net.minecraft.class_1792("field_8250");
    public static final net.minecraft.class_1792 field_8255 = new net.minecraft.class_1792("field_8255");
    public static final net.minecraft.class_1792 field_8279 = new net.minecraft.class_1792("field_8279");
    public static final net.minecraft.class_1792 field_8280 = new net.minecraft.class_1792("field_8280");
    public static final net.minecraft.class_1792 field_8281 = new net.minecraft.class_1792("field_8281");
    public static final net.minecraft.class_1792 field_8285 = new net.minecraft.class_1792("field_8285");
    public static final net.minecraft.class_1792 field_8287 = new net.minecraft.class_1792("experience_bottle");
    public static final net.minecraft.class_1792 field_8288 = new net.minecraft.class_1792("totem_of_undying");
    public static final net.minecraft.class_1792 field_8301 = new net.minecraft.class_1792("field_8301");
    public static final net.minecraft.class_1792 field_8348 = new net.minecraft.class_1792("field_8348");
    public static final net.minecraft.class_1792 field_8361 = new net.minecraft.class_1792("field_8361");
    public static final net.minecraft.class_1792 field_8367 = new net.minecraft.class_1792("enchanted_golden_apple");
    public static final net.minecraft.class_1792 field_8371 = new net.minecraft.class_1792("field_8371");
    public static final net.minecraft.class_1792 field_8377 = new net.minecraft.class_1792("field_8377");
    public static final net.minecraft.class_1792 field_8378 = new net.minecraft.class_1792("field_8378");
    public static final net.minecraft.class_1792 field_8399 = new net.minecraft.class_1792("crossbow");
    public static final net.minecraft.class_1792 field_8433 = new net.minecraft.class_1792("field_8433");
    public static final net.minecraft.class_1792 field_8436 = new net.minecraft.class_1792("splash_potion");
    public static final net.minecraft.class_1792 field_8448 = new net.minecraft.class_1792("field_8448");
    public static final net.minecraft.class_1792 field_8463 = new net.minecraft.class_1792("golden_apple");
    public static final net.minecraft.class_1792 field_8469 = new net.minecraft.class_1792("field_8469");
    public static final net.minecraft.class_1792 field_8470 = new net.minecraft.class_1792("field_8470");
    public static final net.minecraft.class_1792 field_8477 = new net.minecraft.class_1792("diamond");
    public static final net.minecraft.class_1792 field_8523 = new net.minecraft.class_1792("field_8523");
    public static final net.minecraft.class_1792 field_8527 = new net.minecraft.class_1792("field_8527");
    public static final net.minecraft.class_1792 field_8543 = new net.minecraft.class_1792("field_8543");
    public static final net.minecraft.class_1792 field_8545 = new net.minecraft.class_1792("field_8545");
    public static final net.minecraft.class_1792 field_8547 = new net.minecraft.class_1792("trident");
    public static final net.minecraft.class_1792 field_8556 = new net.minecraft.class_1792("field_8556");
    public static final net.minecraft.class_1792 field_8557 = new net.minecraft.class_1792("field_8557");
    public static final net.minecraft.class_1792 field_8574 = new net.minecraft.class_1792("field_8574");
    public static final net.minecraft.class_1792 field_8575 = new net.minecraft.class_1792("field_8575");
    public static final net.minecraft.class_1792 field_8583 = new net.minecraft.class_1792("field_8583");
    public static final net.minecraft.class_1792 field_8598 = new net.minecraft.class_1792("field_8598");
    public static final net.minecraft.class_1792 field_8601 = new net.minecraft.class_1792("field_8601");
    public static final net.minecraft.class_1792 field_8626 = new net.minecraft.class_1792("tnt");
    public static final net.minecraft.class_1792 field_8634 = new net.minecraft.class_1792("ender_pearl");
    public static final net.minecraft.class_1792 field_8639 = new net.minecraft.class_1792("field_8639");
    public static final net.minecraft.class_1792 field_8674 = new net.minecraft.class_1792("field_8674");
    public static final net.minecraft.class_1792 field_8675 = new net.minecraft.class_1792("field_8675");
    public static final net.minecraft.class_1792 field_8705 = new net.minecraft.class_1792("field_8705");
    public static final net.minecraft.class_1792 field_8711 = new net.minecraft.class_1792("field_8711");
    public static final net.minecraft.class_1792 field_8712 = new net.minecraft.class_1792("field_8712");
    public static final net.minecraft.class_1792 field_8733 = new net.minecraft.class_1792("field_8733");
    public static final net.minecraft.class_1792 field_8782 = new net.minecraft.class_1792("field_8782");
    public static final net.minecraft.class_1792 field_8786 = new net.minecraft.class_1792("field_8786");
    public static final net.minecraft.class_1792 field_8791 = new net.minecraft.class_1792("field_8791");
    public static final net.minecraft.class_1792 field_8802 = new net.minecraft.class_1792("diamond_sword");
    public static final net.minecraft.class_1792 field_8805 = new net.minecraft.class_1792("field_8805");
    public static final net.minecraft.class_1792 field_8814 = new net.minecraft.class_1792("field_8814");
    public static final net.minecraft.class_1792 field_8831 = new net.minecraft.class_1792("field_8831");
    public static final net.minecraft.class_1792 field_8833 = new net.minecraft.class_1792("field_8833");
    public static final net.minecraft.class_1792 field_8840 = new net.minecraft.class_1792("field_8840");
    public static final net.minecraft.class_1792 field_8857 = new net.minecraft.class_1792("field_8857");
    public static final net.minecraft.class_1792 field_8868 = new net.minecraft.class_1792("field_8868");
    public static final net.minecraft.class_1792 field_8884 = new net.minecraft.class_1792("field_8884");

    // The game's whole item list (the one the Mojang-named Items reads), each item by its id.
    static {
        try (var in = new java.io.BufferedReader(new java.io.InputStreamReader(
                class_1802.class.getResourceAsStream("/net/minecraft/world/item/items.txt"), java.nio.charset.StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) if (!line.startsWith("#")) new class_1792(line.split(" ")[0]);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
