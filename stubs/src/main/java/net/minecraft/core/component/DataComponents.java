// Stand-in for the game's item component types, registered by id.
package net.minecraft.core.component;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.painting.PaintingVariant;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.PotDecorations;

public final class DataComponents {
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size");
    public static final DataComponentType<Integer> DAMAGE = register("damage");
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments");
    public static final DataComponentType<FoodProperties> FOOD = register("food");
    public static final DataComponentType<Tool> TOOL = register("tool");
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents");
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents");
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container");
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = register("banner_patterns", BannerPatternLayers.CODEC);
    public static final DataComponentType<PotDecorations> POT_DECORATIONS = register("pot_decorations", PotDecorations.CODEC);
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile", ResolvableProfile.CODEC);
    public static final DataComponentType<Holder<PaintingVariant>> PAINTING_VARIANT = register("painting/variant");
    public static final DataComponentType<TypedEntityData<EntityType<?>>> ENTITY_DATA = register("entity_data");

    private DataComponents() {}

    /**
     * Types made through this overload get no codec, so codec() is null and codecOrThrow() throws
     * for them; in the game every component listed in this class has a persistent codec.
     */
    private static <T> DataComponentType<T> register(String id) { return register(id, null); }

    private static <T> DataComponentType<T> register(String id, com.mojang.serialization.Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, "minecraft:" + id, new DataComponentType<T>(codec));
    }
}
