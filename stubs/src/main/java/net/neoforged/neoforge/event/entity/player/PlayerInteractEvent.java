// Stand-in for NeoForge's player interaction events (game bus): use on a block or an entity.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final Level level;

    protected PlayerInteractEvent(Player player, Level level, InteractionHand hand) {
        super(player);
        this.level = level;
        this.hand = hand;
    }

    public InteractionHand getHand() { return hand; }

    public Level getLevel() { return level; }

    /**
     * Holds only the hit result, while NeoForge's RightClickBlock also offers the position, the
     * face and the use-block and use-item results.
     */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private final BlockHitResult hit;

        public RightClickBlock(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
            super(player, level, hand);
            this.hit = hit;
        }

        public BlockHitResult getHitVec() { return hit; }
    }

    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteract(Player player, Level level, InteractionHand hand, Entity target) {
            super(player, level, hand);
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }
}
