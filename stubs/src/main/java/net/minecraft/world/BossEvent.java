// Stand-in for the game's boss bar: a name and progress.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    protected Component name;
    protected float progress = 1f;

    protected BossEvent(Component name) {
        this.name = name;
    }

    public Component getName() { return name; }

    public float getProgress() { return progress; }
}
