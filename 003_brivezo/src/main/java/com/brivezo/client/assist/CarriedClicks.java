package com.brivezo.client.assist;

import com.brivezo.compat.SwingCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

/** Clicks with the item already in the main hand. */
public final class CarriedClicks {
    private CarriedClicks() {}

    /**
     * Uses the held item on the hit block with the sneak state pushed for the click,
     * and returns the click's result.
     */
    public static InteractionResult place(Minecraft mc, LocalPlayer player, BlockHitResult hit) {
        // Pushed before the try so the pop in finally always pairs with it, even if the click
        // throws.
        Sneak.push(player);
        try {
            // mc.gameMode is used without a null check, so callers must make sure it is set.
            InteractionResult res = mc.gameMode.useItemOn(player, InteractionHand.MAIN_HAND, hit);
            SwingCompat.afterClick(player, InteractionHand.MAIN_HAND, res);
            return res;
        } finally {
            Sneak.pop(player);
        }
    }

    /** Uses the held item on the hit block without sneaking. */
    public static void use(Minecraft mc, LocalPlayer player, BlockHitResult hit) {
        // The same click as place, but without the sneak push and with no result returned.
        Sneak.without(player, () -> {
            InteractionResult res = mc.gameMode.useItemOn(player, InteractionHand.MAIN_HAND, hit);
            SwingCompat.afterClick(player, InteractionHand.MAIN_HAND, res);
        });
    }
}
