// Stand-in for the game's item list: each item registered under its id; block items place their block (seeds and the
// other planting items their crop's).
// The game's other items come from items.txt beside this class (written from minecraft-data), with their stack size and
// durability; one named as a block places it.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds", new BlockItem(Blocks.BEETROOTS, new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new BoneMealItem(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new BucketItem(net.minecraft.world.level.material.Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item CARROT = register("carrot", new BlockItem(Blocks.CARROTS, new Item.Properties()));
    public static final Item COCOA_BEANS = register("cocoa_beans", new BlockItem(Blocks.COCOA, new Item.Properties()));
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item ENDER_EYE = register("ender_eye", new Item(new Item.Properties()));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new FlintAndSteelItem(new Item.Properties().durability(64)));
    public static final Item FLOWER_POT = block(Blocks.FLOWER_POT);
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item GLOW_INK_SAC = register("glow_ink_sac", new Item(new Item.Properties()));
    public static final Item GLOW_ITEM_FRAME = register("glow_item_frame", new Item(new Item.Properties()));
    public static final Item HONEYCOMB = register("honeycomb", new Item(new Item.Properties()));
    public static final Item ICE = block(Blocks.ICE);
    public static final Item INK_SAC = register("ink_sac", new Item(new Item.Properties()));
    /**
     * Plain items with default properties: the game's iron tools stack to 1 and have durability,
     * but these stack to 64 with none, and items.txt cannot change that because ids already
     * registered are skipped.
     */
    public static final Item IRON_AXE = register("iron_axe", new Item(new Item.Properties()));
    public static final Item IRON_HOE = register("iron_hoe", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_SHOVEL = register("iron_shovel", new Item(new Item.Properties()));
    public static final Item ITEM_FRAME = register("item_frame", new Item(new Item.Properties()));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(net.minecraft.world.level.material.Fluids.LAVA, new Item.Properties().stacksTo(1)));
    /**
     * Leather boots stack to 64 with no durability here; in the game they stack to 1 and wear out.
     */
    public static final Item LEATHER_BOOTS = register("leather_boots", new Item(new Item.Properties()));
    public static final Item MELON_SEEDS = register("melon_seeds", new BlockItem(Blocks.MELON_STEM, new Item.Properties()));
    public static final Item NETHERRACK = block(Blocks.NETHERRACK);
    public static final Item NETHER_WART = block(Blocks.NETHER_WART);
    /**
     * The game's oak sapling, torch and sponge place their blocks; these plain Items place none.
     */
    public static final Item OAK_SAPLING = register("oak_sapling", new Item(new Item.Properties()));
    public static final Item OAK_STAIRS = block(Blocks.OAK_STAIRS);
    public static final Item PAINTING = register("painting", new Item(new Item.Properties()));
    public static final Item PITCHER_POD = register("pitcher_pod", new BlockItem(Blocks.PITCHER_CROP, new Item.Properties()));
    public static final Item POTATO = register("potato", new BlockItem(Blocks.POTATOES, new Item.Properties()));
    /**
     * Potions and powder snow buckets stack to 1 in the game but to 64 here.
     */
    public static final Item POTION = register("potion", new Item(new Item.Properties()));
    public static final Item POWDER_SNOW_BUCKET = register("powder_snow_bucket", new Item(new Item.Properties()));
    public static final Item PUMPKIN_SEEDS = register("pumpkin_seeds", new BlockItem(Blocks.PUMPKIN_STEM, new Item.Properties()));
    /**
     * Shulker boxes stack to 1 in the game; block() gives them 64.
     */
    public static final Item SHULKER_BOX = block(Blocks.SHULKER_BOX);
    public static final Item SPONGE = register("sponge", new Item(new Item.Properties()));
    public static final Item STONE = block(Blocks.STONE);
    public static final Item STONE_BRICKS = block(Blocks.STONE_BRICKS);
    public static final Item SWEET_BERRIES = register("sweet_berries", new BlockItem(Blocks.SWEET_BERRY_BUSH, new Item.Properties()));
    public static final Item TORCH = register("torch", new Item(new Item.Properties()));
    public static final Item TORCHFLOWER_SEEDS = register("torchflower_seeds", new BlockItem(Blocks.TORCHFLOWER_CROP, new Item.Properties()));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(net.minecraft.world.level.material.Fluids.WATER, new Item.Properties().stacksTo(1)));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new BlockItem(Blocks.WHEAT, new Item.Properties()));
    public static final Item WHITE_BANNER = block(Blocks.WHITE_BANNER);

    static {
        try (var in = new java.io.BufferedReader(new java.io.InputStreamReader(Items.class.getResourceAsStream("items.txt"), java.nio.charset.StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] parts = line.split(" ");
                if (line.startsWith("#") || BuiltInRegistries.ITEM.containsKey(net.minecraft.resources.Identifier.withDefaultNamespace(parts[0]))) continue;
                var id = net.minecraft.resources.Identifier.withDefaultNamespace(parts[0]);
                Item.Properties properties = new Item.Properties().stacksTo(parts.length > 1 ? Integer.parseInt(parts[1]) : 64);
                if (parts.length > 2) properties.durability(Integer.parseInt(parts[2]));
                Block block = BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.getValue(id) : null;
                register(parts[0], block != null ? new BlockItem(block, properties) : new Item(properties));
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private Items() {}

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, "minecraft:" + id, item);
    }

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
    }
}
