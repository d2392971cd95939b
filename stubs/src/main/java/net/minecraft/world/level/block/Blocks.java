// Stand-in for the game's block list: each block registered under its id, with the settings the mod's rules read.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    /**
     * True while this class's constants are being made. The registries load the items when they
     * first load, and block items read these constants, so the items wait until the end (below).
     */
    public static boolean INITIALIZING = Boolean.TRUE;

    public static final Block AIR = register("air", Block::new, Properties.of().air().replaceable().noCollision());
    public static final Block VOID_AIR = register("void_air", Block::new, Properties.of().air().replaceable().noCollision());
    public static final Block CAVE_AIR = register("cave_air", Block::new, Properties.of().air().replaceable().noCollision());
    public static final Block STRUCTURE_VOID = register("structure_void", Block::new, Properties.of().replaceable().noCollision());
    public static final Block POPPY = register("poppy", VegetationBlock::new, Properties.of().noCollision().instabreak());
    public static final Block OAK_DOOR = register("oak_door", DoorBlock::new, Properties.of().strength(3f).noOcclusion());
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", TrapDoorBlock::new, Properties.of().strength(3f).noOcclusion());
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", FenceGateBlock::new, Properties.of().strength(2f));
    public static final Block OAK_SLAB = register("oak_slab", SlabBlock::new, Properties.of().strength(2f));
    public static final Block STONE_SLAB = register("stone_slab", SlabBlock::new, Properties.of().strength(2f).requiresCorrectToolForDrops());
    public static final Block LEVER = register("lever", LeverBlock::new, Properties.of().noCollision().strength(0.5f));
    public static final Block STONE_BUTTON = register("stone_button", ButtonBlock::new, Properties.of().noCollision().strength(0.5f));
    public static final Block REPEATER = register("repeater", RepeaterBlock::new, Properties.of().instabreak());
    public static final Block COMPARATOR = register("comparator", ComparatorBlock::new, Properties.of().instabreak());
    public static final Block NOTE_BLOCK = register("note_block", NoteBlock::new, Properties.of().strength(0.8f));
    public static final Block CHEST = register("chest", ChestBlock::new, Properties.of().strength(2.5f));
    public static final Block CRAFTING_TABLE = register("crafting_table", CraftingTableBlock::new, Properties.of().strength(2.5f));
    public static final Block CRAFTER = register("crafter", CrafterBlock::new, Properties.of().strength(1.5f));
    public static final Block OAK_SIGN = register("oak_sign", StandingSignBlock::new, Properties.of().noCollision().strength(1f));
    public static final Block OAK_WALL_SIGN = register("oak_wall_sign", WallSignBlock::new, Properties.of().noCollision().strength(1f));
    public static final Block LADDER = register("ladder", LadderBlock::new, Properties.of().strength(0.4f).noOcclusion());
    public static final Block WALL_TORCH = register("wall_torch", WallTorchBlock::new, Properties.of().noCollision().instabreak());
    public static final Block OBSERVER = register("observer", ObserverBlock::new, Properties.of().strength(3f));
    public static final Block DIAMOND_ORE = register("diamond_ore", Block::new, Properties.of().strength(3f).requiresCorrectToolForDrops());
    public static final Block DIAMOND_BLOCK = register("diamond_block", Block::new, Properties.of().strength(5f).requiresCorrectToolForDrops());
    // Before the liquids: their fluids load the items, whose shulker box item needs this block.
    public static final Block SHULKER_BOX = register("shulker_box", ShulkerBoxBlock::new, Properties.of().strength(2f));
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), Properties.of().replaceable().noCollision().strength(100f));
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p), Properties.of().replaceable().noCollision().strength(100f));
    public static final Block ANDESITE = register("andesite", Block::new, Properties.of().strength(1.5f));
    public static final Block BARREL = register("barrel", BarrelBlock::new, Properties.of().strength(1.5f));
    public static final Block BASALT = register("basalt", Block::new, Properties.of().strength(1.5f));
    public static final Block BEDROCK = register("bedrock", Block::new, Properties.of().strength(1.5f));
    public static final Block BEETROOTS = register("beetroots", CropBlock::new, Properties.of().strength(1.5f));
    public static final Block BLACKSTONE = register("blackstone", Block::new, Properties.of().strength(1.5f));
    public static final Block CALCITE = register("calcite", Block::new, Properties.of().strength(1.5f));
    public static final Block CARROTS = register("carrots", CropBlock::new, Properties.of().strength(1.5f));
    public static final Block CAULDRON = register("cauldron", CauldronBlock::new, Properties.of().strength(1.5f));
    public static final Block CAVE_VINES = register("cave_vines", Block::new, Properties.of().strength(1.5f));
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", Block::new, Properties.of().strength(1.5f));
    public static final Block CLAY = register("clay", Block::new, Properties.of().strength(1.5f));
    public static final Block COARSE_DIRT = register("coarse_dirt", Block::new, Properties.of().strength(1.5f));
    public static final Block COBBLESTONE = register("cobblestone", Block::new, Properties.of().strength(1.5f));
    public static final Block COCOA = register("cocoa", Block::new, Properties.of().strength(1.5f));
    public static final Block CRIMSON_NYLIUM = register("crimson_nylium", NyliumBlock::new, Properties.of().strength(1.5f));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", Block::new, Properties.of().strength(1.5f));
    public static final Block DEAD_BUSH = register("dead_bush", VegetationBlock::new, Properties.of().strength(1.5f));
    public static final Block DEEPSLATE = register("deepslate", Block::new, Properties.of().strength(1.5f));
    public static final Block DIORITE = register("diorite", Block::new, Properties.of().strength(1.5f));
    public static final Block DIRT = register("dirt", Block::new, Properties.of().strength(1.5f));
    public static final Block DIRT_PATH = register("dirt_path", Block::new, Properties.of().strength(1.5f));
    public static final Block END_STONE = register("end_stone", Block::new, Properties.of().strength(1.5f));
    public static final Block FARMLAND = register("farmland", FarmlandBlock::new, Properties.of().strength(1.5f));
    public static final Block FERN = register("fern", VegetationBlock::new, Properties.of().strength(1.5f));
    public static final Block FLOWER_POT = register("flower_pot", p -> new FlowerPotBlock(AIR, p), Properties.of().strength(1.5f));
    public static final Block GLASS = register("glass", Block::new, Properties.of().strength(1.5f));
    public static final Block GRANITE = register("granite", Block::new, Properties.of().strength(1.5f));
    public static final Block GRASS_BLOCK = register("grass_block", SpreadingSnowyBlock::new, Properties.of().strength(1.5f));
    public static final Block GRAVEL = register("gravel", FallingBlock::new, Properties.of().strength(1.5f));
    public static final Block ICE = register("ice", IceBlock::new, Properties.of().strength(1.5f));
    public static final Block IRON_DOOR = register("iron_door", DoorBlock::new, Properties.of().strength(1.5f));
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", TrapDoorBlock::new, Properties.of().strength(1.5f));
    public static final Block KELP = register("kelp", Block::new, Properties.of().strength(1.5f));
    public static final Block KELP_PLANT = register("kelp_plant", Block::new, Properties.of().strength(1.5f));
    public static final Block LANTERN = register("lantern", LanternBlock::new, Properties.of().strength(1.5f));
    public static final Block LARGE_FERN = register("large_fern", DoublePlantBlock::new, Properties.of().strength(1.5f));
    public static final Block LAVA_CAULDRON = register("lava_cauldron", LavaCauldronBlock::new, Properties.of().strength(1.5f));
    public static final Block MELON_STEM = register("melon_stem", Block::new, Properties.of().strength(1.5f));
    public static final Block MYCELIUM = register("mycelium", SpreadingSnowyBlock::new, Properties.of().strength(1.5f));
    public static final Block NETHERRACK = register("netherrack", Block::new, Properties.of().strength(1.5f));
    public static final Block NETHER_WART = register("nether_wart", Block::new, Properties.of().strength(1.5f));
    public static final Block OAK_LOG = register("oak_log", RotatedPillarBlock::new, Properties.of().strength(1.5f));
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, Properties.of().strength(1.5f));
    public static final Block OAK_STAIRS = register("oak_stairs", StairBlock::new, Properties.of().strength(1.5f));
    public static final Block OBSIDIAN = register("obsidian", Block::new, Properties.of().strength(1.5f));
    public static final Block PACKED_ICE = register("packed_ice", Block::new, Properties.of().strength(1.5f));
    public static final Block PITCHER_CROP = register("pitcher_crop", Block::new, Properties.of().strength(1.5f));
    public static final Block PODZOL = register("podzol", Block::new, Properties.of().strength(1.5f));
    public static final Block POTATOES = register("potatoes", CropBlock::new, Properties.of().strength(1.5f));
    public static final Block POTTED_POPPY = register("potted_poppy", p -> new FlowerPotBlock(POPPY, p), Properties.of().strength(1.5f));
    public static final Block POWDER_SNOW_CAULDRON = register("powder_snow_cauldron", LayeredCauldronBlock::new, Properties.of().strength(1.5f));
    public static final Block PUMPKIN_STEM = register("pumpkin_stem", Block::new, Properties.of().strength(1.5f));
    public static final Block REDSTONE_WIRE = register("redstone_wire", Block::new, Properties.of().strength(1.5f));
    public static final Block RED_SAND = register("red_sand", FallingBlock::new, Properties.of().strength(1.5f));
    public static final Block ROOTED_DIRT = register("rooted_dirt", Block::new, Properties.of().strength(1.5f));
    public static final Block SAND = register("sand", FallingBlock::new, Properties.of().strength(1.5f));
    public static final Block SANDSTONE = register("sandstone", Block::new, Properties.of().strength(1.5f));
    public static final Block SEAGRASS = register("seagrass", Block::new, Properties.of().strength(1.5f));
    public static final Block SHORT_GRASS = register("short_grass", VegetationBlock::new, Properties.of().strength(1.5f));
    public static final Block SNOW = register("snow", SnowLayerBlock::new, Properties.of().strength(1.5f));
    public static final Block SNOW_BLOCK = register("snow_block", Block::new, Properties.of().strength(1.5f));
    public static final Block STONE = register("stone", Block::new, Properties.of().strength(1.5f));
    public static final Block STONE_BRICKS = register("stone_bricks", Block::new, Properties.of().strength(1.5f));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", Block::new, Properties.of().strength(1.5f));
    public static final Block TALL_GRASS = register("tall_grass", DoublePlantBlock::new, Properties.of().strength(1.5f));
    public static final Block TALL_SEAGRASS = register("tall_seagrass", DoublePlantBlock::new, Properties.of().strength(1.5f));
    public static final Block TORCHFLOWER_CROP = register("torchflower_crop", Block::new, Properties.of().strength(1.5f));
    public static final Block TUFF = register("tuff", Block::new, Properties.of().strength(1.5f));
    public static final Block TWISTING_VINES = register("twisting_vines", Block::new, Properties.of().strength(1.5f));
    public static final Block TWISTING_VINES_PLANT = register("twisting_vines_plant", Block::new, Properties.of().strength(1.5f));
    public static final Block WATER_CAULDRON = register("water_cauldron", LayeredCauldronBlock::new, Properties.of().strength(1.5f));
    public static final Block WEEPING_VINES = register("weeping_vines", Block::new, Properties.of().strength(1.5f));
    public static final Block WEEPING_VINES_PLANT = register("weeping_vines_plant", Block::new, Properties.of().strength(1.5f));
    public static final Block WHEAT = register("wheat", CropBlock::new, Properties.of().strength(1.5f));
    public static final Block WHITE_BANNER = register("white_banner", BannerBlock::new, Properties.of().noCollision().strength(1f));

    static {
        INITIALIZING = false;
        try {
            Class.forName("net.minecraft.world.item.Items", true, Blocks.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            // no items in the stand-in
        }
    }

    private Blocks() {}

    private static Block register(String id, Function<Properties, Block> factory, Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, "minecraft:" + id, factory.apply(properties));
    }
}
