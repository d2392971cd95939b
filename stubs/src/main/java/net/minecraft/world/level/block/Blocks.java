// Stand-in for the game's block list: each block registered under its id, with the settings the mod's rules read;
// the game's other blocks and their properties come from blocks.txt beside this class (written from minecraft-data).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    /**
     * True while this class's constants are being made. The registries load the items when they
     * first load, and block items read these constants, so the items wait until the end (below).
     */
    public static boolean INITIALIZING = Boolean.TRUE;

    /** The game's kind of block for a listed name ("*_x" ends with _x, "x_*" starts with x_, else the whole name), where the stand-in has that class. */
    private static final String[] KINDS = {"potted_*:FlowerPotBlock", "infested_*:InfestedBlock", "*_wall_hanging_sign:WallHangingSignBlock",
        "*_hanging_sign:CeilingHangingSignBlock", "*_wall_sign:WallSignBlock", "*_sign:StandingSignBlock", "*_wall_banner:WallBannerBlock",
        "*_banner:BannerBlock", "*_stairs:StairBlock", "*_slab:SlabBlock", "*_trapdoor:TrapDoorBlock", "*_door:DoorBlock",
        "*_fence_gate:FenceGateBlock", "*_button:ButtonBlock", "*_shulker_box:ShulkerBoxBlock", "*_candle_cake:CandleCakeBlock",
        "candle_cake:CandleCakeBlock", "*_candle:CandleBlock", "candle:CandleBlock", "*_leaves:LeavesBlock", "*_bed:BedBlock",
        "*_carpet:CarpetBlock", "redstone_wall_torch:RedstoneWallTorchBlock", "redstone_torch:RedstoneTorchBlock",
        "*_wall_torch:WallTorchBlock", "*_torch:TorchBlock", "torch:TorchBlock", "*_sapling:SaplingBlock", "*_log:RotatedPillarBlock",
        "*_wood:RotatedPillarBlock", "*_hyphae:RotatedPillarBlock", "*_stem:RotatedPillarBlock", "player_wall_head:PlayerWallHeadBlock",
        "player_head:PlayerHeadBlock", "piston_head:Block", "*_wall_head:WallSkullBlock", "*_wall_skull:WallSkullBlock", "*_head:SkullBlock",
        "*_skull:SkullBlock", "*_wall:WallBlock", "*_fence:CrossCollisionBlock", "*_pane:CrossCollisionBlock",
        "iron_bars:CrossCollisionBlock", "detector_rail:DetectorRailBlock", "rail:RailBlock", "jack_o_lantern:Block", "sea_lantern:Block", "*_lantern:LanternBlock",
        "*campfire:CampfireBlock", "ender_chest:EnderChestBlock", "*_chest:ChestBlock", "hopper:HopperBlock", "dispenser:DispenserBlock",
        "dropper:DispenserBlock", "stonecutter:StonecutterBlock", "tripwire:TripWireBlock", "tripwire_hook:TripWireHookBlock", "daylight_detector:DaylightDetectorBlock",
        "decorated_pot:DecoratedPotBlock", "end_rod:EndRodBlock", "*lightning_rod:LightningRodBlock", "scaffolding:ScaffoldingBlock",
        "*sculk_sensor:SculkSensorBlock", "sculk_shrieker:SculkShriekerBlock", "sea_pickle:SeaPickleBlock", "turtle_egg:TurtleEggBlock",
        "target:TargetBlock", "trial_spawner:TrialSpawnerBlock", "vault:VaultBlock", "vine:VineBlock", "cactus:CactusBlock",
        "sugar_cane:SugarCaneBlock", "bamboo:BambooStalkBlock", "big_dripleaf:BigDripleafBlock", "pointed_dripstone:PointedDripstoneBlock",
        "chorus_flower:ChorusFlowerBlock", "nether_portal:NetherPortalBlock", "end_portal:EndPortalBlock", "end_gateway:EndGatewayBlock",
        "fire:FireBlock", "bubble_column:BubbleColumnBlock", "frosted_ice:FrostedIceBlock", "beehive:BeehiveBlock", "bee_nest:BeehiveBlock",
        "amethyst_cluster:AmethystClusterBlock", "*_amethyst_bud:AmethystClusterBlock", "*copper_golem_statue:CopperGolemStatueBlock",
        "*_concrete_powder:FallingBlock", "*_tulip:VegetationBlock", "*_orchid:VegetationBlock", "dandelion:VegetationBlock"};

    /**
     * Plain blocks here; the game's three airs are AirBlocks.
     */
    public static final Block AIR = register("air", Block::new, Properties.of().air().replaceable().noCollision());
    public static final Block VOID_AIR = register("void_air", Block::new, Properties.of().air().replaceable().noCollision());
    public static final Block CAVE_AIR = register("cave_air", Block::new, Properties.of().air().replaceable().noCollision());
    /**
     * A plain block here; the game's is a StructureVoidBlock.
     */
    public static final Block STRUCTURE_VOID = register("structure_void", Block::new, Properties.of().replaceable().noCollision());
    /**
     * A VegetationBlock here; the game's poppy is a FlowerBlock.
     */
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
    /**
     * From here every block takes strength 1.5 and none needs the correct tool for drops, where
     * the game's differ (dirt 0.5, glass 0.3, obsidian 50, bedrock unbreakable, stone needing a
     * pickaxe).
     */
    public static final Block ANDESITE = register("andesite", Block::new, Properties.of().strength(1.5f));
    public static final Block BARREL = register("barrel", BarrelBlock::new, Properties.of().strength(1.5f));
    /**
     * Plain here, where the game's basalt is a RotatedPillarBlock with an axis.
     */
    public static final Block BASALT = register("basalt", Block::new, Properties.of().strength(1.5f));
    public static final Block BEDROCK = register("bedrock", Block::new, Properties.of().strength(1.5f));
    /**
     * Beetroots, carrots and potatoes are plain CropBlocks here; the game gives each its own
     * CropBlock subclass.
     */
    public static final Block BEETROOTS = register("beetroots", CropBlock::new, Properties.of().strength(1.5f));
    public static final Block BLACKSTONE = register("blackstone", Block::new, Properties.of().strength(1.5f));
    public static final Block CALCITE = register("calcite", Block::new, Properties.of().strength(1.5f));
    public static final Block CARROTS = register("carrots", CropBlock::new, Properties.of().strength(1.5f));
    public static final Block CAULDRON = register("cauldron", CauldronBlock::new, Properties.of().strength(1.5f));
    /**
     * Plain blocks here, like cocoa, kelp, the melon and pumpkin stems, nether wart, the pitcher
     * and torchflower crops, redstone wire, seagrass, sweet berry bush and the twisting and
     * weeping vines below, though the game gives each its own class.
     */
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
    /**
     * Dirt path, podzol and rooted dirt are plain blocks here, where the game has DirtPathBlock,
     * SnowyDirtBlock and RootedDirtBlock.
     */
    public static final Block DIRT_PATH = register("dirt_path", Block::new, Properties.of().strength(1.5f));
    public static final Block END_STONE = register("end_stone", Block::new, Properties.of().strength(1.5f));
    public static final Block FARMLAND = register("farmland", FarmlandBlock::new, Properties.of().strength(1.5f));
    /**
     * Fern and short grass are VegetationBlocks here; the game makes both TallGrassBlocks.
     */
    public static final Block FERN = register("fern", VegetationBlock::new, Properties.of().strength(1.5f));
    public static final Block FLOWER_POT = register("flower_pot", p -> new FlowerPotBlock(AIR, p), Properties.of().strength(1.5f));
    public static final Block GLASS = register("glass", Block::new, Properties.of().strength(1.5f));
    public static final Block GRANITE = register("granite", Block::new, Properties.of().strength(1.5f));
    public static final Block GRASS_BLOCK = register("grass_block", SpreadingSnowyBlock::new, Properties.of().strength(1.5f));
    /**
     * Gravel, sand and red sand are plain FallingBlocks here; the game's are ColoredFallingBlocks,
     * which also carry a dust colour.
     */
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

    private Blocks() {}

    /** The properties a block made from the list takes in place of its class's own (set while it is being made). */
    static Property<?>[] listing;


    /** The game's blocks of the list beside this class (written from minecraft-data), name to its line; read at the first block. */
    private static Map<String, String[]> lines;
    /** The shared properties and those made for the list, by name and value names. */
    private static Map<String, Property<?>> properties;

    /** The rest of the game's blocks of the list, each with the game's properties and default state. */
    private static void registerListed() {
        // Each remaining listed block gets strength 1.5 and no other settings, whatever hardness
        // or flags the game's block has.
        for (String name : List.copyOf(lines.keySet())) register(name, p -> listed(name, p), Properties.of().strength(1.5f));
    }

    /** The listed line of a block (taken from the list), reading the list at the first call. */
    private static String[] line(String name) {
        if (lines == null) {
            lines = new java.util.LinkedHashMap<>();
            properties = new HashMap<>();
            List<String> holders = new ArrayList<>(List.of("state.properties.BlockStateProperties"));
            for (String kind : KINDS) holders.add(kind.substring(kind.indexOf(':') + 1));
            for (String holder : holders) {
                try {
                    for (java.lang.reflect.Field f : Class.forName("net.minecraft.world.level.block." + holder).getFields()) {
                        if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof Property<?> p) properties.putIfAbsent(p.getName() + "=" + names(p), p);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            try (var in = new java.io.BufferedReader(new java.io.InputStreamReader(Blocks.class.getResourceAsStream("blocks.txt"), java.nio.charset.StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) if (!l.startsWith("#")) lines.put(l.split(" ")[0], l.split(" "));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return lines.remove(name);
    }

    /** A listed block of its kind's class; a plain block where the stand-in has no such class or it cannot take the listed properties. */
    private static Block listed(String name, Properties properties) {
        // Some entries give a parent class the game does not use for that block: fences, panes and
        // iron bars get CrossCollisionBlock (the game's FenceBlock or IronBarsBlock kinds),
        // dropper DispenserBlock (DropperBlock), concrete powder FallingBlock
        // (ConcretePowderBlock), tulips and dandelion VegetationBlock (FlowerBlock), and
        // jack_o_lantern and piston_head a plain Block.
        for (String kind : KINDS) {
            String pattern = kind.substring(0, kind.indexOf(':'));
            boolean match = pattern.startsWith("*") ? name.endsWith(pattern.substring(1))
                    : pattern.endsWith("*") ? name.startsWith(pattern.substring(0, pattern.length() - 1)) : name.equals(pattern);
            if (!match) continue;
            try {
                Class<?> c = Class.forName("net.minecraft.world.level.block." + kind.substring(kind.indexOf(':') + 1));
                if (c == FlowerPotBlock.class) {
                    return new FlowerPotBlock(BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(name.substring("potted_".length()))), properties);
                }
                return (Block) c.getConstructor(Properties.class).newInstance(properties);
            } catch (ReflectiveOperationException | RuntimeException notThatKind) {
                break;
            }
        }
        return new Block(properties);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState withValue(BlockState state, Property property, String value) {
        return state.setValue(property, (Comparable) property.getValue(value).orElseThrow());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> names(Property p) {
        List<String> out = new ArrayList<>();
        for (Object v : p.getPossibleValues()) out.add(p.getName((Comparable) v));
        return out;
    }

    /** A property the shared ones do not hold: true/false, a number range, directions or axes, else named values. */
    private static Property<?> property(String name, List<String> values) {
        if (values.equals(List.of("true", "false"))) return BooleanProperty.create(name);
        if (values.get(0).matches("\\d+")) return IntegerProperty.create(name, Integer.parseInt(values.get(0)), Integer.parseInt(values.get(values.size() - 1)));
        Property<?> p = enumProperty(name, net.minecraft.core.Direction.class, values);
        if (p == null) p = enumProperty(name, net.minecraft.core.Direction.Axis.class, values);
        return p != null ? p : new Named(name, values);
    }

    private static <E extends Enum<E> & net.minecraft.util.StringRepresentable> Property<?> enumProperty(String name, Class<E> type, List<String> values) {
        List<E> matched = new ArrayList<>();
        for (String v : values) {
            for (E c : type.getEnumConstants()) if (c.getSerializedName().equals(v)) matched.add(c);
        }
        return matched.size() == values.size() ? EnumProperty.create(name, type, matched) : null;
    }

    /** A property whose values are names (one of the game's enum properties the stand-in has no enum for). */
    private static final class Named extends Property<String> {
        private final List<String> values;

        Named(String name, List<String> values) {
            super(name, String.class);
            this.values = List.copyOf(values);
        }

        @Override
        public List<String> getPossibleValues() { return values; }

        @Override
        public String getName(String value) { return value; }

        @Override
        public java.util.Optional<String> getValue(String name) { return values.contains(name) ? java.util.Optional.of(name) : java.util.Optional.empty(); }
    }

    static {
        registerListed();
        net.minecraft.world.level.block.entity.BlockEntityType.bootstrap();
        INITIALIZING = false;
        try {
            Class.forName("net.minecraft.world.item.Items", true, Blocks.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            // no items in the stand-in
        }
    }

    /** Registers a block made with the game's properties of its listed line, in the game's default state. */
    private static Block register(String id, Function<Properties, Block> factory, Properties properties) {
        String[] parts = line(id);
        if (parts == null) return Registry.register(BuiltInRegistries.BLOCK, "minecraft:" + id, factory.apply(properties));
        Property<?>[] props = new Property<?>[parts.length - 1];
        String[] defaults = new String[props.length];
        for (int i = 0; i < props.length; i++) {
            String name = parts[i + 1].substring(0, parts[i + 1].indexOf('='));
            List<String> values = new ArrayList<>();
            for (String v : parts[i + 1].substring(name.length() + 1).split(",")) {
                if (v.startsWith("*")) defaults[i] = v = v.substring(1);
                values.add(v);
            }
            props[i] = Blocks.properties.computeIfAbsent(name + "=" + values, k -> property(name, values));
        }
        listing = props;
        Block block;
        try {
            block = factory.apply(properties);
        } finally {
            listing = null;
        }
        BlockState state = block.defaultBlockState();
        for (int i = 0; i < props.length; i++) state = withValue(state, props[i], defaults[i]);
        block.registerDefaultState(state);
        return Registry.register(BuiltInRegistries.BLOCK, "minecraft:" + id, block);
    }
}
