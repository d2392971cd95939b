package com.brivezo.client.integration;

import com.brivezo.schematic.compare.RequiredItems;
import com.telrario.common.api.SoftApi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What Create says a block is made of, read through its own
 * {@code ItemRequirement.of}.
 *
 * <p>Reflection because the mod is optional and shipped as classes we do not own.
 */
public final class CreateRequirements {
    private CreateRequirements() {}

    private static final SoftApi REQUIREMENT = SoftApi.of("create", "com.simibubi.create.content.schematics.requirement.ItemRequirement");
    private static final Method OF = REQUIREMENT.method("of", BlockState.class, BlockEntity.class);

    /** Each state is asked once; "no answer" is remembered as well as a map. */
    private static final Map<BlockState, Optional<Map<String, Integer>>> CACHE = new ConcurrentHashMap<>();

    /** True when Create's requirement API is available. */
    public static boolean active() {
        return OF != null;
    }

    /**
     * What the block is made of, according to Create.
     *
     * @return item id -> count, or {@code null} when Create has no answer that
     *     differs from the block's own item.
     */
    public static Map<String, Integer> itemsFor(BlockState state) {
        // A null state is never cached because ConcurrentHashMap rejects null keys.
        if (OF == null || state == null) return null;
        // The result is wrapped in Optional because ConcurrentHashMap cannot hold null values; a
        // bare null would store nothing and Create would be asked again on every call.
        return CACHE.computeIfAbsent(state, s -> Optional.ofNullable(ask(s))).orElse(null);
    }

    private static Map<String, Integer> ask(BlockState state) {
        Block block = state.getBlock();
        String blockId = BuiltInRegistries.BLOCK.getKey(block).toString();
        // Vanilla blocks are skipped without any reflection.
        if (blockId.startsWith("minecraft:")) return null;
        // Asked without a block entity.
        Object requirement = REQUIREMENT.call(OF, null, state, null);
        if (requirement == null) return null;
        try {
            // An invalid requirement counts as no answer and, through the cache, stays that way
            // for this state.
            if ((Boolean) requirement.getClass().getMethod("isInvalid").invoke(requirement)) return null;
            @SuppressWarnings("unchecked")
            List<Object> requiredStacks = (List<Object>) requirement.getClass().getMethod("getRequiredItems").invoke(requirement);
            List<RequiredItems.Need> needs = new ArrayList<>();
            for (Object stackRequirement : requiredStacks) {
                // getField only finds public fields, so a stack or usage that is not a public
                // field ends in the catch below.
                Field stackField = stackRequirement.getClass().getField("stack");
                Field usageField = stackRequirement.getClass().getField("usage");
                ItemStack stack = (ItemStack) stackField.get(stackRequirement);
                Object usage = usageField.get(stackRequirement);
                // Empty or missing stacks add nothing to the needs.
                if (stack == null || stack.isEmpty()) continue;
                // Usage is matched by its name; anything but "CONSUME", including null, is
                // recorded as not consumed.
                needs.add(new RequiredItems.Need(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), stack.getCount(), usage != null && usage.toString().equals("CONSUME")));
            }
            // The needs are weighed against the block's own item id, so an answer equal to just
            // that item comes back as null.
            return RequiredItems.differing(BuiltInRegistries.ITEM.getKey(block.asItem()).toString(), needs);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Any shape we do not recognise counts as no answer.
            return null;
        }
    }
}
