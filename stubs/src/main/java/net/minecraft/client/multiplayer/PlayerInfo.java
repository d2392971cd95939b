// Stand-in for the client's tab-list entry of a player.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;

public class PlayerInfo {
    private final GameProfile profile;
    private int latency;
    private GameType gameMode = GameType.SURVIVAL;
    private Component tabListDisplayName;
    private PlayerTeam team;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }

    public int getLatency() { return latency; }

    public void setLatency(int latency) { this.latency = latency; }

    public GameType getGameMode() { return gameMode; }

    public void setGameMode(GameType mode) { this.gameMode = mode; }

    public Component getTabListDisplayName() { return tabListDisplayName; }

    public void setTabListDisplayName(Component name) { this.tabListDisplayName = name; }

    public PlayerTeam getTeam() { return team; }

    public void setTeam(PlayerTeam team) { this.team = team; }

    public boolean showHat() { return true; }

    /**
     * Always the default wide Steve texture in this stub, whatever the profile, unlike the game,
     * which gives the player's own skin once loaded.
     */
    public PlayerSkin getSkin() {
        Identifier tex = Identifier.withDefaultNamespace("entity/player/wide/steve");
        return new PlayerSkin(new ClientAsset.ResourceTexture(tex, tex.withPrefix("textures/").withSuffix(".png")));
    }
}
