package com.brivezo.client.assist;

import com.brivezo.client.BuildEvents;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.integration.TweakerooBridge;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.config.ConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Easy destroy: while the attack key is held, keep breaking the aimed-at block, switching to the
 * best hotbar tool for each new block, and stand down when another mod owns the break or the block
 * may not be removed.
 */
public final class DestroyAssist {

    private DestroyAssist() {
    }

    public static boolean enabled() {
        return ConfigManager.get().destroyAssist && PolicyRules.allows(PolicyFeature.EASY_DESTROY);
    }

    /** Flips the setting, saves it and reports the new state. */
    public static void toggle() {
        // A refused toggle leaves the setting and any run untouched.
        if (PolicyRules.refuse(PolicyFeature.EASY_DESTROY)) return;
        boolean now = !enabled();
        ConfigManager.get().destroyAssist = now;
        ConfigManager.save();
        // Turning the feature off ends a run at once instead of waiting for the next tick.
        if (!now) sweeping = false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null)
            BuildprintClient.VOICE.bar(Component.translatable(now ? "buildprint.destroy.on" : "buildprint.destroy.off"));
    }

    /** Whether a held-key breaking run is in progress. */
    public static boolean sweeping() {
        return sweeping;
    }

    private static boolean sweeping = false;

    /** Called when an attack starts: begins a run if the aimed block may be removed and a tool is ready. */
    public static void beforeStart(Minecraft mc) {
        // Cleared on every start, so a run never carries over from an earlier click.
        sweeping = false;
        watched = null;
        if (!enabled() || mc.player == null || mc.level == null || mc.gameMode == null) return;
        BlockPos pos = aimedBlock(mc);
        if (pos == null || !PlaceTargeter.isRemovable(mc, pos)) return;
        if (inTheWay(mc)) return;  // another mod owns the break — leave the click alone

        BlockState state = mc.level.getBlockState(pos);
        // With no qualifying tool, no run starts and the click proceeds as a normal break.
        if (!equipBestTool(mc, mc.player, state)) return;
        sweeping = true;
        watch(pos, state);
    }

    /**
     * Called each tick the attack continues.
     *
     * @param held the attack key is still down
     *
     * @return true when the run has stopped the break
     */
    public static boolean beforeContinue(Minecraft mc, boolean held) {
        // Cleared every tick, so afterAttack reports only a block watched during this tick.
        watched = null;
        // Releasing the key, or having no run, ends the run without cancelling the break itself.
        if (!held || !sweeping) { sweeping = false; return false; }

        // Disabled mid-hold → drop the run without touching the break.
        if (!enabled() || mc.player == null || mc.level == null || mc.gameMode == null) {
            sweeping = false; return false;
        }
        // A conflict that appears mid-run cancels the break, unlike the disabled case above.
        if (inTheWay(mc)) return stop(mc);

        BlockPos pos = aimedBlock(mc);
        // Not aiming at a block skips this tick but keeps the run alive.
        if (pos == null) return false;

        BlockState state = mc.level.getBlockState(pos);
        // Air, for example a block just broken, also keeps the run going.
        if (state.isAir()) return false;

        if (!PlaceTargeter.isRemovable(mc, pos)) return stop(mc);
        if (!equipBestTool(mc, mc.player, state)) return stop(mc);
        watch(pos, state);
        return false;
    }

    /** After an attack: reports the watched block as broken if it is gone. */
    public static void afterAttack(Minecraft mc) {
        if (sweeping && watched != null) {
            BuildEvents.brokenIfGone(mc, watched, watchedState, "easy_break");
            watched = null;
        }
    }

    /** The aimed block and its state before breaking, checked by {@link #afterAttack}. */
    private static BlockPos watched;
    private static BlockState watchedState;

    private static void watch(BlockPos pos, BlockState state) {
        watched = pos.immutable();   // BlockPos can be mutable and reused — freeze a copy
        watchedState = state;
    }

    /** Whether Tweakeroo's breaking features conflict; reports the conflict when they do. */
    private static boolean inTheWay(Minecraft mc) {
        TweakerooBridge.breaking();
        String who = TweakerooBridge.breakConflict(mc);
        if (who == null) return false;
        TweakerooBridge.say(who);
        return true;
    }

    /** Cancels a break in progress. */
    private static boolean stop(Minecraft mc) {
        // Only cancels while a block is actually being destroyed; the result is true either way.
        if (mc.gameMode != null && mc.gameMode.isDestroying()) mc.gameMode.stopDestroyBlock();
        return true;
    }

    /**
     * Selects the best usable hotbar slot for {@code state} by {@link #rank}, skipping tools about
     * to break. Returns false when no slot qualifies.
     */
    private static boolean equipBestTool(Minecraft mc, LocalPlayer player, BlockState state) {
        if (player.isCreative()) return true;                     // creative breaks anything; never reassign
        Inventory inv = player.getInventory();
        int current = inv.getSelectedSlot();
        Holder<Enchantment> silk = silkTouch(mc);
        int best = -1;
        int bestRank = Integer.MIN_VALUE;
        for (int s = 0; s < 9; s++) {
            if (!HotbarSlots.usable(inv, s)) continue;
            int rank = rank(inv.getItem(s), state, silk);
            // Excluded slots never win, even when nothing else qualifies.
            if (rank == Integer.MIN_VALUE) continue;
            if (rank > bestRank || (rank == bestRank && s == current)) {   // prefer keeping the selected slot on ties
                bestRank = rank;
                best = s;
            }
        }
        // Every hotbar slot was unusable or held a tool about to break.
        if (best < 0) return false;
        if (best != current) inv.setSelectedSlot(best);
        return true;
    }

    /**
     * Correct tool with Silk Touch 4, correct tool 3, empty hand 2, anything else 1; a tool about to
     * break is excluded with {@link Integer#MIN_VALUE}.
     */
    private static int rank(ItemStack st, BlockState state, Holder<Enchantment> silk) {
        // This check runs before anything else, so even a Silk Touch tool with one use left is
        // excluded.
        if (aboutToBreak(st)) return Integer.MIN_VALUE;
        boolean correct = !st.isEmpty() && st.isCorrectToolForDrops(state);
        if (correct && silk != null
                && st.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(silk) > 0) return 4;
        if (correct) return 3;
        if (st.isEmpty()) return 2;
        return 1;
    }

    /** A damageable item with at most one use left. */
    static boolean aboutToBreak(ItemStack st) {
        // For example, max damage 250 with damage 249 leaves one use, so the tool is excluded.
        return st.isDamageableItem() && st.getMaxDamage() - st.getDamageValue() <= 1;
    }

    /**
     * The usable inventory slot whose item breaks {@code state} fastest, counting Efficiency, or -1
     * when nothing beats a bare hand.
     */
    public static int fastestTool(Minecraft mc, Inventory inv, BlockState state) {
        Holder<Enchantment> efficiency = enchantment(mc, Enchantments.EFFICIENCY);
        int best = -1;
        // Starting at the bare-hand 1.0 means only faster items are chosen. A tie keeps the
        // earlier slot.
        float bestSpeed = 1.0F;
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || aboutToBreak(st) || !HotbarSlots.usable(inv, i)) continue;
            // Efficiency adds level² + 1 to a speed above the bare-hand 1.0.
            float speed = st.getDestroySpeed(state);
            if (speed > 1.0F && efficiency != null) {
                int eff = st.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(efficiency);
                // For example, a base speed of 8 with Efficiency III gives 8 + 9 + 1 = 18.
                if (eff > 0) speed += eff * eff + 1;
            }
            if (speed > bestSpeed) { bestSpeed = speed; best = i; }
        }
        return best;
    }

    /** The enchantment's registry holder, or null without a level or registry entry. */
    private static Holder<Enchantment> enchantment(Minecraft mc, ResourceKey<Enchantment> key) {
        if (mc.level == null) return null;
        try {
            // getOrThrow throws when the entry is missing. The result is then null, and Efficiency
            // is not counted.
            return mc.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Silk Touch's registry holder, or null without a level or registry entry. */
    private static Holder<Enchantment> silkTouch(Minecraft mc) {
        if (mc.level == null) return null;
        try {
            // A missing entry gives null, so rank never returns 4.
            return mc.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** The block under the crosshair, or null when not aiming at a block. */
    private static BlockPos aimedBlock(Minecraft mc) {
        // The type check is needed because a BlockHitResult can also be a miss.
        return mc.hitResult instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK
                ? bhr.getBlockPos() : null;
    }
}
