package com.brivezo.client.assist;

import com.brivezo.compat.SwingCompat;
import com.brivezo.schematic.compare.SignTextDiff;
import com.brivezo.schematic.model.BlockEntityData;
import com.telrario.common.compat.Nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SignApplicator;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Finishes a placed sign step by step: text, then dye/glow, then wax, each
 * next step taken only once the previous one reads back right. Steps that
 * already match cost nothing.
 *
 * <p>Text goes through {@link SignSupport}; dyeing, glowing and waxing are
 * plain block uses with the matching item, run without sneak.
 */
final class SignFinish {

    private SignFinish() {
    }

    /** Ticks between steps on one sign. */
    private static final int PACE = 8;

    /** Per-sign last-step tick (BlockPos long -> clock). */
    private static final Map<Long, Integer> LAST = new HashMap<>();

    /** Whether the sign needs more work (pure check). */
    static boolean wants(Minecraft mc, BlockPos pos, PlaceTargeter.Target t) {
        if (mc.level == null || t == null || !(t.desired().getBlock() instanceof SignBlock)) {
            return false;
        }
        if (!(mc.level.getBlockEntity(pos) instanceof SignBlockEntity sign)
                || sign.isWaxed()) {
            return false;
        }
        SignTextDiff.Face[] want = SignTextDiff.desired(
                t.loaded().schematic(), t.lx(), t.ly(), t.lz(), mc.level.registryAccess());
        SignTextDiff.Face[] have = SignTextDiff.world(mc.level, pos);
        if (want != null && !SignTextDiff.equal(want, have)) {
            return true;
        }
        return waxWanted(t);
    }

    /** One finish step on this already-present-but-unfinished sign. */
    static void step(Minecraft mc, BlockPos pos, PlaceTargeter.Target t) {
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.gameMode == null) {
            return;
        }
        if (!(mc.level.getBlockEntity(pos) instanceof SignBlockEntity sign)
                || sign.isWaxed()) {
            return;
        }
        if (SignSupport.pending(mc, pos) || PendingBlocks.isPending(mc.level, pos)) {
            return; // an edit or placement is in flight; don't step underneath it
        }
        int now = PlayerClock.now(player);
        Integer last = LAST.get(pos.asLong());
        if (last != null && now - last < PACE) {
            return;
        }
        LAST.values().removeIf(at -> now - at > 200);

        BlockState state = mc.level.getBlockState(pos);
        if (!(state.getBlock() instanceof SignBlock block)) {
            return;
        }
        SignTextDiff.Face[] want = SignTextDiff.desired(
                t.loaded().schematic(), t.lx(), t.ly(), t.lz(), mc.level.registryAccess());
        SignTextDiff.Face[] have = SignTextDiff.world(mc.level, pos);
        boolean front = facingFront(block, state, pos, player);

        if (want != null) {
            // 1) text
            for (int side = 0; side < 2; side++) {
                if (want[side] != null && !linesEqual(want[side], have[side])) {
                    if (SignSupport.queueEdit(mc, pos, t, side == 0)) {
                        click(mc, player, pos, null);
                    }
                    return;
                }
            }
            // 2) dye + glow on the face the player stands at
            SignTextDiff.Face w = want[front ? 0 : 1];
            SignTextDiff.Face h = have[front ? 0 : 1];
            if (w != null && h != null) {
                if (w.color() != null && !w.color().equals(h.color())) {
                    String dye = "minecraft:" + w.color() + "_dye";
                    click(mc, player, pos, s -> BuiltInRegistries.ITEM
                            .getKey(s.getItem()).toString().equals(dye));
                    return;
                }
                if (w.glowing() != h.glowing()) {
                    click(mc, player, pos, s -> s.is(w.glowing()
                            ? Items.GLOW_INK_SAC : Items.INK_SAC));
                    return;
                }
            }
            if (!SignTextDiff.equal(want, have)) {
                return; // something still differs: don't wax over it
            }
        }
        // 3) wax last, and only when the source sign is waxed
        if (waxWanted(t)) {
            click(mc, player, pos, s -> s.is(Items.HONEYCOMB));
        }
    }

    private static boolean waxWanted(PlaceTargeter.Target t) {
        BlockEntityData be = t.blockEntity();
        return be != null && Nbt.getBooleanOr(be.nbt(), "is_waxed", false);
    }

    /** The world face and the source face have the same four lines,
     *  ignoring surrounding whitespace and treating null as empty. */
    private static boolean linesEqual(SignTextDiff.Face want, SignTextDiff.Face have) {
        if (have == null) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            String a = want.lines()[i] == null ? "" : want.lines()[i].trim();
            String b = have.lines()[i] == null ? "" : have.lines()[i].trim();
            if (!a.equals(b)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Equips the wanted item, then uses it on the sign without sneak.
     * @param fits accepts a held stack, or null to use a hand that is not a sign applicator
     */
    private static void click(Minecraft mc, LocalPlayer player, BlockPos pos,
                              Predicate<ItemStack> fits) {
        if (fits != null) {
            if (!HeldMatch.equip(mc, player, fits, ItemStack.EMPTY)) {
                return; // not in hand yet: come back next window
            }
        } else if (player.getMainHandItem().getItem() instanceof SignApplicator) {
            // A sign applicator in hand would be applied to the sign instead
            // of opening the editor, so switch to another hotbar slot.
            Inventory inv = player.getInventory();
            for (int s = 0; s < 9; s++) {
                if (!(inv.getItem(s).getItem() instanceof SignApplicator)) {
                    inv.setSelectedSlot(s);
                    break;
                }
            }
            if (player.getMainHandItem().getItem() instanceof SignApplicator) {
                return; // hotbar all applicators: retry next window
            }
        }
        LAST.put(pos.asLong(), PlayerClock.now(player));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        Sneak.without(player, () -> SwingCompat.afterClick(player, InteractionHand.MAIN_HAND,
                mc.gameMode.useItemOn(player, InteractionHand.MAIN_HAND, hit)));
        AssistSync.schedule(mc, pos);
    }

    /** Whether the player stands at the sign's front face, measured from the
     *  hitbox center. */
    static boolean facingFront(SignBlock block, BlockState state, BlockPos pos, Player p) {
        Vec3 c = block.getSignHitboxCenterPosition(state);
        double dx = p.getX() - (pos.getX() + c.x);
        double dz = p.getZ() - (pos.getZ() + c.z);
        float f = block.getYRotationDegrees(state);
        float g = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        return Mth.degreesDifferenceAbs(f, g) <= 90.0F;
    }
}
