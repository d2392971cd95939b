// Stand-in for a player as the client sees it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(profile);
        this.clientLevel = level;
        // Set only after super(profile) returns, unlike the game, where the level is passed up to
        // the entity constructor.
        this.level = level;
    }
}
