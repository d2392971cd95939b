// Stand-in for the client's movement input: the keys held this tick.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;

public class ClientInput {
    public Input keyPresses = Input.EMPTY;

    public void tick() {}
}
