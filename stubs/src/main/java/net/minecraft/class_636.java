// Stand-in for the game class net.minecraft.class_636 (the client's interaction manager) under intermediary names:
// item uses (held in use, thrown with a cooldown, used up on both sides), slot clicks carried out by the server.
package net.minecraft;

public class class_636 {
    /** A slot click in an open menu: the server carries it out on its player's open menu (the container click packet) and
     *  sends the slots back; this side's inventory and the menu's cursor take them. */
    public void method_2906(int a0, int a1, int a2, net.minecraft.class_1713 a3, net.minecraft.class_1657 a4) {
        var server = net.minecraft.client.main.MojangGame.serverPlayer;
        if (server == null) return;
        server.connection.handleContainerClick(a0, a1, a2, net.minecraft.world.inventory.ContainerInput.values()[a3.ordinal()]);
        net.minecraft.commands.Commands.mirrorInventory();
        class_1703 menu = ((class_746) a4).field_7512;
        if (menu != null && menu.field_7763 == a0) menu.carried = net.minecraft.client.main.IntermediaryGame.stack(server.containerMenu.getCarried());
    }

    /** Uses the item of a hand: nothing while it cools down; an ender pearl is thrown (one used, 20 ticks of cooldown);
     *  an item used over time (food, drinks, bow, crossbow, shield, trident) is held in use. */
    public class_1269 method_2919(class_1657 player, class_1268 hand) {
        class_746 local = (class_746) player;
        class_1799 stack = hand == class_1268.field_5808 ? local.method_6047() : local.method_6079();
        if (stack.method_7960() || local.method_7357().method_7904(stack)) return class_1269.field_5811;
        if (stack.method_31574(class_1802.field_8634)) {
            local.method_7357().method_62835(stack, 20);
            useUp(local, hand);
            return class_1269.field_5812;
        }
        if (stack.method_7935(local) <= 0) return class_1269.field_5811;
        local.method_6019(hand);
        return class_1269.field_21466;
    }

    /** The hotbar slot the server was last told of. */
    private int carried;

    /** Each client tick a newly selected hotbar slot reaches the server (its set-carried-item packet). */
    public void method_2927() {
        class_746 local = class_310.method_1551().field_1724;
        if (local == null || local.inventory.method_67532() == carried) return;
        carried = local.inventory.method_67532();
        var server = net.minecraft.client.main.MojangGame.serverPlayer;
        if (server != null) server.connection.getConnection().receive(new net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket(carried));
    }

    /** Attacks the entity, as the game's attack: the server is told (the held item's attack damage, scaled by the attack
     *  strength as the game scales it), and the player's attack strength starts again. */
    public void method_2918(class_1657 player, class_1297 target) {
        class_746 local = (class_746) player;
        float strength = local.method_7261(0.5F);
        net.minecraft.commands.Commands.attack(target.method_5667(), local.weapon()[0] * (0.2F + strength * strength * 0.8F));
        local.method_7350();
    }

    /** The use button released: the item in use is no longer used; a bow drawn for 2 ticks or more shoots an arrow of the
     *  player's from its eyes along its look, the faster the longer it was drawn (3 blocks a tick from 20 ticks on): the
     *  server's (as the game's release packet has it shoot) and each side's client's copy (the add-entity packet). */
    public void method_2897(class_1657 player) {
        class_746 local = (class_746) player;
        float power = Math.min(local.method_6048() / 20F, 1F);
        power = Math.min((power * power + power * 2) / 3, 1F);
        class_638 world = class_310.method_1551().field_1687;
        if (local.method_6030().method_31574(class_1802.field_8102) && power >= 0.1F && world != null) {
            class_1665 arrow = new class_1665(local, local.method_5836(1F).method_1031(0, -0.1, 0), local.method_5828(1F).method_1021(power * 3));
            world.entities.add(arrow);
            var at = new net.minecraft.world.phys.Vec3(arrow.method_23317(), arrow.method_23318(), arrow.method_23321());
            var v = new net.minecraft.world.phys.Vec3(arrow.method_18798().field_1352, arrow.method_18798().field_1351, arrow.method_18798().field_1350);
            var server = net.minecraft.client.main.MojangGame.serverPlayer;
            var mc = net.minecraft.client.Minecraft.getInstance();
            if (server != null) server.level().entities.add(new net.minecraft.world.entity.projectile.AbstractArrow(server, server.level(), arrow.method_5667(), at, v));
            if (mc.level != null) mc.level.entities.add(new net.minecraft.world.entity.projectile.AbstractArrow(mc.player, mc.level, arrow.method_5667(), at, v));
        }
        local.method_6075();
    }

    /** One item of the hand used up (thrown, eaten, drunk): on the client and, as the game's use packet has the server do,
     *  in the server player's same slot. */
    void useUp(class_746 player, class_1268 hand) {
        int slot = hand == class_1268.field_5808 ? player.inventory.method_67532() : 40;
        class_1799 stack = player.inventory.method_5438(slot);
        stack.method_7939(stack.method_7947() - 1);
        if (net.minecraft.client.main.MojangGame.serverPlayer != null) net.minecraft.client.main.MojangGame.serverPlayer.getInventory().getItem(slot).shrink(1);
    }
}
