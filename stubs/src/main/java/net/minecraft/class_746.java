// Stand-in for the client player (ClientPlayerEntity) under intermediary names: position, rotation, chat/action-bar messages, health, worn and held items, effects and the raycast of its look.
package net.minecraft;

import net.minecraft.client.main.Host;

public class class_746 extends class_742 {
    public double x, y = 64.0, z;
    public float yaw, pitch;

    /** Shows a message in chat, or on the action bar when overlay is true. */
    public void method_7353(class_2561 message, boolean overlay) {
        Host.chat((overlay ? "[action bar] " : "") + message.getString());
    }

    public double method_23317() { return this.x; }
    public double method_23318() { return this.y; }
    public double method_23321() { return this.z; }
    public float method_36454() { return this.yaw; }
    public float method_36455() { return this.pitch; }
    public net.minecraft.class_634 field_3944;
    public int field_6254;
    public net.minecraft.class_1703 field_7498;
    /** The open container: the player's own (field_7498, from the join) while no container is open. */
    public net.minecraft.class_1703 field_7512 = new net.minecraft.class_1703();
    public net.minecraft.class_8685 method_52814() { return null; }
    /** Whether an item is held in use. */
    public boolean method_6115() { return using != null; }
    /** Main hand: the selected hotbar slot; offhand: slot 40. */
    public net.minecraft.class_1799 method_6047() { return inventory.method_5438(inventory.method_67532()); }
    public net.minecraft.class_1799 method_6079() { return inventory.method_5438(40); }
    /** The ticks the item in use has been used. */
    public int method_6048() { return using == null ? 0 : using.method_7935(this) - useLeft; }
    /** The eye position. */
    public net.minecraft.class_243 method_5836(float a0) { return new net.minecraft.class_243(x, y + 1.62, z); }
    /** The look direction from yaw and pitch. */
    public net.minecraft.class_243 method_5828(float a0) {
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        return new net.minecraft.class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }
    public net.minecraft.class_2561 method_5477() { return super.method_5477(); }
    /** The position. */
    public net.minecraft.class_243 method_73189() { return new net.minecraft.class_243(x, y, z); }
    /** The bounding box: 0.6 wide, 1.8 high at the position. */
    public net.minecraft.class_238 method_5829() { return new net.minecraft.class_238(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }
    /** Whether an effect of this kind is on the player. */
    public boolean method_6059(net.minecraft.class_6880<net.minecraft.class_1291> a0) {
        for (class_1293 e : effects) if (e.method_5579().comp_349() == a0.comp_349()) return true;
        return false;
    }
    /** What the player holds or wears in a slot: the hands, then armour from slot 36 (feet) to 39 (head). */
    public net.minecraft.class_1799 method_6118(net.minecraft.class_1304 a0) {
        return switch (a0) {
            case field_6173 -> method_6047();
            case field_6171 -> method_6079();
            case field_6166 -> inventory.method_5438(36);
            case field_6172 -> inventory.method_5438(37);
            case field_6174 -> inventory.method_5438(38);
            case field_6169 -> inventory.method_5438(39);
            default -> net.minecraft.class_1799.field_8037;
        };
    }
    public final net.minecraft.class_1661 inventory = new net.minecraft.class_1661();
    @Override
    protected void turn(float yaw, float pitch) {
        this.yaw += yaw;
        this.pitch = Math.max(-90F, Math.min(90F, this.pitch + pitch));
    }
    /** Drops one item of the selected slot, or the whole stack, which then lies as an item entity at the player's feet; false when there is nothing to drop. */
    public boolean method_7290(boolean fullStack) {
        net.minecraft.class_1799 held = inventory.method_5438(inventory.method_67532());
        if (held.method_7960()) return false;
        net.minecraft.class_1799 dropped = new net.minecraft.class_1799(held.method_7909(), fullStack ? held.method_7947() : 1);
        if (fullStack) inventory.method_5447(inventory.method_67532(), net.minecraft.class_1799.field_8037);
        else held.method_7939(held.method_7947() - 1);
        class_638 world = class_310.method_1551().field_1687;
        if (world != null) world.entities.add(new class_1542(dropped, x, y, z));
        return true;
    }
    public net.minecraft.class_1661 method_31548() { return inventory; }
    public boolean method_5869() { return false; }
    /** Asks the server to respawn the dead player (the death screen's Respawn does the same). */
    public void method_7331() { net.minecraft.client.main.IntermediaryGame.respawn(); }
    public final java.util.List<net.minecraft.class_1293> effects = new java.util.ArrayList<>();
    public java.util.Collection<net.minecraft.class_1293> method_6026() { return effects; }
    public net.minecraft.class_5455 method_56673() { return new net.minecraft.class_5455(); }
    /** Closes the open container: the server is told (the cursor's stack goes back into the inventory), the inventory
     *  menu is the open one again and the screen closes. */
    public void method_7346() {
        if (net.minecraft.client.main.MojangGame.serverPlayer != null) {
            net.minecraft.client.main.MojangGame.serverPlayer.connection.handleContainerClose(new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(field_7512.field_7763));
            net.minecraft.commands.Commands.mirrorInventory();
        }
        field_7512.carried = class_1799.field_8037;
        field_7512 = field_7498;
        class_310.method_1551().method_1507(null);
    }
    public boolean method_6057(net.minecraft.class_1297 a0) { return false; }
    /** What the player looks at within a distance: the first block along its look from its eye through the client's world, else a miss. */
    public net.minecraft.class_239 method_5745(double a0, float a1, boolean a2) {
        class_243 eye = method_5836(a1), end = eye.method_1019(method_5828(a1).method_1021(a0));
        class_638 world = class_310.method_1551().field_1687;
        return world == null ? class_3965.miss(end, class_2338.method_49638(end)) : world.method_17742(new class_3959(eye, end, null, null, this));
    }
    public final net.minecraft.class_1702 hunger = new net.minecraft.class_1702();
    public net.minecraft.class_1702 method_7344() { return hunger; }
    public boolean method_5722(net.minecraft.class_1297 a0) { return false; }
    /** Whether it stands on a block. */
    public boolean method_24828() { return onGround; }
    /** Whether it sprints. */
    public boolean method_5624() { return sprinting; }
    /** The eye position. */
    public net.minecraft.class_243 method_33571() { return method_5836(1.0F); }
    /** Ticks since the last attack or swing at nothing, counted each tick. */
    public int field_7546;
    /** The attack strength: the ticks since the last attack over the held item's attack cooldown (20 ticks over its
     *  attacks a second), at most 1. */
    public float method_7261(float tickDelta) { return Math.clamp((field_7546 + tickDelta) / (20F / weapon()[1]), 0F, 1F); }
    /** The attack strength starts again from nothing. */
    public void method_7350() { field_7546 = 0; }
    /** The held item's attack damage and attacks a second: the game's melee weapons', else the hand's (1, 4 a second). */
    float[] weapon() { return WEAPONS.getOrDefault(method_6047().method_7909().id().method_12832(), new float[] {1, 4}); }
    private static final java.util.Map<String, float[]> WEAPONS = new java.util.HashMap<>(java.util.Map.of("mace", new float[] {6, 0.6F}, "trident", new float[] {9, 1.1F}));
    static {
        String[] tiers = {"wooden", "stone", "copper", "iron", "golden", "diamond", "netherite"};
        float[] swords = {4, 5, 5, 6, 4, 7, 8}, axes = {7, 9, 9, 9, 7, 9, 10}, axeSpeeds = {0.8F, 0.8F, 0.8F, 0.9F, 1, 1, 1};
        for (int i = 0; i < tiers.length; i++) {
            WEAPONS.put(tiers[i] + "_sword", new float[] {swords[i], 1.6F});
            WEAPONS.put(tiers[i] + "_axe", new float[] {axes[i], axeSpeeds[i]});
        }
    }
    private final net.minecraft.class_1796 cooldowns = new net.minecraft.class_1796();
    /** The item cooldowns. */
    public net.minecraft.class_1796 method_7357() { return cooldowns; }
    public com.mojang.authlib.GameProfile method_7334() { return new com.mojang.authlib.GameProfile(method_5667(), method_5477().getString()); }
    public boolean method_5715() { return false; }
    public boolean method_68878() { return false; }
    public double method_55755() { return 3.0; }
    public net.minecraft.class_243 method_30950(float a0) { return method_73189(); }
    public boolean method_7325() { return false; }
    public float method_6067() { return 0; }
    public net.minecraft.class_243 method_18798() { return null; }
    public float method_7279() { return 12.5F; }
    /** The horizontal facing from the yaw: 0 south, 90 west, 180 north, 270 east. */
    public net.minecraft.class_2350 method_5735() {
        net.minecraft.class_2350[] sides = {net.minecraft.class_2350.field_11035, net.minecraft.class_2350.field_11039, net.minecraft.class_2350.field_11043, net.minecraft.class_2350.field_11034};
        return sides[Math.floorMod(Math.round(yaw / 90F), 4)];
    }
    /** The block the player stands in. */
    public net.minecraft.class_2338 method_24515() { return net.minecraft.class_2338.method_49638(method_73189()); }
    public final net.minecraft.class_1656 abilities = new net.minecraft.class_1656();
    public net.minecraft.class_1656 method_31549() { return abilities; }
    public boolean method_5799() { return false; }
    public float method_17682() { return 1.8F; }
    /** The item in use (empty when none) and the ticks of its use left. */
    public net.minecraft.class_1799 method_6030() { return using == null ? net.minecraft.class_1799.field_8037 : using; }
    public int method_6014() { return useLeft; }
    /** The hand whose item is in use (null: none). */
    public net.minecraft.class_1268 method_6058() { return usingHand; }
    /** The item in use and its hand (null: none), the ticks left. */
    private net.minecraft.class_1799 using;
    private net.minecraft.class_1268 usingHand;
    private int useLeft;

    /** Starts using the item of a hand for its use duration. */
    public void method_6019(net.minecraft.class_1268 hand) {
        net.minecraft.class_1799 stack = hand == net.minecraft.class_1268.field_5808 ? method_6047() : method_6079();
        if (stack.method_7960() || stack.method_7935(this) <= 0) return;
        using = stack;
        usingHand = hand;
        useLeft = stack.method_7935(this);
    }

    /** Stops using the item (the use button released). */
    public void method_6075() {
        using = null;
        usingHand = null;
        useLeft = 0;
    }

    /** One tick: the player ages, keeps where it was, its cooldowns count down, it moves, and the item in use is used (food
     *  and drinks are consumed when their time is over; another item in the hand ends the use). */
    @Override
    public void method_5773() {
        super.method_5773();
        field_6038 = x;
        field_5971 = y;
        field_5989 = z;
        field_7546++;
        cooldowns.method_7903();
        move();
        if (using == null) return;
        if (using != (usingHand == net.minecraft.class_1268.field_5808 ? method_6047() : method_6079())) method_6075();
        else if (--useLeft == 0) {
            net.minecraft.class_310.method_1551().field_1761.useUp(this, usingHand);
            method_6075();
        }
    }

    /** The movement input (the keyboard's once joined). */
    public net.minecraft.class_744 field_3913 = new net.minecraft.class_744();
    /** The vertical speed (blocks a tick), whether the player stands on a block, whether it sprints. */
    private double fallSpeed;
    private boolean onGround = true, sprinting;

    /**
     * One tick of movement from the input, as the game's (not while dead): the keys' direction turned by the yaw, 0.216
     * blocks a tick walking (sprinting forward 1.3 times that, sneaking 0.3 times, an item in use a fifth), a jump from
     * the ground 0.42 upwards, gravity 0.08 a tick with 2 % drag; blocks of the client's world stop it, and landing after
     * a fall of more than 3 blocks hurts (the server's fall damage).
     */
    private void move() {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null || health <= 0) return;
        field_3913.method_3129();
        class_10185 keys = field_3913.field_54155;
        class_241 dir = field_3913.field_55868;
        sprinting = keys.sprint() && dir.field_1342 > 0 && !keys.sneak() && using == null;
        double speed = 0.21585 * (sprinting ? 1.3 : keys.sneak() ? 0.3 : 1) * (using != null ? 0.2 : 1), sin = Math.sin(Math.toRadians(yaw)), cos = Math.cos(Math.toRadians(yaw));
        double dx = (dir.field_1343 * cos - dir.field_1342 * sin) * speed, dz = (dir.field_1342 * cos + dir.field_1343 * sin) * speed;
        if (free(world, x + dx, y, z)) x += dx;
        if (free(world, x, y, z + dz)) z += dz;
        onGround = !free(world, x, y - 0.01, z);
        if (onGround && fallSpeed <= 0) {
            fallSpeed = 0;
            if (field_6017 > 3) net.minecraft.commands.Commands.health(-(float) Math.ceil(field_6017 - 3), field_6017 > 5 ? "fell from a high place" : "hit the ground too hard");
            field_6017 = 0;
            if (keys.jump()) {
                fallSpeed = 0.42;
                onGround = false;
            }
        }
        if (onGround && fallSpeed == 0) return;
        double ny = y + fallSpeed;
        if (!free(world, x, ny, z)) {
            // on the first block below (or under the block above)
            if (fallSpeed < 0) for (y = Math.floor(y); free(world, x, y - 1, z); ) y--;
            fallSpeed = 0;
            return;
        }
        if (fallSpeed < 0) field_6017 -= fallSpeed;
        y = ny;
        fallSpeed = (fallSpeed - 0.08) * 0.98;
    }

    /** Whether the player's body fits at this place: its feet's and head's blocks are air. */
    private static boolean free(class_638 world, double x, double y, double z) {
        for (double h : new double[] {0, 1, 1.79}) {
            if (!world.method_8320(class_2338.method_49638(new class_243(x, y + h, z))).method_26215()) return false;
        }
        return true;
    }


}
