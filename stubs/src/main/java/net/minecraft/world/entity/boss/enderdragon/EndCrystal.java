// Stand-in for the game's end crystal.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    private boolean showsBottom = true;

    public EndCrystal(EntityType<?> type, Level level) { super(type, level); }

    /**
     * Always true here; the game can turn the bottom off.
     */
    public boolean showsBottom() { return showsBottom; }
}
