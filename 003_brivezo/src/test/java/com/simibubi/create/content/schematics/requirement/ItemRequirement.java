package com.simibubi.create.content.schematics.requirement;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Test stand-in for Create's item requirement of a block: every block asks two stone (read only where a test loads "create"). */
public final class ItemRequirement {
    public static final class StackRequirement {
        public final ItemStack stack = new ItemStack(Items.STONE, 2);
        public final String usage = "CONSUME";
    }

    public static ItemRequirement of(BlockState state, BlockEntity be) {
        return new ItemRequirement();
    }

    public boolean isInvalid() {
        return false;
    }

    public List<StackRequirement> getRequiredItems() {
        return List.of(new StackRequirement());
    }
}
