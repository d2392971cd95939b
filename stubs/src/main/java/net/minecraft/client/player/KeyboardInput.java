// Stand-in for the game's keyboard movement input: the movement key mappings held this tick.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;

public class KeyboardInput extends ClientInput {
    private final net.minecraft.client.Options options;

    public KeyboardInput(net.minecraft.client.Options options) {
        this.options = options;
    }

    @Override
    public void tick() {
        keyPresses = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(), options.keyRight.isDown(),
            options.keyJump.isDown(), options.keyShift.isDown(), options.keySprint.isDown());
    }
}
