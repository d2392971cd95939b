// Stand-in for the game class net.minecraft.class_1802 (the item list) under intermediary names: the members 017_velratro calls, and every item of items.txt by id.
package net.minecraft;

public class class_1802 {
    public static final net.minecraft.class_1792 field_16315 = new net.minecraft.class_1792("bell");
    public static final net.minecraft.class_1792 field_19044 = new net.minecraft.class_1792("field_19044");
    public static final net.minecraft.class_1792 field_20391 = new net.minecraft.class_1792("field_20391");
    public static final net.minecraft.class_1792 field_20399 = new net.minecraft.class_1792("field_20399");
    public static final net.minecraft.class_1792 field_22021 = new net.minecraft.class_1792("field_22021");
    public static final net.minecraft.class_1792 field_27019 = new net.minecraft.class_1792("field_27019");
    public static final net.minecraft.class_1792 field_27023 = new net.minecraft.class_1792("bundle");
    public static final net.minecraft.class_1792 field_27051 = new net.minecraft.class_1792("lightning_rod");
    public static final net.minecraft.class_1792 field_27070 = new net.minecraft.class_1792("field_27070");
    public static final net.minecraft.class_1792 field_28410 = new net.minecraft.class_1792("field_28410");
    public static final net.minecraft.class_1792 field_37538 = new net.minecraft.class_1792("sculk_shrieker");
    public static final net.minecraft.class_1792 field_38746 = new net.minecraft.class_1792("field_38746");
    public static final net.minecraft.class_1792 field_39057 = new net.minecraft.class_1792("goat_horn");
    public static final net.minecraft.class_1792 field_49098 = new net.minecraft.class_1792("wind_charge");
    public static final net.minecraft.class_1792 field_49814 = new net.minecraft.class_1792("mace");
    public static final net.minecraft.class_1792 field_8058 = new net.minecraft.class_1792("diamond_chestplate");
    public static final net.minecraft.class_1792 field_8070 = new net.minecraft.class_1792("ghast_tear");
    public static final net.minecraft.class_1792 field_8076 = new net.minecraft.class_1792("field_8076");
    public static final net.minecraft.class_1792 field_8087 = new net.minecraft.class_1792("tipped_arrow");
    public static final net.minecraft.class_1792 field_8102 = new net.minecraft.class_1753("bow");
    public static final net.minecraft.class_1792 field_8106 = new net.minecraft.class_1792("chest");
    public static final net.minecraft.class_1792 field_8107 = new net.minecraft.class_1792("arrow");
    public static final net.minecraft.class_1792 field_8137 = new net.minecraft.class_1792("nether_star");
    public static final net.minecraft.class_1792 field_8143 = new net.minecraft.class_1792("item_frame");
    public static final net.minecraft.class_1792 field_8150 = new net.minecraft.class_1792("lingering_potion");
    public static final net.minecraft.class_1792 field_8162 = new net.minecraft.class_1792("air");
    public static final net.minecraft.class_1792 field_8175 = new net.minecraft.class_1792("field_8175");
    public static final net.minecraft.class_1792 field_8176 = new net.minecraft.class_1792("cooked_beef");
    public static final net.minecraft.class_1792 field_8183 = new net.minecraft.class_1792("blaze_powder");
    public static final net.minecraft.class_1792 field_8187 = new net.minecraft.class_1792("lava_bucket");
    public static final net.minecraft.class_1792 field_8204 = new net.minecraft.class_1792("filled_map");
    public static final net.minecraft.class_1792 field_8233 = new net.minecraft.class_1792("chorus_fruit");
    public static final net.minecraft.class_1792 field_8236 = new net.minecraft.class_1792("spectral_arrow");
    public static final net.minecraft.class_1792 field_8239 = new net.minecraft.class_1792("hopper");
    public static final net.minecraft.class_1792 field_8250 = new net.minecraft.class_1792("diamond_shovel");
    public static final net.minecraft.class_1792 field_8255 = new net.minecraft.class_1792("shield");
    public static final net.minecraft.class_1792 field_8279 = new net.minecraft.class_1792("apple");
    public static final net.minecraft.class_1792 field_8280 = new net.minecraft.class_1792("field_8280");
    public static final net.minecraft.class_1792 field_8281 = new net.minecraft.class_1792("obsidian");
    public static final net.minecraft.class_1792 field_8285 = new net.minecraft.class_1792("diamond_boots");
    public static final net.minecraft.class_1792 field_8287 = new net.minecraft.class_1792("experience_bottle");
    public static final net.minecraft.class_1792 field_8288 = new net.minecraft.class_1792("totem_of_undying");
    public static final net.minecraft.class_1792 field_8301 = new net.minecraft.class_1792("end_crystal");
    public static final net.minecraft.class_1792 field_8348 = new net.minecraft.class_1792("diamond_leggings");
    public static final net.minecraft.class_1792 field_8361 = new net.minecraft.class_1792("field_8361");
    public static final net.minecraft.class_1792 field_8367 = new net.minecraft.class_1792("enchanted_golden_apple");
    public static final net.minecraft.class_1792 field_8371 = new net.minecraft.class_1792("iron_sword");
    public static final net.minecraft.class_1792 field_8377 = new net.minecraft.class_1792("diamond_pickaxe");
    public static final net.minecraft.class_1792 field_8378 = new net.minecraft.class_1792("fishing_rod");
    public static final net.minecraft.class_1792 field_8399 = new net.minecraft.class_1764("crossbow");
    public static final net.minecraft.class_1792 field_8433 = new net.minecraft.class_1792("field_8433");
    public static final net.minecraft.class_1792 field_8436 = new net.minecraft.class_1792("splash_potion");
    public static final net.minecraft.class_1792 field_8448 = new net.minecraft.class_1792("name_tag");
    public static final net.minecraft.class_1792 field_8463 = new net.minecraft.class_1792("golden_apple");
    public static final net.minecraft.class_1792 field_8469 = new net.minecraft.class_1792("glass_bottle");
    public static final net.minecraft.class_1792 field_8470 = new net.minecraft.class_1792("zombie_head");
    public static final net.minecraft.class_1792 field_8477 = new net.minecraft.class_1792("diamond");
    public static final net.minecraft.class_1792 field_8523 = new net.minecraft.class_1792("iron_chestplate");
    public static final net.minecraft.class_1792 field_8527 = new net.minecraft.class_1792("diamond_hoe");
    public static final net.minecraft.class_1792 field_8543 = new net.minecraft.class_1792("snowball");
    public static final net.minecraft.class_1792 field_8545 = new net.minecraft.class_1792("shulker_box");
    public static final net.minecraft.class_1792 field_8547 = new net.minecraft.class_1792("trident");
    public static final net.minecraft.class_1792 field_8556 = new net.minecraft.class_1792("diamond_axe");
    public static final net.minecraft.class_1792 field_8557 = new net.minecraft.class_1792("clock");
    public static final net.minecraft.class_1792 field_8574 = new net.minecraft.class_1792("potion");
    public static final net.minecraft.class_1792 field_8575 = new net.minecraft.class_1792("player_head");
    public static final net.minecraft.class_1792 field_8583 = new net.minecraft.class_1792("field_8583");
    public static final net.minecraft.class_1792 field_8598 = new net.minecraft.class_1792("enchanted_book");
    public static final net.minecraft.class_1792 field_8601 = new net.minecraft.class_1792("glowstone_dust");
    public static final net.minecraft.class_1792 field_8626 = new net.minecraft.class_1792("tnt");
    public static final net.minecraft.class_1792 field_8634 = new net.minecraft.class_1792("ender_pearl");
    public static final net.minecraft.class_1792 field_8639 = new net.minecraft.class_1792("firework_rocket");
    public static final net.minecraft.class_1792 field_8674 = new net.minecraft.class_1792("writable_book");
    public static final net.minecraft.class_1792 field_8675 = new net.minecraft.class_1792("field_8675");
    public static final net.minecraft.class_1792 field_8705 = new net.minecraft.class_1792("water_bucket");
    public static final net.minecraft.class_1792 field_8711 = new net.minecraft.class_1792("field_8711");
    public static final net.minecraft.class_1792 field_8712 = new net.minecraft.class_1792("dragon_head");
    public static final net.minecraft.class_1792 field_8733 = new net.minecraft.class_1792("field_8733");
    public static final net.minecraft.class_1792 field_8782 = new net.minecraft.class_1792("anvil");
    public static final net.minecraft.class_1792 field_8786 = new net.minecraft.class_1792("cobweb");
    public static final net.minecraft.class_1792 field_8791 = new net.minecraft.class_1792("wither_skeleton_skull");
    public static final net.minecraft.class_1792 field_8802 = new net.minecraft.class_1792("diamond_sword");
    public static final net.minecraft.class_1792 field_8805 = new net.minecraft.class_1792("diamond_helmet");
    public static final net.minecraft.class_1792 field_8814 = new net.minecraft.class_1792("fire_charge");
    public static final net.minecraft.class_1792 field_8831 = new net.minecraft.class_1792("field_8831");
    public static final net.minecraft.class_1792 field_8833 = new net.minecraft.class_1792("elytra");
    public static final net.minecraft.class_1792 field_8840 = new net.minecraft.class_1792("dragon_egg");
    public static final net.minecraft.class_1792 field_8857 = new net.minecraft.class_1792("field_8857");
    public static final net.minecraft.class_1792 field_8868 = new net.minecraft.class_1792("shears");
    public static final net.minecraft.class_1792 field_8884 = new net.minecraft.class_1792("flint_and_steel");

    // The game's whole item list (the one the Mojang-named Items reads), each item by its id.
    static {
        try (var in = new java.io.BufferedReader(new java.io.InputStreamReader(
                class_1802.class.getResourceAsStream("/net/minecraft/world/item/items.txt"), java.nio.charset.StandardCharsets.UTF_8))) {
            // Only the first space-separated word of a line is taken as the id, and lines starting
            // with # are skipped. The items made here are held only in class_1792's map and not in
            // any field.
            for (String line; (line = in.readLine()) != null; ) if (!line.startsWith("#")) new class_1792(line.split(" ")[0]);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
