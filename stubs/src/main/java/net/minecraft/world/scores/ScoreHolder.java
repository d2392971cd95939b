// Stand-in for the game's score holder: scores are keyed by its scoreboard name.
package net.minecraft.world.scores;

import com.mojang.authlib.GameProfile;

public interface ScoreHolder {
    String getScoreboardName();

    static ScoreHolder forNameOnly(String name) { return () -> name; }

    static ScoreHolder fromGameProfile(GameProfile profile) { return forNameOnly(profile.name()); }
}
