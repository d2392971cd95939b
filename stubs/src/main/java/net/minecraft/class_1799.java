// Stand-in for the game class net.minecraft.class_1799 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1799 {
    /** An empty stack. */
    public static final net.minecraft.class_1799 field_8037 = new class_1799();
    /** Reads and writes a stack as JSON {id, count, name}. */
    public static final com.mojang.serialization.Codec<net.minecraft.class_1799> field_24671 = com.mojang.serialization.Codec.of(
        com.mojang.serialization.JsonOps.INSTANCE,
        (ops, json) -> {
            com.google.gson.JsonObject o = json.getAsJsonObject();
            class_1799 st = new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(o.get("id").getAsString())),
                o.has("count") ? o.get("count").getAsInt() : 1);
            if (o.has("name")) st.customName = o.get("name").getAsString();
            return st;
        },
        (ops, st) -> {
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            o.addProperty("id", st.method_7909().id().toString());
            o.addProperty("count", st.count);
            if (st.customName != null) o.addProperty("name", st.customName);
            return o;
        });
    private final class_1792 item;
    private int count;
    /** The custom name, or null. */
    public String customName;

    public class_1799(net.minecraft.class_1792 a0) { this(a0, 1); }
    public class_1799(net.minecraft.class_1792 a0, int a1) { this.item = a0; this.count = a1; }
    protected class_1799() { this(null, 0); }
    public boolean method_7960() { return item == null || item == class_1802.field_8162 || count <= 0; }
    /** Whether the stack shows the enchantment glint: the stand-in's stacks carry no enchantments, so only the items that glint by themselves do. */
    public boolean method_7958() {
        return !method_7960() && java.util.Set.of("enchanted_golden_apple", "experience_bottle", "nether_star", "enchanted_book", "end_crystal", "written_book").contains(item.id().method_12832());
    }
    /** Its custom name, else the item's name (its translation key; the stand-in has no language files). */
    public net.minecraft.class_2561 method_7964() {
        if (customName != null) return class_2561.method_43470(customName);
        return method_7960() ? class_2561.method_43471("block.minecraft.air") : class_2561.method_43471("item.minecraft." + item.id().method_12832());
    }
    public net.minecraft.class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }
    public int method_7947() { return method_7960() ? 0 : count; }
    public void method_7939(int count) { this.count = count; }
    /** Damage taken, and the most the stack can take (0: it does not wear). */
    public int damage, maxDamage;
    public boolean method_7963() { return maxDamage > 0; }
    public int method_7936() { return maxDamage; }
    public int method_7919() { return damage; }
    /** Same item. */
    public static boolean method_31577(net.minecraft.class_1799 a0, net.minecraft.class_1799 a1) { return a0.method_7909() == a1.method_7909(); }
    public net.minecraft.class_1799 method_7972() {
        class_1799 copy = new class_1799(item, count);
        copy.customName = customName;
        copy.contents = contents;
        copy.damage = damage;
        copy.maxDamage = maxDamage;
        return copy;
    }
    /** Same item and same data (name). */
    public static boolean method_7984(net.minecraft.class_1799 a0, net.minecraft.class_1799 a1) { return a0.method_7909() == a1.method_7909() && java.util.Objects.equals(a0.customName, a1.customName); }
    /** How fast it mines the block, and whether the block drops: the game's tool rules of its item (the Mojang-named stack's). */
    public float method_7924(net.minecraft.class_2680 a0) { return a0.source == null ? 1f : mojang().getDestroySpeed(a0.source); }
    public boolean method_7951(net.minecraft.class_2680 a0) { return a0.source != null && mojang().isCorrectToolForDrops(a0.source); }
    private net.minecraft.world.item.ItemStack mojang() {
        return new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(
            net.minecraft.resources.Identifier.parse(method_7909().id().toString())));
    }
    public boolean method_31574(net.minecraft.class_1792 a0) { return method_7909() == a0; }
    public void method_57379(java.lang.Object a0, java.lang.Object a1) {}
    /** A container's stacks by slot (a shulker box's), or null. */
    public java.util.List<class_1799> contents;
    /** A component of the stack: the container contents (class_9334.field_49622) where it has them; others none. */
    public net.minecraft.class_9290 method_58694(java.lang.Object a0) { return a0 == class_9334.field_49622 && contents != null ? new class_9288(contents) : null; }
    /** Whether its item is in the tag (as the Mojang-named stack's item is). */
    @SuppressWarnings("unchecked")
    public boolean method_31573(java.lang.Object tag) { return tag instanceof net.minecraft.tags.TagKey<?> key && mojang().is((net.minecraft.tags.TagKey<net.minecraft.world.item.Item>) key); }
    public boolean method_57826(java.lang.Object a0) { return false; }
    /** The ticks the item is used for when held in use, as the game's items: food 32 (dried kelp 16, honey bottle 40),
     *  drinks 32, a bow, shield or trident until released (72000), a crossbow its pull of 25 and 3 more; 0: not used over time. */
    public int method_7935(java.lang.Object a0) {
        String id = method_7909().id().method_12832();
        if (id.equals("dried_kelp")) return 16;
        if (id.equals("honey_bottle")) return 40;
        if (FOODS.contains(id) || id.equals("potion") || id.equals("milk_bucket")) return 32;
        if (id.equals("bow") || id.equals("shield") || id.equals("trident")) return 72000;
        return id.equals("crossbow") ? class_1764.method_7775(this, a0) + 3 : 0;
    }

    /** The game's foods (from the npm package minecraft-data 3.119.0, pc/26.1/foods.json, less the fish buckets). */
    private static final java.util.Set<String> FOODS = java.util.Set.of("apple", "mushroom_stew", "bread", "porkchop",
        "cooked_porkchop", "golden_apple", "enchanted_golden_apple", "cod", "salmon", "tropical_fish", "pufferfish", "cooked_cod",
        "cooked_salmon", "cookie", "melon_slice", "dried_kelp", "beef", "cooked_beef", "chicken", "cooked_chicken", "rotten_flesh",
        "spider_eye", "carrot", "potato", "baked_potato", "poisonous_potato", "golden_carrot", "pumpkin_pie", "rabbit",
        "cooked_rabbit", "rabbit_stew", "mutton", "cooked_mutton", "chorus_fruit", "beetroot", "beetroot_soup", "suspicious_stew",
        "sweet_berries", "glow_berries", "honey_bottle");
}
