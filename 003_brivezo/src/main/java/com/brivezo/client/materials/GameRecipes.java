package com.brivezo.client.materials;

import com.brivezo.schematic.compare.RawMaterials;
import com.brivezo.schematic.compare.RecipeRatios;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SelectableRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.item.crafting.display.StonecutterRecipeDisplay;
import net.minecraft.world.level.Level;

/** Every recipe the game can show, read into ratio options: from the integrated server
 * when there is one, otherwise from the vanilla data, the stonecutter list and the
 * player's recipe book. */
final class GameRecipes {

    private GameRecipes() {}

    /**
     * All of them, stamped with the namespace of the recipe's id where the server is
     * available ({@code null} for vanilla ones and for those read without a server).
     */
    static void collect(List<RecipeRatios.Option> out) {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        MinecraftServer server = mc.getSingleplayerServer();
        // With a server, only its recipes are read. The return below skips the vanilla pack, the
        // stonecutter list and the recipe book.
        if (server != null) {
            // Singleplayer: the integrated server's recipe manager holds every recipe.
            ContextMap ctx = SlotDisplayContext.fromLevel(server.overworld());
            for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
                String ns = holder.id().identifier().getNamespace();
                // minecraft recipes carry no source, the same as those read without a server.
                String source = ns.equals("minecraft") ? null : ns;
                try {
                    for (RecipeDisplay d : holder.value().display()) {
                        fromDisplay(d, ctx, source, out);
                    }
                } catch (RuntimeException ignored) {
                    // One recipe's display that won't build must not cost the rest.
                }
            }
            return;
        }
        if (level == null) {
            return;
        }
        ContextMap ctx = SlotDisplayContext.fromLevel(level);

        // Vanilla's recipes, parsed from the built-in data pack.
        out.addAll(vanilla(level, ctx));

        // The client's stonecutter list, kept to block products and inputs.
        for (SelectableRecipe.SingleInputEntry<StonecutterRecipe> entry
                : level.recipeAccess().stonecutterRecipes().entries()) {
            ItemStack result = entry.recipe().optionDisplay().resolveForFirstStack(ctx);
            String product = RecipeShapes.blockOf(result);
            // Stonecutter results that are not blocks are skipped.
            if (product == null) {
                continue;
            }
            // Several input stacks that come to the same block give one option, not one each.
            Set<String> inputs = new LinkedHashSet<>();
            for (ItemStack in : entry.input().display().resolveForStacks(ctx)) {
                String from = RecipeShapes.blockOf(in);
                if (from != null) {
                    inputs.add(from);
                }
            }
            for (String in : inputs) {
                // Passes 1 and the result's stack count: one cut takes a single input.
                out.add(new RecipeRatios.Option(product, in, 1, result.getCount(),
                        RawMaterials.Via.STONECUTTER, null));
            }
        }

        // The recipes in the player's recipe book.
        if (mc.player != null) {
            for (RecipeCollection c : mc.player.getRecipeBook().getCollections()) {
                for (RecipeDisplayEntry e : c.getRecipes()) {
                    fromDisplay(e.display(), ctx, null, out);
                }
            }
        }
    }

    /** One recipe's display, read into whatever shapes it makes. */
    private static void fromDisplay(RecipeDisplay d, ContextMap ctx, String source,
            List<RecipeRatios.Option> out) {
        // Displays of any other kind add nothing.
        if (d instanceof StonecutterRecipeDisplay cut) {
            RecipeShapes.cutting(cut.result().resolveForFirstStack(ctx),
                    cut.input().resolveForStacks(ctx), source, out);
        } else if (d instanceof FurnaceRecipeDisplay furnace) {
            RecipeShapes.furnace(furnace.result().resolveForFirstStack(ctx),
                    furnace.ingredient().resolveForStacks(ctx), source, out);
        } else if (d instanceof ShapedCraftingRecipeDisplay shaped) {
            // Each slot keeps all its alternatives as a list of stacks, and the order of the slots
            // is kept.
            List<List<ItemStack>> slots = new ArrayList<>(shaped.ingredients().size());
            for (SlotDisplay slot : shaped.ingredients()) {
                slots.add(slot.resolveForStacks(ctx));
            }
            RecipeShapes.crafting(d.result().resolveForFirstStack(ctx), slots, source, out);
        } else if (d instanceof ShapelessCraftingRecipeDisplay shapeless) {
            List<List<ItemStack>> slots = new ArrayList<>(shapeless.ingredients().size());
            for (SlotDisplay slot : shapeless.ingredients()) {
                slots.add(slot.resolveForStacks(ctx));
            }
            RecipeShapes.crafting(d.result().resolveForFirstStack(ctx), slots, source, out);
        }
    }

    /** The registry access the cached vanilla options were parsed for. */
    private static Object vanillaFor;
    private static List<RecipeRatios.Option> vanilla = List.of();

    /**
     * The game's own recipes, parsed from its built-in data pack and cached per registry
     * access. Empty when no recipe codec or pack can be found.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<RecipeRatios.Option> vanilla(Level level, ContextMap ctx) {
        // Identity check. A new registry access, as on joining another world, is parsed again. The
        // same one reuses the list, even an empty one.
        if (vanillaFor == level.registryAccess()) {
            return vanilla;
        }
        List<RecipeRatios.Option> found = new ArrayList<>();
        // Without a usable codec or pack, the empty list is still cached, so the lookup is not
        // repeated for this registry access.
        Codec<Recipe<?>> codec = recipeCodec();
        if (codec != null) {
            RegistryOps<JsonElement> ops = level.registryAccess()
                    .createSerializationContext(JsonOps.INSTANCE);
            var pack = vanillaPack();
            if (pack != null) {
                pack.listResources(PackType.SERVER_DATA, "minecraft",
                        Registries.elementsDirPath(Registries.RECIPE),
                        (Identifier id, IoSupplier<InputStream> in) -> {
                            try (Reader r = new InputStreamReader(in.get(), StandardCharsets.UTF_8)) {
                                // A file the codec cannot decode gives no result and is skipped.
                                // An exception from one file is caught below.
                                Recipe<?> recipe = codec.parse(ops, JsonParser.parseReader(r))
                                        .result().orElse(null);
                                if (recipe != null) {
                                    for (RecipeDisplay d : recipe.display()) {
                                        fromDisplay(d, ctx, null, found);
                                    }
                                }
                            } catch (Exception e) {
                                // A file that won't parse costs one recipe.
                            }
                        });
            }
        }
        // Unmodifiable, so callers can't change the cached list.
        vanilla = List.copyOf(found);
        vanillaFor = level.registryAccess();
        return vanilla;
    }

    /** The built-in vanilla pack: either the source itself or what its fullResources() gives. */
    private static PackResources vanillaPack() {
        Object vanilla = ServerPacksSource.createVanillaPackSource();
        // The source may itself be the pack. Otherwise its fullResources() is called by
        // reflection, and null comes back if there is no such method.
        if (vanilla instanceof PackResources pack) {
            return pack;
        }
        try {
            return (PackResources) vanilla.getClass().getMethod("fullResources").invoke(vanilla);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** The recipe codec, looked up by field name; codecs typed on holders are skipped. */
    @SuppressWarnings("unchecked")
    private static Codec<Recipe<?>> recipeCodec() {
        // DIRECT_CODEC is tried before CODEC, and getField finds public fields only.
        for (String name : new String[] {"DIRECT_CODEC", "CODEC"}) {
            try {
                Field f = Recipe.class.getField(name);
                // A codec typed on Holder would decode holders rather than bare recipes, so it is
                // skipped by its generic type name.
                if (f.getGenericType().getTypeName().contains("Holder")) {
                    continue;
                }
                return (Codec<Recipe<?>>) f.get(null);
            } catch (ReflectiveOperationException ignored) {
                // Not this one; try the next.
            }
        }
        return null;
    }
}
