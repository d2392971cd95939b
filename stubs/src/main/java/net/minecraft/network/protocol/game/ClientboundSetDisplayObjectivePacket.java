// Stand-in for the game's display-slot packet.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;

public class ClientboundSetDisplayObjectivePacket implements Packet<Object> {
    private final DisplaySlot slot;
    private final String objectiveName;

    public ClientboundSetDisplayObjectivePacket(DisplaySlot slot, Objective objective) {
        this.slot = slot;
        this.objectiveName = objective == null ? "" : objective.getName();
    }

    public DisplaySlot getSlot() { return slot; }

    public String getObjectiveName() { return objectiveName; }

    @Override
    public void applyToClient(ClientPacketListener listener) {
        // Sets the slot straight on the listener's scoreboard by the objective's name, where the
        // game's packet passes itself to the listener's display-objective handler.
        listener.scoreboard().setDisplayObjective(slot, listener.scoreboard().getObjective(objectiveName));
    }
}
