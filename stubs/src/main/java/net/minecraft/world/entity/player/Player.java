// Stand-in for the game's player base: a living entity with a game profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;

    protected Player(GameProfile profile) {
        this.gameProfile = profile;
        this.uuid = profile.id();
    }

    public boolean isSpectator() { return false; }

    /** Creative play: instant building (the abilities a game mode gives). */
    public boolean isCreative() { return getAbilities().instabuild; }

    public GameProfile getGameProfile() { return gameProfile; }

    public net.minecraft.server.players.NameAndId nameAndId() { return new net.minecraft.server.players.NameAndId(gameProfile.id(), gameProfile.name()); }

    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();

    public Inventory getInventory() { return inventory; }

    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(inventory);
    /** The open menu (the player's own inventory when none is). */
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu = inventoryMenu;

    public Abilities getAbilities() { return abilities; }

    public net.minecraft.world.item.ItemStack getMainHandItem() { return inventory.getSelectedItem(); }

    public net.minecraft.world.item.ItemStack getOffhandItem() { return inventory.getItem(Inventory.SLOT_OFFHAND); }

    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        inventory.setItem(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
    }

    public double blockInteractionRange() { return isCreative() ? 5.0 : 4.5; }

    /**
     * Fixed at 3.0, where the game gives creative players two blocks more.
     */
    public double entityInteractionRange() { return 3.0; }

    /**
     * Always true, ignoring abilities.mayBuild, which the game's Player returns.
     */
    public boolean mayBuild() { return true; }

    /**
     * Skips the game's check for permission level two or more.
     */
    public boolean canUseGameMasterBlocks() { return getAbilities().instabuild; }

    @Override
    public String getScoreboardName() { return gameProfile.name(); }

    @Override
    public Component getName() { return Component.literal(gameProfile.name()); }

    /** Closes the open menu, back to the player's own inventory; the stack on its cursor goes back into the inventory. */
    public void closeContainer() {
        if (!containerMenu.getCarried().isEmpty()) inventory.add(containerMenu.getCarried());
        containerMenu.setCarried(net.minecraft.world.item.ItemStack.EMPTY);
        containerMenu = inventoryMenu;
    }
}
