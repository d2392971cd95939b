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

    @Override
    public ClientLevel level() { return clientLevel; }
    private net.minecraft.world.entity.player.Input lastSentInput = net.minecraft.world.entity.player.Input.EMPTY;

    /** The keys last sent to the server (the stand-in sends what is held each tick). */
    public net.minecraft.world.entity.player.Input getLastSentInput() { return lastSentInput; }

    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    public void sendOverlayMessage(Component message) { displayClientMessage(message, true); }

    /** Shown in chat (or above the hotbar when overlay is set). */
    public void displayClientMessage(Component message, boolean overlay) {
        net.minecraft.client.main.Host.chat((overlay ? "[action bar] " : "") + message.getString());
    }

    private final net.minecraft.client.ClientRecipeBook recipeBook = new net.minecraft.client.ClientRecipeBook();

    public net.minecraft.client.ClientRecipeBook getRecipeBook() { return recipeBook; }
}
