// Stand-in for the client's interaction manager: block-item uses place locally in the client world; other actions are recorded.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class MultiPlayerGameMode {
    /** Each action taken, in order, as "kind args" (container clicks, attacks, uses on blocks). */
    public final List<String> actions = new ArrayList<>();
    private BlockPos destroying;

    /**
     * A use on a block: on the client a block that takes the use (when not sneaking) does so, else a held block item
     * places (predicted); then it is sent to the server (its use-on-block packet), which does the same on its world.
     */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        actions.add("useItemOn " + hit.getBlockPos().toShortString() + " " + hit.getDirection());
        var level = player.level();
        if (level == null) return InteractionResult.FAIL;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(player, level, hand, hit));
        ensureHasSentCarriedItem();
        InteractionResult result = InteractionResult.PASS;
        int sequence = 0;
        ItemStack stack = player.getItemInHand(hand);
        try (var prediction = level instanceof ClientLevel c ? c.getBlockStatePredictionHandler().startPredicting() : null) {
            if (prediction != null) sequence = prediction.currentSequence();
            if (!player.isSecondaryUseActive() && level.getBlockState(hit.getBlockPos()).getMenuProvider(level, hit.getBlockPos()) != null) {
                result = InteractionResult.SUCCESS;
            } else {
                result = use(level, player, hand, stack, hit);
            }
        }
        if (player.connection != null) player.connection.send(new net.minecraft.network.protocol.game.ServerboundUseItemOnPacket(hand, hit, sequence));
        return result;
    }

    /**
     * A use on a block as the game makes it on either side: the block takes it with the held item, or without one (unless
     * sneaking with an item), else the item's own use on the block (a block item places its block).
     */
    public static InteractionResult use(net.minecraft.world.level.Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        var state = level.getBlockState(hit.getBlockPos());
        if (!(player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()))) {
            InteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.consumesAction()) return result;
            if (result instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND) {
                result = state.useWithoutItem(level, player, hit);
                if (result.consumesAction()) return result;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.useOn(new net.minecraft.world.item.context.UseOnContext(level, player, hand, stack, hit));
    }

    /** The hotbar slot the server was last told of. */
    private int carriedIndex;

    /** The game tells the server of a newly selected hotbar slot before the player's next action (its set-carried-item packet). */
    private void ensureHasSentCarriedItem() {
        var player = net.minecraft.client.Minecraft.getInstance().player;
        if (player == null || player.getInventory().getSelectedSlot() == carriedIndex) return;
        carriedIndex = player.getInventory().getSelectedSlot();
        if (player.connection != null) player.connection.send(new net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket(carriedIndex));
    }

    /** Each client tick the selected slot reaches the server. */
    public void tick() { ensureHasSentCarriedItem(); }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        actions.add("useItem " + hand);
        ensureHasSentCarriedItem();
        InteractionResult result;
        int sequence = 0;
        try (var prediction = player.level() instanceof ClientLevel c ? c.getBlockStatePredictionHandler().startPredicting() : null) {
            if (prediction != null) sequence = prediction.currentSequence();
            result = player.getItemInHand(hand).use(player.level(), player, hand);
        }
        if (player instanceof LocalPlayer local && local.connection != null) {
            local.connection.send(new net.minecraft.network.protocol.game.ServerboundUseItemPacket(hand, sequence, player.getYRot(), player.getXRot()));
        }
        return result;
    }

    /** A use on an entity: NeoForge's EntityInteract on the client, then the use is sent to the server (its interact packet). */
    public InteractionResult interact(Player player, Entity entity, EntityHitResult hit, InteractionHand hand) {
        actions.add("interact " + entity.getType());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(player, player.level(), hand, entity));
        if (player instanceof LocalPlayer local && local.connection != null) local.connection.send(new net.minecraft.network.protocol.game.ServerboundInteractPacket(entity.getId(), hand));
        return InteractionResult.PASS;
    }

    public void attack(Player player, Entity target) {
        ensureHasSentCarriedItem();
        actions.add("attack " + target.getType());
    }

    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        actions.add("click " + containerId + " " + slot + " " + button + " " + input);
    }

    /** Creative inventory set: menu slots 36-44 are the hotbar, 9-35 the main inventory. */
    public void handleCreativeModeItemAdd(ItemStack stack, int slot) {
        actions.add("creative " + slot + " " + stack);
        var player = net.minecraft.client.Minecraft.getInstance().player;
        if (player == null) return;
        if (slot >= 36 && slot < 45) player.getInventory().setItem(slot - 36, stack);
        else if (slot >= 9 && slot < 36) player.getInventory().setItem(slot, stack);
    }

    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        ensureHasSentCarriedItem();
        destroying = pos;
        return true;
    }

    /** One tick of breaking: the stand-in breaks the block at once. */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level != null) mc.level.removeBlock(pos, false);
        destroying = null;
        return true;
    }

    public void stopDestroyBlock() { destroying = null; }

    public boolean isDestroying() { return destroying != null; }
}
