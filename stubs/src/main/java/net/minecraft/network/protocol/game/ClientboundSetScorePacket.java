// Stand-in for the game's score packet.
package net.minecraft.network.protocol.game;

import java.util.Optional;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

public record ClientboundSetScorePacket(String owner, String objectiveName, int score, Optional<Component> display,
                                        Optional<NumberFormat> numberFormat) implements Packet<Object> {
    /**
     * The display text is ignored here, while the game sets it on the score.
     */
    @Override
    public void applyToClient(ClientPacketListener listener) {
        Scoreboard sb = listener.scoreboard();
        Objective o = sb.getObjective(objectiveName);
        if (o == null) return;
        Scoreboard.Score s = sb.getOrCreatePlayerScore(ScoreHolder.forNameOnly(owner), o);
        s.value(score);
        s.numberFormat(numberFormat.orElse(null));
    }
}
