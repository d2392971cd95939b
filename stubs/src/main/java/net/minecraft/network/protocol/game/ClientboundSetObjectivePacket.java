// Stand-in for the game's objective packet (method 0 add, 1 remove, 2 change).
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class ClientboundSetObjectivePacket implements Packet<Object> {
    public static final int METHOD_ADD = 0, METHOD_REMOVE = 1, METHOD_CHANGE = 2;

    private final String objectiveName;
    private final Component displayName;
    private final ObjectiveCriteria.RenderType renderType;
    private final NumberFormat numberFormat;
    private final int method;

    public ClientboundSetObjectivePacket(Objective objective, int method) {
        this.objectiveName = objective.getName();
        this.displayName = objective.getDisplayName();
        this.renderType = objective.getRenderType();
        this.numberFormat = objective.numberFormat();
        this.method = method;
    }

    public String getObjectiveName() { return objectiveName; }

    public Component getDisplayName() { return displayName; }

    public int getMethod() { return method; }

    /**
     * Change requests (method 2) do nothing here, while the game updates the display name, render
     * type and number format.
     */
    @Override
    public void applyToClient(ClientPacketListener listener) {
        Scoreboard sb = listener.scoreboard();
        Objective existing = sb.getObjective(objectiveName);
        if (method == METHOD_ADD && existing == null) {
            sb.addObjective(objectiveName, ObjectiveCriteria.DUMMY, displayName, renderType, false, numberFormat);
        } else if (method == METHOD_REMOVE && existing != null) {
            sb.removeObjective(existing);
        }
    }
}
