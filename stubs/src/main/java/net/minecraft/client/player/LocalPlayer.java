// Stand-in for the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    public ClientInput input = new ClientInput();
    /** The vertical speed (blocks a tick). */
    private double fallSpeed;

    /**
     * One tick: the player ages and moves by its input as the game's (the rules of the intermediary client's class_746:
     * 0.216 blocks a tick walking, sprinting forward 1.3 times that, sneaking 0.3 times, a jump 0.42 upwards, gravity 0.08
     * a tick with 2 % drag, the world's blocks stopping it; put in the air by a teleport, it falls once it walks or jumps),
     * then tells the server where it moved to.
     */
    @Override
    public void tick() {
        super.tick();
        if (!isAlive()) return;
        input.tick();
        net.minecraft.world.entity.player.Input keys = input.keyPresses;
        float side = (keys.left() ? 1 : 0) - (keys.right() ? 1 : 0), forward = (keys.forward() ? 1 : 0) - (keys.backward() ? 1 : 0);
        float length = Math.max(1f, (float) Math.sqrt(side * side + forward * forward));
        xxa = side / length;
        zza = forward / length;
        setJumping(keys.jump());
        setSprinting(keys.sprint() && zza > 0 && !keys.shift());
        double speed = 0.21585 * (isSprinting() ? 1.3 : keys.shift() ? 0.3 : 1), sin = Math.sin(Math.toRadians(getYRot())), cos = Math.cos(Math.toRadians(getYRot()));
        double x = getX(), y = getY(), z = getZ(), dx = (xxa * cos - zza * sin) * speed, dz = (zza * cos + xxa * sin) * speed;
        if (free(x + dx, y, z)) x += dx;
        if (free(x, y, z + dz)) z += dz;
        boolean ground = !free(x, y - 0.01, z);
        if (ground && fallSpeed <= 0) fallSpeed = keys.jump() ? 0.42 : 0;
        if (fallSpeed != 0 || !ground && (x != getX() || z != getZ())) {
            if (free(x, y + fallSpeed, z)) {
                y += fallSpeed;
                fallSpeed = (fallSpeed - 0.08) * 0.98;
            } else {
                if (fallSpeed < 0) for (y = Math.floor(y); free(x, y - 1, z); ) y--;
                fallSpeed = 0;
            }
        }
        boolean moved = x != getX() || y != getY() || z != getZ();
        setPos(x, y, z);
        setOnGround(ground);
        lastSentInput = keys;
        if (moved) connection.send(new net.minecraft.network.protocol.game.ServerboundMovePlayerPacket.PosRot(x, y, z, getYRot(), getXRot(), ground, false));
    }

    /** Whether the player's body fits at this place: its feet's and head's blocks are air. */
    private boolean free(double x, double y, double z) {
        for (double h : new double[] {0, 1, 1.79}) {
            if (!clientLevel.getBlockState(net.minecraft.core.BlockPos.containing(x, y + h, z)).isAir()) return false;
        }
        return true;
    }

    @Override
    public ClientLevel level() { return clientLevel; }
    private net.minecraft.world.entity.player.Input lastSentInput = net.minecraft.world.entity.player.Input.EMPTY;

    /** The keys last sent to the server (the stand-in sends what is held each tick). */
    public net.minecraft.world.entity.player.Input getLastSentInput() { return lastSentInput; }

    /** The sign editor for one side of a sign, as the game opens it for this player. */
    public void openTextEdit(net.minecraft.world.level.block.entity.SignBlockEntity sign, boolean isFrontText) {
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(new net.minecraft.client.gui.screens.inventory.SignEditScreen(sign, isFrontText, false));
    }

    /** The death screen's Respawn: the client asks the server to respawn this player. */
    public void respawn() {
        connection.send(new net.minecraft.network.protocol.game.ServerboundClientCommandPacket(net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
    }

    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    public void sendOverlayMessage(Component message) { displayClientMessage(message, true); }

    /** Shown in chat (or above the hotbar when overlay is set). */
    public void displayClientMessage(Component message, boolean overlay) {
        if (!overlay) net.minecraft.client.Minecraft.getInstance().gui.getChat().addClientSystemMessage(message);
        else net.minecraft.client.main.Host.chat("[action bar] " + message.getString());
    }

    private final net.minecraft.client.ClientRecipeBook recipeBook = new net.minecraft.client.ClientRecipeBook();

    public net.minecraft.client.ClientRecipeBook getRecipeBook() { return recipeBook; }

    /** The player a client makes for itself (a free camera's body, too), sharing the connection. */
    public LocalPlayer(net.minecraft.client.Minecraft mc, ClientLevel level, ClientPacketListener connection,
            net.minecraft.stats.StatsCounter stats, net.minecraft.client.ClientRecipeBook recipeBook,
            net.minecraft.world.entity.player.Input input, boolean wasSprinting, ChatAbilities chat) {
        this(level, mc.player != null ? mc.player.getGameProfile()
            : new GameProfile(java.util.UUID.randomUUID(), "Player"), connection);
        this.stats = stats;
        this.chat = chat;
    }

    /** The 26.3 form, with the item-use state. */
    public LocalPlayer(net.minecraft.client.Minecraft mc, ClientLevel level, ClientPacketListener connection,
            net.minecraft.stats.StatsCounter stats, net.minecraft.client.ClientRecipeBook recipeBook,
            net.minecraft.world.entity.player.Input input, boolean wasSprinting, ChatAbilities chat, ItemActivation activation) {
        this(mc, level, connection, stats, recipeBook, input, wasSprinting, chat);
    }

    private net.minecraft.stats.StatsCounter stats = new net.minecraft.stats.StatsCounter();
    private ChatAbilities chat = ChatAbilities.ALL;

    public net.minecraft.stats.StatsCounter getStats() { return stats; }

    public ChatAbilities chatAbilities() { return chat; }

    /** The operator level the server gave this player (the single-player host's owner has 4; tests may lower it). */
    public int permissionLevel = 4;

    public net.minecraft.server.permissions.PermissionSet permissions() { return new net.minecraft.server.permissions.PermissionSet(permissionLevel); }
}
